/*
 * Shared constants: the document and data XML namespaces and the UTF-8 charset name.
 */
package com.vallavik.stomp.transport.app;

public class Constants {

    /**
     * Same value as NS_DOC.
     */
    public static final String CYBERFT_XMLNS = "http://cyberft.ru/xsd/cftdoc.01";

    public final static String NS_DOC = "http://cyberft.ru/xsd/cftdoc.01";
    public final static String NS_DATA = "http://cyberft.ru/xsd/cftdata.01";

    public static final String CHARSET = "UTF-8";

}
