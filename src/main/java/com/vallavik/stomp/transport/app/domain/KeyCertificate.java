/*
 * Pairs a key with its X.509 certificate. There are no setters, so the no-arg constructor leaves
 * both permanently null.
 */
package com.vallavik.stomp.transport.app.domain;

import java.security.Key;
import java.security.cert.X509Certificate;

public class KeyCertificate {

    private Key key;
    private X509Certificate cert;

    public KeyCertificate() {
    }

    public KeyCertificate(Key key, X509Certificate cert) {
        this.key = key;
        this.cert = cert;
    }

    public Key getKey() {
        return key;
    }

    public X509Certificate getCert() {
        return cert;
    }

}
