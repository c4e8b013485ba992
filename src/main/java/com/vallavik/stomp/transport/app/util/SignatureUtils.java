package com.vallavik.stomp.transport.app.util;

import com.vallavik.stomp.transport.app.controller.ConfigController;
import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.KeyCertificate;
import com.vallavik.stomp.transport.app.xml.CertificateKeySelector;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyName;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Класс для подписи документов и проверки их подписи
 */
public final class SignatureUtils {

    private static final Logger log = LogManager.getLogger(SignatureUtils.class);

    /**
     * The signature is placed in a SignatureContainer under the document Header. The same names
     * appear in the validation XPath, so they must change together.
     */
    private static final String SIGN_CONTAINER_TAG_NAME = "SignatureContainer";
    private static final String DOC_HEADER_TAG_NAME = "Header";
    /**
     * TraceList subtrees are left out of the digest, so they can be altered after signing without
     * breaking the signature.
     */
    private static final String TRACE_LIST_TAG_NAME = "TraceList";

    private SignatureUtils() {
        //Utility class
    }

    /**
     * Подписывает XML документ, согласно формату и обновляет его в контексте
     * @param document XML документ
     * @return Подписанный XML документ или null, если подписать не удалось
     */
    public static Document signXMLDocument(Document document) {
        // Any failure, including a failed sign step in the overload below, ends in a null return.
        // Callers must check for null rather than catch exceptions.
        try {
            KeyCertificate keyCertificate = KeyStoreUtils.getKeyCertificate();
            Key signingKey = keyCertificate.getKey();
            X509Certificate cert = keyCertificate.getCert();
            return signXMLDocument(signingKey, cert, document);
        } catch(UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | CertificateException e) {
            log.error("Ошибка доступа к сертификатам : {}", e.getMessage());
        } catch (IOException e) {
            log.error("Ошибка ввода/вывода : {}", e.getMessage());
            e.printStackTrace();
        } catch(MarshalException | InvalidAlgorithmParameterException | XMLSignatureException e) {
            log.error("Ошибка маршалинга : {}", e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Подписывает XML документ, согласно формату и обновляет его в контексте
     * @param signingKey Подписывающий ключ
     * @param cert Сертификат ключа для подписи
     * @param document XML документ
     * @return Подписанный XML документ
     * @throws Exception Исключение
     */
    public static Document signXMLDocument(Key signingKey, X509Certificate cert, Document document) throws Exception {
        XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");

        //Reference
        List<Reference> references = createReferences(signatureFactory);

        //KeyInfo
        KeyInfo keyInfo = createKeyInfo(signatureFactory, cert);

        //Canonicalization method
        CanonicalizationMethod canonicalization =
                signatureFactory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE,
                        (C14NMethodParameterSpec) null);

        //Алгоритм подписи
        Config config = ConfigController.getInstance().getConfig();
        // The signature algorithm comes from the configured digest algorithm, so it must suit the
        // type of the signing key.
        SignatureMethod signMethod = signatureFactory.newSignatureMethod(
                config.getDigestAlg().getSignatureMethod(), null);

        SignedInfo signedInfo = signatureFactory.newSignedInfo(canonicalization, signMethod, references);
        //создаём подпись
        XMLSignature signature = signatureFactory.newXMLSignature(signedInfo, keyInfo, null,
                "id_" + System.currentTimeMillis(), null);
        // The container element is appended before sign() runs, so the signature is written into
        // it and the passed document is changed in place.
        try {
            DOMSignContext dsc = prepareSignContext(signingKey, document);
            signature.sign(dsc);
        } catch (Exception e) {
            log.error("Ошибка подготовки контекста подписи", e);
            return null;
        }
        return document;
    }

    /**
     * Построить обязательные параметры для создания стандартизированной подписи XML документа
     * @param signatureFactory DOM фабрика XML подписи
     * @return Параметр создания XML документа
     * @throws NoSuchAlgorithmException Исключение с проблемой задания алгоритма
     * @throws InvalidAlgorithmParameterException Исключение с проблемой задания параметров алгоритмов
     */
    private static List<Reference> createReferences(XMLSignatureFactory signatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        List<Transform> transforms = createTransforms(signatureFactory);
        //Алгоритм хеширования
        Config config = ConfigController.getInstance().getConfig();
        DigestMethod digestMethod = signatureFactory.newDigestMethod(config.getDigestAlg().getDigestMethod(),null);
        //создаём ссылки на элементы, которые нужно подписать
        List<Reference> references = new ArrayList<>();
        // An empty URI references the whole containing document. The XPath transform then narrows
        // what is actually digested.
        Reference reference = signatureFactory.newReference("", digestMethod, transforms, null, null);
        references.add(reference);
        return references;
    }

    /**
     * Построить настройки преобразования для создания стандартизированной подписи XML документа
     * @param signatureFactory DOM фабрика для создания XML подписи
     * @return Параметры преобразования
     * @throws NoSuchAlgorithmException Исключение с проблемой задания алгоритма
     * @throws InvalidAlgorithmParameterException Исключение с проблемой задания параметров алгоритмов
     */
    private static List<Transform> createTransforms(XMLSignatureFactory signatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {

        List<Transform> transforms = new ArrayList<>();
        Transform xpathFilter = createTransformXPath(signatureFactory);
        transforms.add(xpathFilter);
        return transforms;
    }

    /**
     * Задание XPath преобразования
     * @param signatureFactory DOM фабрика XML подписи
     * @return XPath
     * @throws NoSuchAlgorithmException Исключение с проблемой задания алгоритма
     * @throws InvalidAlgorithmParameterException Исключение с проблемой задания параметров алгоритмов
     */
    private static Transform createTransformXPath(XMLSignatureFactory signatureFactory)
            throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        Map<String, String> namespaceMap = new HashMap<>();
        namespaceMap.put("doc", "http://cyberft.ru/xsd/cftdoc.01");
        // Keeps every node except the signature container and the trace list, together with their
        // descendants. Without the first exclusion, the signature written into the Header would
        // change the content it digests and validation would fail.
        String xPath = String.format("not(ancestor-or-self::doc:%s or ancestor-or-self::doc:%s)",
                SIGN_CONTAINER_TAG_NAME, TRACE_LIST_TAG_NAME);
        XPathFilterParameterSpec transformSpec = new XPathFilterParameterSpec(xPath, namespaceMap);
        // This is the XPath Filter 1.0 transform. The "doc" prefix resolves through namespaceMap,
        // so this URI must match the namespace the document uses.
        return signatureFactory.newTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", transformSpec);
    }

    /**
     * Создание информации об используемом сертификате и его отпечатке
     * @param signatureFactory DOM фабрика XML подписи
     * @param cert сертификат
     * @return KeyInfo
     * @throws Exception Исключение
     */
    private static KeyInfo createKeyInfo(XMLSignatureFactory signatureFactory, X509Certificate cert) throws Exception {
        KeyInfoFactory keyInfoFactory = signatureFactory.getKeyInfoFactory();
        // The X509Data carries only the subject name in RFC 1779 form, not the certificate itself.
        // The KeyName below carries the certificate fingerprint.
        X509Data certInfo = keyInfoFactory.newX509Data(Collections.singletonList(cert.getSubjectX500Principal().getName("RFC1779")));

        KeyName keyName = keyInfoFactory.newKeyName(KeyStoreUtils.getCertFingerPrint(cert));

        List<XMLStructure> keyParam = new ArrayList<>();
        keyParam.add(certInfo);
        keyParam.add(keyName);

        return keyInfoFactory.newKeyInfo(keyParam);
    }

    /**
     * Подготовка контекста подписи
     * @param signingKey подписывающий ключ
     * @param document подписываемый документ
     * @return контекст подписи
     * @throws Exception Исключение
     */
    private static DOMSignContext prepareSignContext(Key signingKey, Document document) throws Exception {
        // Only the first Header in this namespace is used. A document without one cannot be
        // signed, and the caller gets null.
        NodeList docHeader = document.getElementsByTagNameNS("http://cyberft.ru/xsd/cftdoc.01", DOC_HEADER_TAG_NAME);
        if (docHeader.getLength() < 1) {
            throw new Exception("Unexpected error. Document Header is not found.");
        }
        // A new container is appended on every call, so signing an already signed document adds a
        // second container after the existing one.
        Node sigParent = document.createElementNS("http://cyberft.ru/xsd/cftdoc.01", SIGN_CONTAINER_TAG_NAME);
        docHeader.item(0).appendChild(sigParent);
        return new DOMSignContext(signingKey, sigParent);
    }

    /**
     * Проверка подписи XML документа (соответствие сертификата и ключа заявленному отправителю)
     * @param document XML документ, наличие и формат подписи которого проверяется
     * @return true - если подпись найдена и результат проверки последней подписи успешен, иначе false
     */
    public static boolean validateXMLDocumentSign(Document document) {

        try {
            CertificateKeySelector keySelector = CertificateKeySelector.getInstance();

            //Find Signature element
            XPathFactory xPathfactory = XPathFactory.newInstance();
            XPath xpath = xPathfactory.newXPath();
            xpath.setNamespaceContext(new CyberFTContext());
            // The path is evaluated from the Document node and starts at a root element named
            // Document. Signatures placed anywhere else are not found, and the method returns
            // false.
            XPathExpression expr =  xpath.compile("doc:Document/doc:Header/doc:SignatureContainer/ds:Signature");

            NodeList nodeList = (NodeList)expr.evaluate(document, XPathConstants.NODESET);
            boolean validationResult = false;

            // Each iteration overwrites validationResult, so the returned value reflects only the
            // last signature found. When no signature is found, the result is false.
            for (int i = 0; i < nodeList.getLength(); i++) {
                Node signatureNode = nodeList.item(i);

                DOMValidateContext validationContext = new DOMValidateContext(keySelector, signatureNode);
                XMLSignatureFactory signatureFactory = XMLSignatureFactory.getInstance("DOM");
                XMLSignature signature = signatureFactory.unmarshalXMLSignature(validationContext);
                log.info("Node : {}", printNodePath(signatureNode));

                // The key selector's check runs first, and signature.validate() runs only when
                // that check passes.
                validationResult = keySelector.isValidSenderIdKeyHash(document, signature);
                if (!validationResult) {
                    log.error("Сертификат не найден!");
                } else {
                    validationResult = signature.validate(validationContext);
                    if (!validationResult) {
                        loggingAllValidationErrors(validationContext, signature);
                    }
                }
            }
            return validationResult;
        } catch (Exception e) {
            // Any exception, including one from a signature that cannot be unmarshalled, yields
            // false.
            log.error("Ошибка доступка к сертфикату : {}", e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Логгирование ошибок возникающих при проверки формата документа
     * @param validationContext Контекст
     * @param signature Сигнатура
     * @throws XMLSignatureException Исключение
     */
    @SuppressWarnings("unchecked")
    private static void loggingAllValidationErrors(DOMValidateContext validationContext,
                                                   XMLSignature signature) throws XMLSignatureException {
        log.error("Signature failed core validation");
        XMLSignature.SignatureValue signatureValue = signature.getSignatureValue();
        // These checks are logged for diagnosis only. The separate signature-value and reference
        // results do not change the returned outcome.
        boolean signatureValidation = signatureValue.validate(validationContext);

        log.error("\tSignature value validation status: {}", signatureValidation);

        // check the validation status of each Reference
        SignedInfo signedInfo = signature.getSignedInfo();
        @SuppressWarnings("rawtypes")
        List references = signedInfo.getReferences();
        Reference reference;
        boolean validateRefContext;
        @SuppressWarnings("rawtypes")
        Iterator iterator = references.iterator();
        for (int j=0; iterator.hasNext(); j++) {
            reference = (Reference) iterator.next();
            validateRefContext = reference.validate(validationContext);
            log.error("\tReference[{}] (URI=\"{}\")digest value validation status: {}", j, reference.getURI(), validateRefContext);
        }
    }

    /**
     * Выведение имени подписываемой ноды
     * @param node нода
     * @return Имя ноды
     */
    public static String printNodePath (Node node) {
        // Builds a location string by recursing up to the document node. The count covers earlier
        // siblings with the same local name and namespace URI.
        String nName = node.getLocalName();
        String nXMLNS_URI = node.getNamespaceURI();
        int i = 0;
        Node prevSibling = node.getPreviousSibling();
        while (prevSibling != null) {
            String curName = prevSibling.getLocalName();
            String curXMLNS_URI = prevSibling.getNamespaceURI();
            if (nName.equals(curName)) {
                if (nXMLNS_URI == null) {
                    if (curXMLNS_URI == null) i++;
                } else {
                    if (nXMLNS_URI.equals(curXMLNS_URI)) i++;
                }
            }
            prevSibling = prevSibling.getPreviousSibling();
        }
        StringBuffer result = new StringBuffer();
        Node pNode = node.getParentNode();
        if (pNode != null) {
            if (pNode.getNodeType() != Node.DOCUMENT_NODE) {
                result.append(printNodePath(pNode)).append('/');
            } else {
                result.append('/');
            }
        }
        result.append(node.getNodeName());
        if (i > 0) result.append('[').append(i-1).append(']');
        return result.toString();
    }

    /**
     * Класс для установки пар соответствия префиксов и пространств имен
     */
    private static class CyberFTContext implements NamespaceContext {

        /** Пары префиксов и пространств имен */
        Map<String, String> spaces;

        public CyberFTContext(){
            // "doc" and "ds" are the only prefixes the validation XPath uses. Any other prefix
            // resolves to null.
            spaces = new LinkedHashMap<>();
            spaces.put("doc", "http://cyberft.ru/xsd/cftdoc.01");
            spaces.put("ds", XMLSignature.XMLNS);
        }

        @Override
        public String getNamespaceURI(String prefix) {
            return spaces.get(prefix);
        }

        @Override
        public String getPrefix(String namespaceURI) {
            return null;
        }

        @SuppressWarnings("rawtypes")
        @Override
        public Iterator getPrefixes(String namespaceURI) {
            return null;
        }
    }
}
