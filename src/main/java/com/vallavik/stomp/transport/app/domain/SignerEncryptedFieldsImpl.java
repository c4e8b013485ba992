/*
 * Forwards each password write to the Config or SignerConfig it was built with, so changes show up
 * immediately in those objects and in anything later serialized from them.
 */
package com.vallavik.stomp.transport.app.domain;

public class SignerEncryptedFieldsImpl implements SignerEncryptedFields {
    private final Config config;
    /**
     * May be null, as in Config.getEncryptedFields. In that case both keystore password setters
     * throw NullPointerException.
     */
    private final Config.SignerConfig signerConfig;

    public SignerEncryptedFieldsImpl(Config config, Config.SignerConfig signerConfig) {
        this.config = config;
        this.signerConfig = signerConfig;
    }

    @Override
    public void setCyberFTPass(String cyberFTPass) {
        this.config.setCyberFTPass(cyberFTPass);
    }

    @Override
    public void setAutoSignerKeyStorePassword(String autoSignerKeyStorePassword) {
        this.signerConfig.setAutoSignerKeyStorePassword(autoSignerKeyStorePassword);
    }

    @Override
    public void setAutoSignerPrivateKeyPassword(String autoSignerPrivateKeyPassword) {
        this.signerConfig.setAutoSignerPrivateKeyPassword(autoSignerPrivateKeyPassword);
    }
}
