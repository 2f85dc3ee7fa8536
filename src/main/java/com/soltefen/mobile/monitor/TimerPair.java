package com.soltefen.mobile.monitor;

/**
 * Two independent stopwatches, used by PageMetricsTracker for time before the first resume and for
 * resumed time.
 */
public class TimerPair {
    public Stopwatch first = new Stopwatch();
    public Stopwatch second = new Stopwatch();

    public Stopwatch getSecond() {
        return second;
    }

    public Stopwatch getFirst() {
        return first;
    }
}
