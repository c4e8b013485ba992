package com.vallavik.stomp.transport.app.util;

import com.vallavik.stomp.transport.app.controller.ClientsCertController;
import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.xml.CertificateKeySelector;
import com.google.common.io.BaseEncoding;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyName;
import org.apache.xml.security.keys.content.X509Data;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Шифрование XML контейнера документа с помощью объектного ключа.
 *
 * Объектный ключ - 3DES
 *
 */
public class EncryptionUtils {

    private static final Logger log = LogManager.getLogger(EncryptionUtils.class);

    static {
        /* Initialize the Apache XML Security. */
        Init.init();
    }

    private final static String ENC_ALG_URI = XMLCipher.TRIPLEDES;

    private final static String KEY_ENC_ALG_URI = XMLCipher.RSA_v1dot5;

    private final static String ENC_ALG = "TRIPLEDES";

    private final static int ENC_KEY_LENGTH = 168;

    private final static String DOC_BODY_TAG_NAME = "Body";

    private static final String random = "x7Kq2VmT9pLc4RwZ8nHd3JfB6sYg1QeU";

    /**
     * Зашифровывает  XML документ Body структуры XML сообщения, выбирая получателей из конфига
     *
     * @param document - документ структуры XML сообщения в виде Узла  Node
     * @return зашифрованный документ Body структуры XML сообщения в виде объекта Document
     */
    public static Document encryptDocument(Document document) throws Exception {
        Config config = ConfigController.getInstance().getConfig();
        return encryptDocument(document, config);
    }

    /**
     * Зашифровывает  XML документ Body структуры XML сообщения
     *
     * @param document - документ структуры XML сообщения в виде Узла  Node
     * @param config - настройки подключения
     * @return зашифрованный документ Body структуры XML сообщения в виде объекта Document
     */
    public static Document encryptDocument(Document document, Config config) throws Exception {
        log.info("");

        // получатель и отправитель
        String receiverId = XMLUtils.getDocumentReceiverId(document);
        String senderId = XMLUtils.getDocumentSenderId(document);

        // Добавляемые разрешённые получатели
        List<String> cyberFT3PartyIds = config.getCyberFT3Party();

        List<String> listCertIds = new ArrayList<>(Arrays.asList(receiverId, senderId));
        listCertIds.addAll(cyberFT3PartyIds);

        //Получаем контроллер сертификатов участников обмена
        ClientsCertController clientsCertController = ClientsCertController.getInstance();

        try {
            // получаем объектный ключ, с помощью которого зашифровываем XML документ Body структуры XML сообщения
            Key documentEncryptionKey = generateSessionEncryptionKey();

            // создаем для него крипто инфо, не содержит ключ, только инструкции
            KeyInfo keyInfo = new KeyInfo(document);

            // для списка получателей шифруем объектный ключ - сертификатом, и добавляем в Xml пакет
            for (String certId : listCertIds) {
                X509Certificate certificate = clientsCertController.getClientsCertsByName(certId);

                // зашифровываем объектный ключ
                EncryptedKey encryptedKey = encryptKey(document, certificate, documentEncryptionKey);
                // добавляем в Xml пакет в крипто инфо
                keyInfo.add(encryptedKey);
            }

            XMLCipher xmlCipher = initXmlCipher(documentEncryptionKey, keyInfo);

            //Находим узел Body в пакете. Документ шифруем у него.
            Node bodyNode = findBodyNode(document);

            // шифруем документ
            xmlCipher.doFinal(document, (Element) bodyNode, false);

            log.info("");

        } catch (CertificateException ex) {
            log.error("Сертификат для имени '{}' не найден! ", ex.getMessage());
            throw ex;
        }
        return document;
    }

    /**
     * Порождает сессионный ключ шифрования ENC.
     *
     * @return генерированный ключ
     * @throws Exception - if an error occurs
     */
    private static SecretKey generateSessionEncryptionKey() throws Exception {

        // generate a symmetric encryption key to encrypt the document
        KeyGenerator kGen = KeyGenerator.getInstance(ENC_ALG);
        kGen.init(ENC_KEY_LENGTH);
        return kGen.generateKey();
    }

    /**
     * Шифрует объектный ключ открытым ключом сертификата получателя и возвращает
     * зашифрованный объект ключа. Содержит все необходимые для расшифровки у получателя данные
     *
     * @return зашифрованный ключ
     * @throws Exception - if an error occurs
     */
    private static EncryptedKey encryptKey(Document document, X509Certificate certificate, Key key) throws Exception {

        XMLCipher keyCipher;

        keyCipher = XMLCipher.getInstance(KEY_ENC_ALG_URI);
        keyCipher.init(XMLCipher.WRAP_MODE, certificate.getPublicKey());

        // шифруем объектный ключ
        EncryptedKey encryptedKey = keyCipher.encryptKey(document, key);

        String keyIdStr = "_" + UUID.randomUUID().toString();

        encryptedKey.setId(keyIdStr);

        // получение информации по ключу
        KeyInfo keyInfoForKey = createKeyInfo(document, certificate);

        // добавляем сертификат в пакет
        encryptedKey.setKeyInfo(keyInfoForKey);

        return encryptedKey;
    }

    /**
     * Создание обьекта по хранению информации шифрования
     * 
     * @return обьект хранения крипто информации
     * @throws Exception - if an error occurs
     */
    private static KeyInfo createKeyInfo(Document document, X509Certificate certificate) throws Exception {
        KeyInfo keyInfo = new KeyInfo(document);

        // добавляем отпечаток по SHA-1
        KeyName keyName = new KeyName(document, KeyStoreUtils.getCertFingerPrint(certificate));
        keyInfo.add(keyName);

        // добавляем субьект имя (по нему идёт поиск сертификата шифрования)
        X509Data x509Data = new X509Data(document);
        x509Data.addSubjectName(certificate.getSubjectX500Principal().getName("RFC1779"));
        keyInfo.add(x509Data);

        return keyInfo;
    }

