/*
 * Decides whether the server's certificate chain is trusted when this client opens a TLS
 * connection. Each certificate is fingerprinted and looked up in the key map of the
 * ClientsCertController singleton. A match whose chain down to the leaf is valid is accepted and
 * remembered for getAcceptedIssuers; otherwise the wrapped default trust manager decides.
 */
package com.vallavik.stomp.transport.app.stomp;

import com.vallavik.stomp.transport.app.controller.ClientsCertController;
import com.vallavik.stomp.transport.app.util.KeyStoreUtils;

import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalTrustManager implements X509TrustManager {

    private static final Logger log = LogManager.getLogger(LocalTrustManager.class);
    private X509TrustManager defaultTrustManager;
    private List<X509Certificate> acceptedIssuers = new ArrayList<>();

    public LocalTrustManager(X509TrustManager defaultTrustManager) {
        this.defaultTrustManager = defaultTrustManager;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        // Only server chains are checked; asking for client trust always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        log.debug("SSL auth. type: {}", authType);

        ClientsCertController certController = ClientsCertController.getInstance();
        Map<String, Key> nameAndKeyHash = certController.getNameAndKeyHash();
        // only certificates of the current chain decide whether the default check can be skipped
        boolean trusted = false;
        try {
            for(int i = 0; i < x509Certificates.length; i++) {
                X509Certificate cert = x509Certificates[i];
                String certFingerPrint = KeyStoreUtils.getCertFingerPrint(cert);
                boolean containsKey = nameAndKeyHash.containsKey(certFingerPrint);
                // Needs both a known fingerprint and a valid chain from index 0 up to this
                // certificate.
                if(containsKey && isChainedTo(x509Certificates, i)) {
                    acceptedIssuers.add(cert);
                    trusted = true;
                }
                log.debug("SubjectDN: {} IssuerDN: {}", cert.getSubjectDN().getName(), cert.getIssuerDN().getName());
            }
        } catch (Exception e) {
            // An exception ends the loop but keeps any match found earlier, so the default check
            // is still skipped after an earlier match.
            e.printStackTrace();
        }
        if(!trusted) {
            defaultTrustManager.checkServerTrusted(x509Certificates, authType);
        }
    }

    /**
     * Index 2, for example, checks the dates of certificates 0, 1 and 2, verifies 0 with 1's key
     * and verifies 1 with 2's key; index 0 checks only the leaf's dates. Any exception means
     * false.
     */
    private static boolean isChainedTo(X509Certificate[] chain, int index) {
        for (int j = 0; j <= index; j++) {
            try {
                chain[j].checkValidity();
                if (j < index) chain[j].verify(chain[j + 1].getPublicKey());
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return acceptedIssuers.toArray(new X509Certificate[acceptedIssuers.size()]);
    }
}
