/*
 * Converts between document-type names in the XML and three enum categories for Jackson. The two
 * names in namesMap map to ACK and STATUS_REPORT, and any other name becomes DOCUMENT.
 */
package com.vallavik.stomp.transport.app.domain.xml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.HashMap;
import java.util.Map;

public enum DocumentType {
    ACK,
    STATUS_REPORT,
    DOCUMENT;

    private static Map<String, DocumentType> namesMap = new HashMap<>();

    static {
        namesMap.put("CFTAck", ACK);
        namesMap.put("CFTStatusReport", STATUS_REPORT);
    }

    @Override
    public String toString() {
        return toValue();
    }

    @JsonCreator
    public static DocumentType forValue(String value) {
        // A name missing from the map yields DOCUMENT, and so does null, because HashMap accepts a
        // null key. For example, "CFTAck" gives ACK and any unlisted name gives DOCUMENT.
        DocumentType documentType = namesMap.get(value);
        if (documentType == null) return DOCUMENT;
        else return documentType;
    }

    @JsonValue
    public String toValue() {
        // Reverse lookup by scanning the map. DOCUMENT has no entry, so it serializes, and prints
        // through toString, as an empty string.
        for (Map.Entry<String, DocumentType> entry : namesMap.entrySet()) {
            if (entry.getValue() == this)
                return entry.getKey();
        }
        return "";
    }

}
