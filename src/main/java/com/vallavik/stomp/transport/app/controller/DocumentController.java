/*
 * Builds, signs, checks and files the XML envelope documents: outgoing Ack and StatusReport
 * replies, documents read from a folder for sending, incoming documents and incoming status
 * reports. The outgoing path goes through an XSD check, then signing, then encryption; a failure
 * writes a rejecting StatusReport to the output folder and throws. The incoming path parses and
 * schema-checks through VerifiedDocument, decrypts, verifies the signature, saves the document to
 * the output or erroneous folder and returns a signed StatusReport with ACDC or RJCT. Headers get
 * an upper-case random UUID as the document id and the configured login as the sender.
 */
package com.vallavik.stomp.transport.app.controller;

import com.vallavik.stomp.transport.app.domain.Config;
import com.vallavik.stomp.transport.app.domain.xml.AckDocument;
import com.vallavik.stomp.transport.app.domain.xml.DocumentType;
import com.vallavik.stomp.transport.app.domain.xml.EnvelopeDocument;
import com.vallavik.stomp.transport.app.domain.xml.StatusCode;
import com.vallavik.stomp.transport.app.domain.xml.StatusReportDocument;
import com.vallavik.stomp.transport.app.util.EncryptionUtils;
import com.vallavik.stomp.transport.app.util.KeyStoreUtils;
import com.vallavik.stomp.transport.app.util.LogUtils;
import com.vallavik.stomp.transport.app.util.MarshalingUtils;
import com.vallavik.stomp.transport.app.util.SignatureUtils;
import com.vallavik.stomp.transport.app.util.XMLUtils;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SignatureException;
import java.text.ParseException;
import java.util.UUID;

