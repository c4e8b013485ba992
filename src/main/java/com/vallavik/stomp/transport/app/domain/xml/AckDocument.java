/*
 * Jackson XML model of an acknowledgment envelope. The body element is in the cftdoc.01 namespace
 * and holds an Ack element in the cftdata.01 namespace, which names the acknowledged document and
 * its sender through refDocId and refSenderId. Every class has a no-arg constructor and setters,
 * so Jackson can deserialize it, and argument constructors for building one to send.
 */
package com.vallavik.stomp.transport.app.domain.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class AckDocument extends EnvelopeDocument {

    /**
     * The namespace is written on the element, so a document using a different namespace URI will
     * not map onto this field.
     */
    @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
    private Body body;

    public Body getBody() {
        return body;
    }

    public void setBody(Body body) {
        this.body = body;
    }

    public static class Body extends EnvelopeDocument.Body {

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private Ack ack;

        public Body() {
        }

        /**
         * Builds a body already holding the acknowledgment, for outgoing documents.
         */
        public Body(Ack ack) {
            this.ack = ack;
        }

        public Ack getAck() {
            return ack;
        }

        public void setAck(Ack ack) {
            this.ack = ack;
        }
    }

    public static class Ack {
        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private String refDocId;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private String refSenderId;

        /**
         * Both references are stored as given, with no null or empty check.
         */
        public Ack(String refDocId, String refSenderId) {
            this.refDocId = refDocId;
            this.refSenderId = refSenderId;
        }

        /**
         * Needed so Jackson can create an empty Ack and fill it through the setters.
         */
        public Ack() {
        }

        public String getRefDocId() {
            return refDocId;
        }

        public void setRefDocId(String refDocId) {
            this.refDocId = refDocId;
        }

        public String getRefSenderId() {
            return refSenderId;
        }

        public void setRefSenderId(String refSenderId) {
            this.refSenderId = refSenderId;
        }
    }
}
