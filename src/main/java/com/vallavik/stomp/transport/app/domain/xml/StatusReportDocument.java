/*
 * Jackson XML model of a status report envelope, shaped like AckDocument. The body element in the
 * cftdoc.01 namespace holds a StatusReport in the cftdata.01 namespace, which gives the referenced
 * document id, a StatusCode constant, a numeric error code and an error description. No-arg
 * constructors and setters support deserialization, and the four-argument constructor builds a
 * report to send.
 */
package com.vallavik.stomp.transport.app.domain.xml;

import com.fasterxml.jackson.dataformat.xml.annotation.JacksonXmlProperty;

public class StatusReportDocument extends EnvelopeDocument {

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
        private StatusReport statusReport;

        public Body() {
        }

        public Body(StatusReport statusReport) {
            this.statusReport = statusReport;
        }

        public StatusReport getStatusReport() {
            return statusReport;
        }

        public void setStatusReport(StatusReport statusReport) {
            this.statusReport = statusReport;
        }
    }

    public static class StatusReport {
        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private String refDocId;

        /**
         * Written and read as a StatusCode constant name, so an incoming value that matches no
         * constant makes deserialization fail.
         */
        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private StatusCode statusCode;

        /**
         * A primitive, so a report with no errorCode element reads as 0 rather than null.
         */
        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private int errorCode;

        @JacksonXmlProperty(namespace = "http://cyberft.ru/xsd/cftdata.01")
        private String errorDescription;

        /**
         * All four values are stored as given; null is allowed for the reference, status and
         * description.
         */
        public StatusReport(String refDocId, StatusCode statusCode, int errorCode, String errorDescription) {
            this.refDocId = refDocId;
            this.statusCode = statusCode;
            this.errorCode = errorCode;
            this.errorDescription = errorDescription;
        }

        public StatusReport() {
        }

        public String getRefDocId() {
            return refDocId;
        }

        public void setRefDocId(String refDocId) {
            this.refDocId = refDocId;
        }

        public StatusCode getStatusCode() {
            return statusCode;
        }

        public void setStatusCode(StatusCode statusCode) {
            this.statusCode = statusCode;
        }

        public int getErrorCode() {
            return errorCode;
        }

        public void setErrorCode(int errorCode) {
            this.errorCode = errorCode;
        }

        public String getErrorDescription() {
            return errorDescription;
        }

        public void setErrorDescription(String errorDescription) {
            this.errorDescription = errorDescription;
        }

        @Override
        public String toString() {
            return "StatusReport{" +
                    "refDocId='" + refDocId + '\'' +
                    ", statusCode='" + statusCode + '\'' +
                    ", errorCode='" + errorCode + '\'' +
                    ", errorDescription='" + errorDescription + '\'' +
                    '}';
        }
    }
}
