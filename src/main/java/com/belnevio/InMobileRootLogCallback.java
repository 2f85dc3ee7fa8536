/*
 * Receives a root check's RootLog, or null together with the failure.
 */
package com.belnevio;

public interface InMobileRootLogCallback {
    void onComplete(RootLog rootLog, InMobileException e);
}
