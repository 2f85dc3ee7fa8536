package com.soltefen.mobile.work.transport;

/**
 * Creates an HttpTransport from an int timeout and a path string.
 */
public interface HttpTransportFactory {

    HttpTransport create(int timeout, String path);
}
