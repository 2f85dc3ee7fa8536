/*
 * Makes a Logger tagged with the owner class's simple name.
 */
package com.soltefen.mobile.logging;

public final class LogFactory {

    private LogFactory() {
    }

    public static Logger getLogger(Class<?> owner) {
        return new Logger(owner.getSimpleName());
    }
}
