/*
 * Receives a server call's reply fields, its failure, or both at once.
 */
package com.belnevio;

import java.util.Map;

public interface InMobileStringObjectMapCallback {
    void onComplete(Map<String, Object> result, InMobileException e);
}
