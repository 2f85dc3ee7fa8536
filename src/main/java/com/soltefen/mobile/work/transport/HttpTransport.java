/*
 * Defines the HTTP calls the SDK uses, the header names and MIME types they send, a response type
 * with named status codes, and a Session that supplies the cookie and referrer cookie for each
 * request.
 */
package com.soltefen.mobile.work.transport;

import java.util.Map;

public interface HttpTransport {

    String REFERRER_COOKIE_HEADER = "X-Referrer-Cookie";
    String CHALLENGE_HEADER = "X-Glassbox-Challenge";
    String CLIENT_KEY_HEADER = "X-Glassbox-Client-Key";
    String GROUP_KEY_HEADER = "X-Glassbox-Group-Key";
    String CORRELATION_UUID_HEADER = "X-Glassbox-Correlation-UUID";
    String JPEG_MIME_TYPE = "image/jpeg";
    String OCTET_STREAM_MIME_TYPE = "application/octet-stream";
    String JSON_MIME_TYPE = "application/json;charset=utf-8";

    HttpResponse get(String url, Session session, Map<String,String> headers);

    HttpResponse post(String url, Object body, Map<String,String> headers, Session session);

    boolean exists(String url, Session session);

    boolean postJson(String rootUrl,String json, Session session);

    interface HttpResponse {

        int OK = 200;
        int BAD_REQUEST = 400;
        int NOT_FOUND = 404;
        int SERVER_ERROR = 500;
        /**
         * The code kept when no status was received, for example when the connection could not be
         * opened.
         */
        int NO_RESPONSE = -1;

        boolean isSuccess();

        int getStatusCode();

        String getMessage();
    }

    interface Session {
        String getReferrerCookie();
        String getCookie();
    }

}
