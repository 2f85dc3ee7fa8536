/*
 * Keeps running sums and counts for network throughput samples and screenshot durations, and
 * returns their integer averages. Samples that are zero or negative are ignored, so they change
 * neither sum nor count.
 */
package com.soltefen.mobile.monitor;

public class PerformanceAggregator {

    public int netCount = 0;
    public int sumOfBitsPerMs = 0;

    public int screenshotCount = 0;
    public int screenshotDurationSum = 0;


    // Returns 0 instead of failing when nothing was counted yet.
    private int safeDivide(int dividend, int divisor) {
        return divisor == 0 ? 0 : dividend / divisor;
    }

    public int getAvgBitsPerMs() {
        // Integer division truncates: samples 10 and 5 average to 7.
        return safeDivide(sumOfBitsPerMs, netCount);
    }

    public void addBitsPerMs(int bitsPerMs) {
        if (bitsPerMs > 0) {
            sumOfBitsPerMs += bitsPerMs;
            netCount++;
        }
    }

    public void addScreenshotDuration(long duration) {
        if (duration > 0) {
            // The compound assignment narrows the long duration into the int sum.
            screenshotDurationSum += duration;
            screenshotCount++;
        }
    }

    public int getAvgScreenshotDuration() {
        return safeDivide(screenshotDurationSum, screenshotCount);
    }

    public int getNetCount() {
        return netCount;
    }

    public int getScreenshotCount() {
        return screenshotCount;
    }

    @Override
    public String toString() {
        return String.format("[netCounter=%d; sumOfBitsPerMs=%d; screenshotCounter=%d; screenshotDurationSum=%d]", netCount, sumOfBitsPerMs, screenshotCount, screenshotDurationSum);
    }
}
