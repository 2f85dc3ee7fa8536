package com.belnevio;

import java.util.List;

/**
 * Outcome of the root check: the status and the listed packages and paths found on the device.
 */
public class RootLog {

    final List<String> found;

    RootLog(List<String> found) {
        this.found = found;
    }

    /**
     * Rooted when any listed package or path was found. An empty list means not rooted.
     */
    public String getRootStatus() {
        return found.isEmpty() ? MMEConstants.DEVICE_NOT_ROOTED : MMEConstants.DEVICE_ROOTED;
    }
}
