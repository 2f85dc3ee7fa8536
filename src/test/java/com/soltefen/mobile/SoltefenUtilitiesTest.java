package com.soltefen.mobile;

import com.soltefen.mobile.monitor.PerformanceAggregator;
import com.soltefen.mobile.monitor.Stopwatch;
import com.soltefen.mobile.work.transport.HttpResult;
import com.soltefen.mobile.work.transport.HttpTransport;
import com.soltefen.mobile.work.transport.SpecificHostVerifier;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SoltefenUtilitiesTest {

    @Test
    public void aggregatorAveragesPositiveSamplesWithIntegerDivision() {
        PerformanceAggregator aggregator = new PerformanceAggregator();
        assertEquals(0, aggregator.getAvgBitsPerMs());
        aggregator.addBitsPerMs(10);
        aggregator.addBitsPerMs(0);
        aggregator.addBitsPerMs(-4);
        aggregator.addBitsPerMs(25);
        assertEquals(2, aggregator.getNetCount());
        assertEquals(17, aggregator.getAvgBitsPerMs());

        aggregator.addScreenshotDuration(100L);
        aggregator.addScreenshotDuration(0L);
        aggregator.addScreenshotDuration(51L);
        assertEquals(2, aggregator.getScreenshotCount());
        assertEquals(75, aggregator.getAvgScreenshotDuration());
    }

    @Test
    public void stopwatchResumesOnTopOfTheTimeAlreadyElapsed() throws InterruptedException {
        Stopwatch stopwatch = new Stopwatch();
        stopwatch.start();
        Thread.sleep(40);
        stopwatch.stop();
        long first = stopwatch.getElapsedMs();
        assertTrue(first >= 40);
        Thread.sleep(40);
        stopwatch.stop();
        assertEquals(first, stopwatch.getElapsedMs());
        stopwatch.start();
        Thread.sleep(40);
        stopwatch.stop();
        assertTrue(stopwatch.getElapsedMs() >= first + 40);
        assertTrue(stopwatch.getElapsedMs() < first + 40 + 1000);
    }

    @Test
    public void hostVerifierAcceptsOnlyTheExactHost() {
        SpecificHostVerifier verifier = new SpecificHostVerifier("events.example.com");
        assertTrue(verifier.verify("events.example.com", null));
        assertFalse(verifier.verify("Events.example.com", null));
        assertFalse(verifier.verify("other.example.com", null));
    }

    @Test
    public void httpResultCountsOkAndServerErrorsAsSuccess() {
        assertTrue(new HttpResult(HttpTransport.HttpResponse.OK).isSuccess());
        assertTrue(new HttpResult(503, "unavailable").isSuccess());
        assertFalse(new HttpResult(201).isSuccess());
        assertFalse(new HttpResult(HttpTransport.HttpResponse.NOT_FOUND).isSuccess());
        assertFalse(new HttpResult(HttpTransport.HttpResponse.NO_RESPONSE).isSuccess());
    }
}
