/*
 * Parses, serializes, stores and validates XML envelopes as DOM documents. Files and strings both
 * go through one namespace-aware parser that rejects DOCTYPE declarations and reports malformed
 * input as IOException. Documents are serialized to a string before they are saved under a folder
 * that is created on demand. Validation loads the envelope schema from the configured schema
 * folder on every call. The header readers take SenderId and ReceiverId from the namespace held in
 * Constants.
 */
package com.vallavik.stomp.transport.app.util;

import com.vallavik.stomp.transport.app.Constants;
import com.vallavik.stomp.transport.app.controller.ConfigController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Вспомогательный класс для работы с XML документами.
 */
public class XMLUtils {

    private static final Logger log = LogManager.getLogger(XMLUtils.class);

    /** Схема конверта CyberFT в папке pathXSDSchemes */
    private static final String XSD_SCHEMA_FILE = "cftdoc.01.xsd";

    /**
     * Прочитать XML документ из файла
     */
    public static Document getDocument(String path) throws ParserConfigurationException, IOException {
        // Try-with-resources closes the file stream once parsing ends, whether or not it
        // succeeded.
        try (InputStream input = Files.newInputStream(Paths.get(path))) {
            return parse(new InputSource(input));
        }
    }

    /**
     * Получить XML документ из строки
     */
    public static Document convertStringToDocument(String xml) throws ParserConfigurationException, IOException {
        return parse(new InputSource(new StringReader(xml)));
    }

    private static Document parse(InputSource source) throws ParserConfigurationException, IOException {
        // A new factory and builder are created on every call, so no parser state is shared
        // between calls or threads.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that getElementsByTagNameNS in getHeaderValue can match
        // elements by namespace.
        factory.setNamespaceAware(true);
        //запрещаем DOCTYPE и внешние сущности во входящем XML
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        try {
            return builder.parse(source);
        } catch (SAXException e) {
            // Parse errors are rewrapped with their message and cause, so callers handle malformed
            // XML through IOException alone.
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Преобразовать XML документ в строку (без форматирования, подпись сохраняется)
     */
    public static String convertDocumentToString(Document document) throws TransformerException {
        // The default identity transformer copies the DOM unchanged with default output settings,
        // which means an XML declaration and no indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * Записать XML документ в файл, папка создается при необходимости
     */
    public static void writeToFile(Document document, String folder, String fileName) {
        try {
            // createDirectories does nothing when the folder already exists. The file name is then
            // resolved inside that folder.
            Path path = Files.createDirectories(Paths.get(folder)).resolve(fileName);
            // With default options, Files.write creates the file or overwrites an existing one.
            // The text is encoded as UTF-8.
            Files.write(path, convertDocumentToString(document).getBytes(StandardCharsets.UTF_8));
            log.info("Документ записан в файл {}", path);
        } catch (IOException | TransformerException e) {
            // Failures are only logged and never rethrown, so the caller gets no sign that the
            // write failed.
            log.error("Ошибка записи документа {} : {}", fileName, e.getMessage());
        }
    }

    /**
     * Проверка XML документа по XSD схеме конверта
     */
    public static boolean isXMLValidByXSD(Document document) throws SAXException, IOException {
        // The schema is compiled again on each call. A missing or unreadable schema file throws
        // SAXException out of the method instead of returning false.
        String pathXSDSchemes = ConfigController.getInstance().getConfig().getPathXSDSchemes();
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        Schema schema = schemaFactory.newSchema(new File(pathXSDSchemes, XSD_SCHEMA_FILE));
        try {
            // Only validation errors raised here turn into a false result.
            schema.newValidator().validate(new DOMSource(document));
            return true;
        } catch (SAXException e) {
            log.error("Документ не соответствует схеме : {}", e.getMessage());
            return false;
        }
    }

    public static String getDocumentSenderId(Document document) {
        return getHeaderValue(document, "SenderId");
    }

    public static String getDocumentReceiverId(Document document) {
        return getHeaderValue(document, "ReceiverId");
    }

    private static String getHeaderValue(Document document, String tagName) {
        // Only the first matching element is read. If the document lacks the element, item(0) is
        // null and the call throws NullPointerException.
        return document.getElementsByTagNameNS(Constants.NS_DOC, tagName).item(0).getTextContent();
    }

    /**
     * Подпапка текущего дня, например "/2019-05-31"
     */
    public static String getCurrentDay() {
        // LocalDate.toString gives the ISO yyyy-MM-dd form, using the system default time zone.
        return "/" + LocalDate.now();
    }
}
