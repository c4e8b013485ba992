/*
 * A write-only view of the three password settings, letting callers replace them without knowing
 * which object stores each one.
 */
package com.vallavik.stomp.transport.app.domain;

public interface SignerEncryptedFields {
    void setCyberFTPass(String cyberFTPass);
    void setAutoSignerKeyStorePassword(String autoSignerKeyStorePassword);
    void setAutoSignerPrivateKeyPassword(String autoSignerPrivateKeyPassword);
}
