/*
 * Wall-clock stopwatch that adds up milliseconds across start/stop cycles.
 */
package com.soltefen.mobile.monitor;

public class Stopwatch {
    public long startMark = 0;
    public long elapsedMs = 0;
    public volatile boolean running = false;

    public long getElapsedMs() {
        // While running, this returns the total from the last stop, not the live time.
        return elapsedMs;
    }

    public void stop() {
        if (running) {
            running = false;
            elapsedMs = System.currentTimeMillis() - startMark;
        }
    }

    // Resumes counting on top of the time already elapsed.
    public void start() {
        running = true;
        startMark = System.currentTimeMillis() - elapsedMs;
    }
}