    /**
     * Создание и инициализация XMLCipher для шифрования документа
     */
    private static XMLCipher initXmlCipher(Key key, KeyInfo keyInfoForDocEncryption) throws XMLEncryptionException {
        // Create an XMLCipher instance for encrypting the document
        XMLCipher xcipher = XMLCipher.getInstance(ENC_ALG_URI);
        xcipher.init(XMLCipher.ENCRYPT_MODE, key);

        // set the key info into the <EncryptedData> element
        EncryptedData encData = xcipher.getEncryptedData();

        encData.setKeyInfo(keyInfoForDocEncryption);

        return xcipher;
    }

    /**
     * Находит первый дочерний элемент узла Body структуры XML сообщения. Он и зашифровывается.
     *
     * @param document - исходный документ
     * @return узел найденный в структуре документа
     * @throws Exception - если в документе не ровно один узел Body
     */
    private static Node findBodyNode(Document document) throws Exception {
        NodeList nodeList = document.getElementsByTagNameNS("http://cyberft.ru/xsd/cftdoc.01", DOC_BODY_TAG_NAME);

        // raise an Exception if the Document doesn't contain exactly one <Body> element
        if (nodeList.getLength() != 1) {
            throw new Exception("Unexpected situation.");
        }

        Node node = nodeList.item(0);
        NodeList bodyItemsList = node.getChildNodes();
        int length = bodyItemsList.getLength();
        Node bodyItemNode = null;
        for (int i = 0; i < length; i++) {
            bodyItemNode = bodyItemsList.item(i);
            if (Node.ELEMENT_NODE == bodyItemNode.getNodeType()) {
                break;
            } else {
                // reset to check again
                bodyItemNode = null;
            }
        }

        return bodyItemNode;
    }

    /**
     * Метод расшифрования XML пакета , возвращает расшифрованый XML документ xml
     *
     * @param document - шифрованный документ пакета
     * @return xml документ
     */
    public static Document decryptDocument(Document document) throws KeySelectorException, XMLEncryptionException {
        NodeList encryptedNodesList = document.getElementsByTagNameNS("http://www.w3.org/2001/04/xmlenc#", "EncryptedData");

        for (int i = 0; i < encryptedNodesList.getLength(); i++) {
            Element elementData = (Element) encryptedNodesList.item(i); // нод шифрования
            NodeList nodeList = elementData.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "KeyInfo"); // нод с информацией по ключу шифрования

            CertificateKeySelector keySelector = CertificateKeySelector.getInstance();
            KeyInfoFactory keyInfoFactory = KeyInfoFactory.getInstance("DOM");
            for (int k = 0; k < nodeList.getLength(); k++) {

                Node node = nodeList.item(k);

                try {
                    // распарсивание нода с информацией
                    javax.xml.crypto.dsig.keyinfo.KeyInfo keyInfo
                            = keyInfoFactory.unmarshalKeyInfo(new DOMStructure(node));

                    KeySelectorResult result = keySelector.select(keyInfo, KeySelector.Purpose.DECRYPT, null, null);
                    Key key = result.getKey();
                    if (key != null) {
                        XMLCipher cipher = XMLCipher.getInstance();
                        cipher.init(XMLCipher.DECRYPT_MODE, null);
                        cipher.setKEK(key);
                        cipher.doFinal(document, elementData);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    log.warn("Отсутствует XML шифрование : {}", e.getMessage());
                }
            }
        }
        return document;
    }

    /**
     * Метод шифрования пользовательских паролей
     *
     * @param pswd - пароль
     * @return зашифрованный пароль в Base64
     */
    public static String encryptPswd(String pswd) {

        int size;

        byte pswdBytes[] = new byte[0];
        byte randomBytes[] = new byte[0];
        try {
            pswdBytes = pswd.getBytes("UTF-8");
            randomBytes = random.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        size = Math.max(pswdBytes.length, randomBytes.length);

        pswdBytes = Arrays.copyOf(pswdBytes, size);
        randomBytes = Arrays.copyOf(randomBytes, size);

        for (int i = 0; i < size; i++) {
            randomBytes[i] = (byte) (randomBytes[i] ^ pswdBytes[i]);
        }

        return BaseEncoding.base64().encode(randomBytes);
    }

    /**
     * Метод дешифрования пользовательских паролей
     *
     * @param encPswd - Пароль, зашифрованый нашими средствами шифрования
     * @return расшифрованый пароль
     */
    public static String decryptPswd(String encPswd) {

        if (encPswd == null || encPswd.isEmpty()) {
            return "";
        }

        int size;

        byte encryptedPswdBytes[] = new byte[0];
        byte randomBytes[] = new byte[0];
        try {
            randomBytes = random.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        try {
            encryptedPswdBytes = BaseEncoding.base64().decode(encPswd);
        } catch (IllegalArgumentException ex) {
            log.error("Неправильный пароль. Ошибка : {}", ex);
            return "";
        }
        size = Math.max(encryptedPswdBytes.length, randomBytes.length);

        encryptedPswdBytes = Arrays.copyOf(encryptedPswdBytes, size);
        randomBytes = Arrays.copyOf(randomBytes, size);

        byte pswdBytes[] = new byte[size];
        for (int i = 0; i < size; i++) {
            pswdBytes[i] = (byte) (encryptedPswdBytes[i] ^ randomBytes[i]);
        }

        String pswdStr = new String(pswdBytes);
        pswdStr = pswdStr.trim();

        return pswdStr;
    }
}
