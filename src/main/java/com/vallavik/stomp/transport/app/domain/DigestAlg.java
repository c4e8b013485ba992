/*
 * Maps each supported hash strength to its pair of XML Signature algorithm URIs, an RSA signature
 * method and a digest method, exposed through the two getters.
 */
package com.vallavik.stomp.transport.app.domain;

import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 * Алгоритм хеширования подписи XML документа
 */
public enum DigestAlg {
    /**
     * Each constant passes the signature URI first and the digest URI second, in the constructor's
     * parameter order.
     */
    SHA1(SignatureMethod.RSA_SHA1, DigestMethod.SHA1),
    SHA256(SignatureMethod.RSA_SHA256, DigestMethod.SHA256);

    private final String signatureMethod;
    private final String digestMethod;

    DigestAlg(String signatureMethod, String digestMethod) {
        this.signatureMethod = signatureMethod;
        this.digestMethod = digestMethod;
    }

    public String getSignatureMethod() {
        return signatureMethod;
    }

    public String getDigestMethod() {
        return digestMethod;
    }
}