import javax.xml.crypto.KeySelectorException;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.encryption.XMLEncryptionException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class DocumentController {
    private static final Logger log = LogManager.getLogger(DocumentController.class);

    /**
     * Captured at construction. processReceivedDocument and processStatusReportDocument shadow it
     * with a local fetched from ConfigController.
     */
    private final Config config;

    public DocumentController() {
        ConfigController instance = ConfigController.getInstance();
        config = instance.getConfig();
        try {
            KeyStoreUtils.initCertificateKeySelector();
        }
        catch (Exception e) {
            // A failure is only logged, and the controller is still created.
            log.error("Ошибка инициализации KeySelector {}", e);
        }
    }

    /**
     * Сгенерировать ACK документ
     * После генерации происходит подпись документа
     */
    public VerifiedDocument generateAckDocument(String refDocId, String refSenderId) throws Exception {
        AckDocument ack = new AckDocument();

        // The Ack is addressed to the configured receiver. The acknowledged document is identified
        // only in the body, by refDocId and refSenderId.
        String receiverId = config.getCyberFTReceiver();
        //заголовок
        EnvelopeDocument.Header header = createEnvelopeHeader(receiverId, DocumentType.ACK);
        ack.setHeader(header);

        //тело сообщения (со ссылкой на обрабатываемое сообщение)
        AckDocument.Body body = new AckDocument.Body(new AckDocument.Ack(refDocId, refSenderId));
        ack.setBody(body);
        Document ackDocument = MarshalingUtils.envelopeDocumentToDOM(ack);
        // signXMLDocument returning null is treated as failure here and becomes a
        // SignatureException naming the header's document id.
        ackDocument = SignatureUtils.signXMLDocument(ackDocument);
        if( ackDocument == null ) {
            throw new SignatureException("Ошибка подписания документа " + header.getDocId());
        }

        // The content string is taken from the signed DOM, so it contains the signature.
        // validByXSD is never set on this path and stays false.
        VerifiedDocument result = new VerifiedDocument(XMLUtils.convertDocumentToString(ackDocument));
        result.setHeader(ack.getHeader());
        result.setDocument(ackDocument);

        return result;
    }

    /**
     * Уведовметь получателя о статусе обработки результатов транспортировки
     * Сформировать документ StatusReport и отослать его в файловую папку на исходящие
     * @throws Exception - исключения при записи и чтении документах с ЭП
     */
    public void notifyByStatusReport(EnvelopeDocument.Header.RefDoc refDoc, StatusCode statusCode, int errorCode) throws Exception {
        // Создается новый документ StatusReport в соответствии с ответом
        String docId = UUID.randomUUID().toString().toUpperCase();
        log.info("Создано оповещение StatusReport {}", docId);
        // The same docId also names the file, as StatusReport_<docId>.xml.
        VerifiedDocument verifiedDoc = this.generateStatusReportDocument(docId, refDoc, statusCode, errorCode);
        Document statusReportDocument = verifiedDoc.getDocument();

        // запись документа в исходящую папку
        XMLUtils.writeToFile(statusReportDocument, config.getOperationFolders().getPathOutputFolder(), String.format("StatusReport_%s.xml", docId));
    }

    /**
     * Добавляет ЭП и возвращает документ  StatusReport
     * @param docId - ид автогенерируемого statusReport документа
     * @param refDoc - ссылка на оповещаемый документ
     * @param statusCode - статус обработки оповещаемого док-та
     * @param errorCode - код ошибки обработки оповещаемого док-та (если statusCode == RJCT)
     * @return - подписанный статус репорт док-т
     */
    public VerifiedDocument generateStatusReportDocument(String docId, EnvelopeDocument.Header.RefDoc refDoc, StatusCode statusCode, int errorCode) throws Exception {
        StatusReportDocument statusReport = new StatusReportDocument();

        ErrorController errorController = ErrorController.getInstance();
        // An errorCode of 0 is passed for accepted documents too, and its description is whatever
        // ErrorController returns for 0.
        String errorDescription = errorController.getErrorDescription(errorCode);
        
        //заголовок
        EnvelopeDocument.Header header = createEnvelopeHeader(docId, refDoc.getRefSenderId(), DocumentType.STATUS_REPORT);
        header.setDocDetails(new EnvelopeDocument.Header.DocDetails(refDoc));
        statusReport.setHeader(header);

        //тело сообщения
        statusReport.setBody(new StatusReportDocument.Body(
                new StatusReportDocument.StatusReport(refDoc.getRefDocId(), statusCode, errorCode, errorDescription))
        );

        Document statusReportDocument = MarshalingUtils.envelopeDocumentToDOM(statusReport);
        statusReportDocument = SignatureUtils.signXMLDocument(statusReportDocument);
        if( statusReportDocument == null ) {
            throw new SignatureException("Ошибка подписания документа " + docId);
        }

        VerifiedDocument result = new VerifiedDocument(XMLUtils.convertDocumentToString(statusReportDocument));
        result.setHeader(statusReport.getHeader());
        result.setDocument(statusReportDocument);

        return result;
    }

    /**
     * Создание заголовка конверта сообщения
     */
    private EnvelopeDocument.Header createEnvelopeHeader( String receiverId, DocumentType documentType ) {
        // For example, a random UUID of form xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx in lower-case
        // hex becomes its upper-case form.
        String docId = UUID.randomUUID().toString().toUpperCase();
        return createEnvelopeHeader(docId, receiverId, documentType);
    }

    /**
     * Создание заголовка конверта сообщения
     */
    private EnvelopeDocument.Header createEnvelopeHeader( String docId, String receiverId, DocumentType documentType ) {
        DateTime dt = new DateTime();
        // ISO 8601 in the default time zone with seconds and offset but no milliseconds.
        DateTimeFormatter dateFormat = ISODateTimeFormat.dateTimeNoMillis();
        String format = dt.toString(dateFormat);
        return new EnvelopeDocument.Header(docId , format, config.getCyberFTLogin(), receiverId, documentType);
    }

    public Document processDocumentFromFolder(String path) throws Exception {
        Document document = XMLUtils.getDocument(path);
        // On a schema failure the RefDoc from this document's own header is what gets notified,
        // with RJCT 706, and the call then throws a ParseException with offset 0.
        boolean validByXSD = XMLUtils.isXMLValidByXSD(document);
        if( !validByXSD ) {
            //терявем информацию о документе
            EnvelopeDocument envelopeDocument = MarshalingUtils.getEnvelopeDocument(document);
            EnvelopeDocument.Header header = envelopeDocument.getHeader();
            EnvelopeDocument.Header.RefDoc refDoc = header.getRefDoc();
            notifyByStatusReport(refDoc, StatusCode.RJCT, 706);

            throw new ParseException("Документ " + header.getDocTypeId() + " " + header.getDocId() + " не валиден ", 0);
        }
        // Signing comes before encryption, so the encrypted payload includes the signature. A
        // signing failure is reported as RJCT 707.
        Document signedDocument = SignatureUtils.signXMLDocument(document);
        if( signedDocument == null ) {
            //терявем информацию о документе
            EnvelopeDocument envelopeDocument = MarshalingUtils.getEnvelopeDocument(document);
            EnvelopeDocument.Header header = envelopeDocument.getHeader();
            EnvelopeDocument.Header.RefDoc refDoc = header.getRefDoc();
            notifyByStatusReport(refDoc, StatusCode.RJCT, 707);

            throw new SignatureException("Ошибка подписания документа " + header.getDocId());
        }

        // On success nothing is written to disk; the encrypted DOM is returned to the caller.
        return EncryptionUtils.encryptDocument(signedDocument);
    }

    public VerifiedDocument processReceivedDocument(String documentContent, EnvelopeDocument envelopeDocument) throws Exception {
        Config config = ConfigController.getInstance().getConfig();
        Config.OperationFolders operationFolders = config.getOperationFolders();

        // invoke parses and schema-checks the content. A parse error is logged inside it and
        // leaves validByXSD false, which leads to the 706 branch below.
        VerifiedDocument verified = new VerifiedDocument(documentContent).invoke();
        boolean validByXSD = verified.isValidByXSD();
        Document document = verified.getDocument();

        EnvelopeDocument.Header header = envelopeDocument.getHeader();
        String docType = header.getDocTypeId();
        String docId = header.getDocId();
        // The name comes from the separately supplied envelopeDocument header, not from
        // documentContent; for example "Invoice" and "AB12" give "Invoice_AB12.xml".
        String documentName = String.format("%s_%s.xml", docType, docId);
        // Rejects ids or types that contain path separators, so the write stays inside the
        // configured folders.
        if( !isPlainFileName(documentName) ) {
            throw new IllegalArgumentException("Недопустимое имя документа " + documentName);
        }
        log.info("Входящее сообщение {} {}", docType, docId);
        log.info("\t- Схема документа : {}", LogUtils.printStatus(validByXSD));

        int errorCode = 0;
        EnvelopeDocument.Header.RefDoc refDoc = header.getRefDoc();
        // у ответного StatusReport свой DocId
        String statusReportId = UUID.randomUUID().toString().toUpperCase();
        if( validByXSD ) {
            try {
                // Decryption and the signature check work on a decrypted copy, but the file
                // written is the original document as received.
                Document decryptDocument = EncryptionUtils.decryptDocument(document);
                log.info("\t- Расшифровка документа : {}", LogUtils.printStatus(decryptDocument.hasChildNodes()));

                boolean isSignValid = SignatureUtils.validateXMLDocumentSign(decryptDocument);
                log.info("\t- Подпись документа : {}", LogUtils.printStatus(isSignValid));

                if( isSignValid ) {
                    XMLUtils.writeToFile(document, operationFolders.getPathOutputFolder(), documentName);
                    return generateStatusReportDocument(statusReportId, refDoc, StatusCode.ACDC, errorCode);
                }
                else {
                    // Error codes: 116 for a bad signature, 107 for encryption or key selection
                    // errors, 706 for a schema failure; all three go to the erroneous folder.
                    // Other exceptions propagate without a report.
                    errorCode = 116;
                }
            } catch (XMLEncryptionException | KeySelectorException e) {
                log.error("Ошибка доступка к сертификатам шифрования : {}", e.getMessage());
                errorCode = 107;
                e.printStackTrace();
            }
        }
        else errorCode = 706;

        XMLUtils.writeToFile(document, operationFolders.getPathErroneousOutputFiles(), documentName);
        return generateStatusReportDocument(statusReportId, refDoc, StatusCode.RJCT, errorCode);
    }

    /**
     * Returns true only when both the schema check and the signature check pass. A received RJCT
     * status still returns true and is only logged.
     */
    public boolean processStatusReportDocument(String documentContent) throws IOException {
        Config config = ConfigController.getInstance().getConfig();
        Config.OperationFolders operationFolders = config.getOperationFolders();

        // The docId comes from this unmarshalled copy, while the DOM used for the checks and the
        // file comes from VerifiedDocument.
        StatusReportDocument envelopeDocument = MarshalingUtils.getStatusReportDocument(documentContent);
        String docId = envelopeDocument.getHeader().getDocId();
        log.info("Входящее сообщение StatusReport {}", envelopeDocument);

        VerifiedDocument verified = new VerifiedDocument(documentContent).invoke();
        boolean validByXSD = verified.isValidByXSD();
        Document document = verified.getDocument();

        String documentName = "StatusReport_" + docId + ".xml";
        if( !isPlainFileName(documentName) ) {
            log.error("Недопустимое имя документа {}", documentName);
            return false;
        }
        if( validByXSD ){
            // Unlike processReceivedDocument, the signature is checked on the document as
            // received, with no decryption step.
            boolean isSignValid = SignatureUtils.validateXMLDocumentSign(document);
            log.debug("\t- Подпись документа : {}", LogUtils.printStatus(isSignValid));

            if( isSignValid ){
                StatusReportDocument.Body body = envelopeDocument.getBody();
                StatusReportDocument.StatusReport statusReport = body.getStatusReport();
                if(statusReport.getStatusCode() == StatusCode.RJCT){
                    log.error("Ошибка в отосланном документе! StatusReport : {}", statusReport.toString());
                }

                XMLUtils.writeToFile(document, operationFolders.getPathOutputFolder(), documentName);
                return true;
            }
        }

        XMLUtils.writeToFile(document, operationFolders.getPathErroneousOutputFiles(), documentName);
        return false;
    }

    /**
     * Имя файла должно состоять из одного элемента пути без указания каталогов
     */
    private static boolean isPlainFileName(String fileName) {
        // Rejects null, empty, and any forward or back slash. The Paths check then confirms a
        // single name element, and "." and ".." are refused; for example "StatusReport_A.xml"
        // passes and "../x.xml" fails at the slash test. A string the file system cannot represent
        // also returns false.
        if( fileName == null || fileName.isEmpty() || fileName.indexOf('/') >= 0 || fileName.indexOf('\\') >= 0 ) return false;
        try {
            Path name = Paths.get(fileName).getFileName();
            return name != null && name.toString().equals(fileName) && !"..".equals(fileName) && !".".equals(fileName);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * An inner, non-static class, so each instance belongs to a DocumentController and its logger.
     * It is filled in one of two ways: invoke parses documentContent and sets the XSD flag, while
     * the generate methods set document and header directly without calling invoke.
     */
    public class VerifiedDocument {
        private Document document;
        private boolean validByXSD;
        private String documentContent;
        private EnvelopeDocument.Header header;

        public VerifiedDocument(String documentContent) {
            this.documentContent = documentContent;
        }

        public Document getDocument() {
            return document;
        }

        public void setDocument(Document document) {
            this.document = document;
        }

        public boolean isValidByXSD() {
            return validByXSD;
        }

        /**
         * Returns this so calls can be chained after the constructor. If parsing throws, document
         * keeps its previous value, null for a new instance. If only the schema check throws,
         * document is set and validByXSD stays false.
         */
        public VerifiedDocument invoke() {
            try {
                document = XMLUtils.convertStringToDocument(this.documentContent);
                validByXSD = XMLUtils.isXMLValidByXSD(document);

            } catch (ParserConfigurationException e) {
                log.error("\t- Ошибка парсинга документа : {}", e.getMessage());
                e.printStackTrace();
            } catch (SAXException e) {
                log.error("\t- Ошибка парсера : {}", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                log.error("\t- Ошибка ввода/ввывода : {}", e.getMessage());
                e.printStackTrace();
            }
            return this;
        }

        public EnvelopeDocument.Header getHeader() {
            return header;
        }

        public void setHeader(EnvelopeDocument.Header header) {
            this.header = header;
        }

        public String getDocumentContent() {
            return documentContent;
        }
    }
}
