/*
 * Holds the status code and body of one HTTP exchange and derives success from the code alone.
 */
package com.soltefen.mobile.work.transport;

public class HttpResult implements HttpTransport.HttpResponse {

    public int statusCode;
    public String message;

    public HttpResult(int statusCode) {
        this(statusCode,null);
    }

    public HttpResult(int statusCode, String message) {
        this.statusCode = statusCode;
        this.message = message;
    }

    @Override
    public boolean isSuccess() {
        // True for 200 and for any code of 500 or more: 200 and 503 give true, while 201, 404 and
        // NO_RESPONSE (-1) give false.
        return OK == statusCode || statusCode >= SERVER_ERROR;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
