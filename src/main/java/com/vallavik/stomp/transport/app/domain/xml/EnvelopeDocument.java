/*
 * Jackson XML model of an envelope whose root element carries a Header. The Header holds the
 * document id, date, sender, receiver and type, plus optional DocDetails that hold a RefDoc. Every
 * mapped property uses the same namespace as the root. Header.getRefDoc turns the header's own id,
 * date and sender into a RefDoc, which has the shape a DocDetails holds. The raw type name is kept
 * beside the enum because every unrecognized name collapses into DOCUMENT.
 */
package com.vallavik.stomp.transport.app.domain.xml;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;
import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlRootElement;

/**
 * The root element is named "Document" in the namespace, and the header field becomes its child
 * element.
 */
@JacksonXmlRootElement(localName = "Document", namespace = "http://cyberft.ru/xsd/cftdoc.01")
public class EnvelopeDocument {

    @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
    private Header header;

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    @JacksonXmlRootElement(namespace = "http://cyberft.ru/xsd/cftdoc.01")
    public static class Body {
        /**
         * Written as an XML attribute rather than a child element. It stays "application/xml"
         * unless set.
         */
        @JacksonXmlProperty(localName = "mimeType", isAttribute = true)
        private String mimeType = "application/xml";

        public Body() {
        }

        public String getMimeType() {
            return mimeType;
        }

        public void setMimeType(String mimeType) {
            this.mimeType = mimeType;
        }
    }

    public static class Header {
        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private String docId;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private String docDate;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private String senderId;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private String receiverId;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private DocumentType docType;

        // тип документа, как он указан в XML (у DOCUMENT у каждого документа свой)
        @JsonIgnore
        private String docTypeId;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
        private DocDetails docDetails;

        public Header() {
        }

        /**
         * Leaves docTypeId and docDetails null, so getDocTypeId falls back to the enum's name for
         * this header.
         */
        public Header(String docId, String docDate, String senderId, String receiverId, DocumentType docType) {
            this.docId = docId;
            this.docDate = docDate;
            this.senderId = senderId;
            this.receiverId = receiverId;
            this.docType = docType;
        }

        /**
         * Kept out of serialization so it does not appear as an extra element. It copies only id,
         * date and sender; receiver and type are not part of a reference.
         */
        @JsonIgnore
        public RefDoc getRefDoc() {
            return new RefDoc(this.docId, this.docDate, this.senderId);
        }

        public String getDocDate() {
            return docDate;
        }

        public void setDocDate(String docDate) {
            this.docDate = docDate;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getReceiverId() {
            return receiverId;
        }

        public void setReceiverId(String receiverId) {
            this.receiverId = receiverId;
        }

        public DocumentType getDocType() {
            return docType;
        }

        /**
         * Sets only the enum. A raw docTypeId stored earlier is not cleared and still wins in
         * getDocTypeId.
         */
        public void setDocType(DocumentType docType) {
            this.docType = docType;
        }

        /**
         * Stores the raw name and derives the enum from it. For example, "CFTStatusReport" gives
         * STATUS_REPORT, while an unlisted name gives DOCUMENT and keeps the name in docTypeId.
         */
        public void setDocType(String docTypeId) {
            this.docTypeId = docTypeId;
            this.docType = DocumentType.forValue(docTypeId);
        }

        @JsonIgnore
        public String getDocTypeId() {
            // Prefers the raw name from the XML, otherwise the enum's mapped name, which is "" for
            // DOCUMENT. When docTypeId is null, docType must be non-null or this throws
            // NullPointerException.
            return docTypeId != null ? docTypeId : docType.toString();
        }

        public String getDocId() {
            return docId;
        }

        public void setDocId(String docId) {
            this.docId = docId;
        }

        public DocDetails getDocDetails() {
            return docDetails;
        }

        public void setDocDetails(DocDetails docDetails) {
            this.docDetails = docDetails;
        }

        /**
         * Holds a single RefDoc pointing at another document.
         */
        public static class DocDetails {
            @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
            private RefDoc refDoc;

            public DocDetails() {
            }

            public DocDetails(RefDoc refDoc) {
                this.refDoc = refDoc;
            }

            public RefDoc getRefDoc() {
                return refDoc;
            }

            public void setRefDoc(RefDoc refDoc) {
                this.refDoc = refDoc;
            }
        }

        /**
         * Identifies a referenced document by its id, date and sender, matching the values that
         * getRefDoc copies from a header.
         */
        public static class RefDoc {
            @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
            private String refDocId;

            @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
            private String refDocDate;

            @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdoc.01")
            private String refSenderId;

            public RefDoc() {
            }

            public RefDoc(String refDocId, String refDocDate, String refSenderId) {
                this.refDocId = refDocId;
                this.refDocDate = refDocDate;
                this.refSenderId = refSenderId;
            }

            public String getRefDocId() {
                return refDocId;
            }

            public void setRefDocId(String refDocId) {
                this.refDocId = refDocId;
            }

            public String getRefDocDate() {
                return refDocDate;
            }

            public void setRefDocDate(String refDocDate) {
                this.refDocDate = refDocDate;
            }

            public String getRefSenderId() {
                return refSenderId;
            }

            public void setRefSenderId(String refSenderId) {
                this.refSenderId = refSenderId;
            }
        }
    }

    @Override
    public String toString() {
        // Reads header fields directly, so header must be set before calling. docType prints
        // through DocumentType.toString, so DOCUMENT appears as an empty value.
        return "EnvelopeDocument{" +
                "docId=" + header.docId +
                ", docType=" + header.docType +
                '}';
    }
}
