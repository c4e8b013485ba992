/*
 * Pairs a certificate's hash string with its public key, so a key can be found by that hash.
 */
package com.vallavik.stomp.transport.app.domain;

import java.security.PublicKey;

public class HashKey {

    /**
     * The empty default only matters if setCertHash is never reached. The sole constructor always
     * overwrites it.
     */
    private String certHash = "";
    private PublicKey publicKey;

    public HashKey(String certHash, PublicKey publicKey) {
        this.certHash = certHash;
        this.publicKey = publicKey;
    }

    public String getCertHash() {
        return certHash;
    }

    public void setCertHash(String certHash) {
        this.certHash = certHash;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

}
