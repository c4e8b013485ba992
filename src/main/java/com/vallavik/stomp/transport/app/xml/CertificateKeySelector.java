/*
 * Acts as the key lookup for XML signature checks and decryption, matching the name in a KeyInfo's
 * KeyName against stored keys. A single, lazily created instance keeps two concurrent maps. Own
 * certificates register both their public and private key under the certificate fingerprint, while
 * client public keys are added in bulk under their given names. select reads the private map for
 * decryption and the public map for every other purpose. isValidSenderIdKeyHash also checks that
 * the signing key name belongs to the document's SenderId.
 */
package com.vallavik.stomp.transport.app.xml;

import com.vallavik.stomp.transport.app.controller.ClientsCertController;
import com.vallavik.stomp.transport.app.util.KeyStoreUtils;
import com.vallavik.stomp.transport.app.util.XMLUtils;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyName;

import org.w3c.dom.Document;

/**
 * Выбор ключа по отпечатку сертификата (KeyName) для проверки подписи и расшифровки
 */
public class CertificateKeySelector extends KeySelector {

    private static CertificateKeySelector instance;

    /** отпечаток сертификата - открытый ключ (свои и клиентские) */
    private final Map<String, Key> publicKeys = new ConcurrentHashMap<>();
    /** отпечаток сертификата - закрытый ключ (свои) */
    private final Map<String, Key> privateKeys = new ConcurrentHashMap<>();

    /**
     * Because the method is synchronized, concurrent first calls still create exactly one
     * instance.
     */
    public static synchronized CertificateKeySelector getInstance() {
        if (instance == null) {
            instance = new CertificateKeySelector();
        }
        return instance;
    }

    private CertificateKeySelector() {
    }

    public void addPublicAndPrivateKey(X509Certificate certificate, PrivateKey privateKey) throws Exception {
        // If computing the fingerprint throws, neither map is changed. The same fingerprint keys
        // both maps, so one KeyName resolves to a matching key pair.
        String certHash = KeyStoreUtils.getCertFingerPrint(certificate);
        publicKeys.put(certHash, certificate.getPublicKey());
        // ConcurrentHashMap rejects null values, so a null private key throws here after the
        // public key has already been stored.
        privateKeys.put(certHash, privateKey);
    }

    public void addAllPublic(Map<String, Key> nameAndKeyHash) {
        // An entry whose name is already present replaces the existing key.
        publicKeys.putAll(nameAndKeyHash);
    }

    /**
     * Ключ, названный в KeyName: закрытый для расшифровки, открытый для проверки подписи.
     * Если такого ключа нет, результат без ключа.
     */
    @Override
    public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) {
        // Every purpose except DECRYPT, including sign, verify and encrypt, uses the public map.
        Map<String, Key> keys = purpose == Purpose.DECRYPT ? privateKeys : publicKeys;
        String keyName = getKeyName(keyInfo);
        // The null check is required because ConcurrentHashMap.get throws on a null key.
        final Key key = keyName == null ? null : keys.get(keyName);
        // An unknown name yields a result holding a null key rather than a KeySelectorException.
        return () -> key;
    }

    /**
     * Подпись сделана одним из сертификатов отправителя документа (SenderId)
     */
    public boolean isValidSenderIdKeyHash(Document document, XMLSignature signature) {
        String keyName = getKeyName(signature.getKeyInfo());
        List<String> certsHash = ClientsCertController.getInstance().getCertsHashByName(XMLUtils.getDocumentSenderId(document));
        // The match is an exact, case-sensitive string comparison against the fingerprints
        // registered for the sender. A signature with no KeyName always fails.
        return keyName != null && certsHash.contains(keyName);
    }

    private static String getKeyName(KeyInfo keyInfo) {
        if (keyInfo == null) return null;
        // The first KeyName found wins. Other KeyInfo content, such as X509Data, is ignored.
        for (Object content : keyInfo.getContent()) {
            if (content instanceof KeyName) {
                return ((KeyName) content).getName();
            }
        }
        return null;
    }
}
