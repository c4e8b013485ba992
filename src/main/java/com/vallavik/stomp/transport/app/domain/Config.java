/*
 * Holds the application's settings as a mutable bean that Jackson maps to and from JSON, with a
 * default on most fields so a partly filled file still yields usable values. Nested Security lists
 * the signer keystores, SignerConfig holds one keystore's path and passwords, and OperationFolders
 * holds the working directories. Password fields can also be written through
 * SignerEncryptedFieldsImpl views from the two getEncryptedFields methods, which write straight
 * back into this object. Two folder getters add the current day when read, while the stored fields
 * keep the bare paths.
 */
package com.vallavik.stomp.transport.app.domain;

import com.vallavik.stomp.transport.app.util.XMLUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Config {

    private String cyberFTLogin = "";
    private String cyberFTPass = "";
    /**
     * Stays null until a URI is configured, so readers of getCyberFTURI must handle null.
     */
    private URI cyberFTURI = null;
    private String cyberFTReceiver = "";
    /**
     * The default is the shared immutable empty list, so adding to the list returned by the getter
     * throws UnsupportedOperationException; set a new list instead.
     */
    private List<String> cyberFT3Party = Collections.emptyList();
    private String pathXSDSchemes = "xsd/";
    private DigestAlg digestAlg = DigestAlg.SHA1;
    /**
     * Stored exactly as given, with no range check, so zero or a negative value is accepted here.
     */
    private int delayRetryInMillis = 3;
    private Security security = new Security();
    private OperationFolders operationFolders = new OperationFolders();
    /**
     * Like cyberFT3Party, the default empty map is immutable; replace it with setCertificates
     * rather than putting entries into it.
     */
    private Map<String, List<String>> certificates = Collections.emptyMap();

    public OperationFolders getOperationFolders() {
        return operationFolders;
    }

    public void setOperationFolders(OperationFolders operationFolders) {
        this.operationFolders = operationFolders;
    }

    public String getPathXSDSchemes() {
        return pathXSDSchemes;
    }

    public void setPathXSDSchemes(String pathXSDSchemes) {
        this.pathXSDSchemes = pathXSDSchemes;
    }

    public Security getSecurity() {
        return security;
    }

    public void setSecurity(Security security) {
        this.security = security;
    }

    public String getCyberFTLogin() {
        return cyberFTLogin;
    }

    public void setCyberFTLogin(String cyberFTLogin) {
        this.cyberFTLogin = cyberFTLogin;
    }

    public String getCyberFTPass() {
        return cyberFTPass;
    }

    public void setCyberFTPass(String cyberFTPass) {
        this.cyberFTPass = cyberFTPass;
    }

    public URI getCyberFTURI() {
        return cyberFTURI;
    }

    public void setCyberFTURI(URI cyberFTURI) {
        this.cyberFTURI = cyberFTURI;
    }

    public String getCyberFTReceiver() {
        return cyberFTReceiver;
    }

    public void setCyberFTReceiver(String cyberFTReceiver) {
        this.cyberFTReceiver = cyberFTReceiver;
    }

    public int getDelayRetryInMillis() {
        return delayRetryInMillis;
    }

    public void setDelayRetryInMillis(int delayRetryInMillis) {
        this.delayRetryInMillis = delayRetryInMillis;
    }

    public List<String> getCyberFT3Party() {
        return cyberFT3Party;
    }

    public void setCyberFT3Party(List<String> cyberFT3Party) {
        this.cyberFT3Party = cyberFT3Party;
    }

    public Map<String, List<String>> getCertificates() {
        return certificates;
    }

    public void setCertificates(Map<String, List<String>> certificates) {
        this.certificates = certificates;
    }

    public DigestAlg getDigestAlg() {
        return digestAlg;
    }

    public void setDigestAlg(DigestAlg digestAlg) {
        this.digestAlg = digestAlg;
    }

    /**
     * Kept out of JSON because it is a computed view, not a setting.
     */
    @JsonIgnore
    public SignerEncryptedFields getEncryptedFields() {
        // The view has no SignerConfig, so only setCyberFTPass works on it; its two keystore
        // password setters would throw NullPointerException. Use SignerConfig.getEncryptedFields
        // for those.
        return new SignerEncryptedFieldsImpl(this, null);
    }

    public static class Security {
        /**
         * Empty by default, so a config with no signers listed yields no keystores rather than
         * null.
         */
        private List<SignerConfig> signerConfigs = Collections.emptyList();
        private String pathCertsOfClients = "certs/";

        public String getPathCertsOfClients() {
            return pathCertsOfClients;
        }

        public void setPathCertsOfClients(String pathCertsOfClients) {
            this.pathCertsOfClients = pathCertsOfClients;
        }

        public List<SignerConfig> getSignerConfigs() {
            return signerConfigs;
        }

        public void setSignerConfigs(List<SignerConfig> signerConfigs) {
            this.signerConfigs = signerConfigs;
        }
    }

    public static class SignerConfig {
        private String autoSignerKeyStorePath = "keystore/";
        private String autoSignerKeyStorePassword = "";
        private String autoSignerPrivateKeyPassword = "";

        public String getAutoSignerKeyStorePath() {
            return autoSignerKeyStorePath;
        }

        public void setAutoSignerKeyStorePath(String autoSignerKeyStorePath) {
            this.autoSignerKeyStorePath = autoSignerKeyStorePath;
        }

        public String getAutoSignerKeyStorePassword() {
            return autoSignerKeyStorePassword;
        }

        public void setAutoSignerKeyStorePassword(String autoSignerKeyStorePassword) {
            this.autoSignerKeyStorePassword = autoSignerKeyStorePassword;
        }

        public String getAutoSignerPrivateKeyPassword() {
            return autoSignerPrivateKeyPassword;
        }

        public void setAutoSignerPrivateKeyPassword(String autoSignerPrivateKeyPassword) {
            this.autoSignerPrivateKeyPassword = autoSignerPrivateKeyPassword;
        }

        @JsonIgnore
        public SignerEncryptedFields getEncryptedFields(Config config) {
            return new SignerEncryptedFieldsImpl(config, this);
        }
    }

    // в конфиг сохраняются папки как заданы, без подпапки текущего дня
    @JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE)
    public static class OperationFolders {

        /**
         * Because of the class annotation, Jackson reads and writes these fields directly and
         * ignores the getters, so the day suffix added by two getters never reaches the saved
         * config.
         */
        private String pathInputFolder = "input/";
        private String pathOutputFolder = "output/";
        private String pathProcessingFolder = "processing/";
        private String pathProcessedFolder = "processed/";
        /**
         * Unlike the folders above, the two error paths have no trailing slash by default.
         */
        private String pathErroneousInputFiles = "errors/input";
        private String pathErroneousOutputFiles = "errors/output";

        public String getPathErroneousInputFiles() {
            return pathErroneousInputFiles;
        }

        public void setPathErroneousInputFiles(String pathErroneousInputFiles) {
            this.pathErroneousInputFiles = pathErroneousInputFiles;
        }

        public String getPathOutputFolder() {
            return pathOutputFolder;
        }

        public void setPathOutputFolder(String pathOutputFolder) {
            this.pathOutputFolder = pathOutputFolder;
        }

        public String getPathInputFolder() {
            return pathInputFolder;
        }

        public void setPathInputFolder(String pathInputFolder) {
            this.pathInputFolder = pathInputFolder;
        }

        public String getPathProcessedFolder() {
            // Plain string concatenation with no separator inserted: "processed/" plus the day
            // string gives "processed/" followed by the day. The result changes when the day
            // changes, so two reads on either side of midnight can name different folders.
            return pathProcessedFolder + XMLUtils.getCurrentDay();
        }

        public void setPathProcessedFolder(String pathProcessedFolder) {
            this.pathProcessedFolder = pathProcessedFolder;
        }

        public String getPathErroneousOutputFiles() {
            // Same concatenation as the processed folder, but the default "errors/output" has no
            // trailing slash, so the day string is appended straight after "output". A configured
            // value must end with whatever separator is wanted.
            return pathErroneousOutputFiles + XMLUtils.getCurrentDay();
        }

        public void setPathErroneousOutputFiles(String pathErroneousOutputFiles) {
            this.pathErroneousOutputFiles = pathErroneousOutputFiles;
        }

        public String getPathProcessingFolder() {
            return pathProcessingFolder;
        }

        public void setPathProcessingFolder(String pathProcessingFolder) {
            this.pathProcessingFolder = pathProcessingFolder;
        }
    }
}
