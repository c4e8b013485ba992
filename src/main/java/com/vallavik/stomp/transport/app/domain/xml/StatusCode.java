package com.vallavik.stomp.transport.app.domain.xml;

/**
 * Status values carried in a status report, written to XML by constant name.
 */
public enum StatusCode {
    RCVD,
    ACTC,
    ACCP,
    RJCT,
    PDNG,
    ACDP,
    ACDC
}
