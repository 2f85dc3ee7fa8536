package com.belnevio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An SDK failure; its message is one of MMEConstants' error texts or the server's or network's own.
 */
public class InMobileException extends Exception {

    public InMobileException(String message) {
        super(message);
    }

    public InMobileException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * JSON with ERROR set to the message and, when there is a cause, CAUSE set to the cause's
     * toString().
     */
    public String getJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put(MMEConstants.ERROR, getMessage());
            if (getCause() != null) {
                json.put(MMEConstants.CAUSE, getCause().toString());
            }
        } catch (JSONException ignored) {
        }
        // A failed put only leaves its key out, so the result is still JSON text.
        return json.toString();
    }
}
