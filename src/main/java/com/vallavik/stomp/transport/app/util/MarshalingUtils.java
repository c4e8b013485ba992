/*
 * Converts envelope and status-report documents between XML text, DOM trees and Java objects,
 * using an XML mapper built on the Woodstox StAX factories. getXmlMapper builds a fresh,
 * identically configured mapper on every call, and every other method calls it, so all conversions
 * share one configuration but no state. envelopeDocumentToDOM writes the object to a string and
 * reparses that string through XMLUtils. The DOM read path wraps the tree in a Woodstox stream
 * reader instead of serializing it. Each failure is logged with its message and rethrown
 * unchanged.
 */
package com.vallavik.stomp.transport.app.util;

import com.ctc.wstx.api.ReaderConfig;
import com.ctc.wstx.dom.WstxDOMWrappingReader;
import com.ctc.wstx.stax.WstxInputFactory;
import com.ctc.wstx.stax.WstxOutputFactory;
import com.vallavik.stomp.transport.app.domain.xml.EnvelopeDocument;
import com.vallavik.stomp.transport.app.domain.xml.StatusReportDocument;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.JacksonXmlModule;
import com.fasterxml.jackson.dataformat.xml.XmlFactory;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.dom.DOMSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;

public class MarshalingUtils {

    private static final Logger log = LogManager.getLogger(MarshalingUtils.class);

    /**
     * Вернуть настроенный XmlMapper
     */
    public static XmlMapper getXmlMapper(){
        //Создаем "нулевую" фабрику и указываем на использование Woodstox
        XMLOutputFactory xmlOutputFactory = WstxOutputFactory.newInstance();
        // The input factory is held separately so the external-entity property can be set on it
        // before it is passed to the XmlFactory.
        XMLInputFactory xmlInputFactory = WstxInputFactory.newInstance();
        //запрещаем разрешение внешних сущностей во входящем XML
        xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XmlFactory factory = new XmlFactory(xmlInputFactory, xmlOutputFactory);

        JacksonXmlModule module = new JacksonXmlModule();
        // Without wrappers, a list property is written and read as repeated sibling elements with
        // no enclosing element.
        module.setDefaultUseWrapper(false);
        //создаем вариант XmlMapper' а с Woodstox
        XmlMapper mapper = new XmlMapper(factory, module);

        // Maps a bean property such as header to the element name Header, in both directions.
        mapper.setPropertyNamingStrategy(PropertyNamingStrategy.PASCAL_CASE_TO_CAMEL_CASE);
        // настраиваем параметры сериализации/десериализации

        //вывод с переносами и индентами
        mapper.enable(SerializationFeature.INDENT_OUTPUT);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        // Enums are written with name() here but read with toString() below, so the two texts
        // match only where an enum's toString returns its name.
        mapper.disable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);
        // Elements with no matching property are skipped rather than failing, so extra content in
        // a received document still parses.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        // An empty element bound to an object property yields null instead of a parse error.
        mapper.enable(DeserializationFeature.ACCEPT_EMPTY_STRING_AS_NULL_OBJECT);
        mapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        return mapper;
    }

    /**
     * Подготовить Envelope для подписи
     * @param doc - Envelope
     * @throws IOException
     * @throws XMLStreamException
     * @throws ParserConfigurationException
     */
    public static Document envelopeDocumentToDOM(EnvelopeDocument doc)
            throws IOException, XMLStreamException, ParserConfigurationException {
        String docStr = null;
        XmlMapper mapper = MarshalingUtils.getXmlMapper();
        try {
            // JsonProcessingException is a subtype of IOException, so rethrowing it satisfies the
            // declared throws clause.
            docStr = mapper.writeValueAsString(doc);
        } catch (JsonProcessingException e) {
            log.error("Ошибка сериализации объекта : {}", e.getMessage());
            throw e;
        }
        // The indented text produced by the mapper is parsed back into a DOM tree, so that tree
        // contains the formatting whitespace.
        return XMLUtils.convertStringToDocument(docStr);
    }

    /**
     * Распарсить Envelope, полученный из XML в POJO EnvelopeDocument
     * @param doc DOM модель Envelope' а
     * @throws XMLStreamException
     * @throws IOException
     */
    public static EnvelopeDocument getEnvelopeDocument(Document doc)
            throws XMLStreamException, IOException {
        DOMSource domSource = new DOMSource(doc);
        // Full-default reader settings are used here, so the entity restriction placed on the
        // mapper's own input factory does not govern how this reader is created.
        ReaderConfig cfg = ReaderConfig.createFullDefaults();
        WstxDOMWrappingReader reader;
        try {
            // Wrapping the tree exposes it as StAX events, so Jackson reads the nodes directly and
            // no text round trip is needed.
            reader = WstxDOMWrappingReader.createFrom(domSource, cfg);
        } catch (XMLStreamException e) {
            log.error("Ошибка маршалинга : {}", e.getMessage());
            throw e;
        }
        XmlMapper xmlMapper = MarshalingUtils.getXmlMapper();
        try {
            // The mapper accepts the already-built reader, so its own input factory is not used
            // for this read.
            return xmlMapper.readValue(reader, EnvelopeDocument.class);
        } catch (IOException e) {
            log.error("Ошибка маршалинга : {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Получить POJO EnvelopeDocument из XML
     * @param data XML
     */
    public static EnvelopeDocument getEnvelopeDocument(String data) throws IOException {
        XmlMapper xmlMapper = MarshalingUtils.getXmlMapper();
        try {
            // The string is parsed through the mapper's Woodstox input factory, which has external
            // entity support switched off.
            return xmlMapper.readValue(data, EnvelopeDocument.class);
        } catch (IOException e) {
            log.error("Ошибка маршалинга : {}", e.getMessage());
            throw e;
        }
    }

    /**
     * Распарсить отчет о доставке, полученный из XML
     * @param data XML отчета
     * @return report of delivery
     */
    public static StatusReportDocument getStatusReportDocument(String data) throws IOException {
        XmlMapper xmlMapper = MarshalingUtils.getXmlMapper();
        try {
            // A status report is read with the same settings as an envelope, so unknown elements
            // are skipped here too.
            return xmlMapper.readValue(data, StatusReportDocument.class);
        } catch (IOException e) {
            log.error("Ошибка маршалинга : {}", e.getMessage());
            throw e;
        }
    }
}
