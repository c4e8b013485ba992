/*
 * Maps numeric result codes to readable descriptions through one lazily created shared instance,
 * with generic text for unknown codes.
 */
package com.vallavik.stomp.transport.app.controller;

import java.util.HashMap;
import java.util.Map;

public class ErrorController {

    private static ErrorController instance;

    private Map<Integer, String> errorCodesAndDescription = new HashMap<>();

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static ErrorController getInstance() {
        if (instance == null) {
            instance = new ErrorController();
        }
        return instance;
    }

    private ErrorController() {
        errorCodesAndDescription.put(0, "Message processed successful");
        errorCodesAndDescription.put(116, "Signature is empty");
        errorCodesAndDescription.put(107, "Certificate not found");
        errorCodesAndDescription.put(309, "Inner exception");
        errorCodesAndDescription.put(706, "XML format exception");
    }

    public String getErrorDescription(int errorCode) {
        String desc = errorCodesAndDescription.get(errorCode);
        // Codes not registered in the constructor, such as 500, yield the generic "Error".
        if (desc == null) {
            desc = "Error";
        }
        return desc;
    }

}
