/*
 * Unit checks for transport and monitoring helpers. PerformanceAggregator skips samples of zero or
 * below and averages the rest with integer division. Stopwatch adds each running period to the
 * time already measured. SpecificHostVerifier accepts only its exact host name when the server's
 * certificate was issued for it, and HttpResult counts some status codes as success.
 */
package com.soltefen.mobile;

import com.soltefen.mobile.monitor.PerformanceAggregator;
import com.soltefen.mobile.monitor.Stopwatch;
import com.soltefen.mobile.work.transport.HttpResult;
import com.soltefen.mobile.work.transport.HttpTransport;
import com.soltefen.mobile.work.transport.SpecificHostVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLSession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SoltefenUtilitiesTest {

    /** A self-signed certificate issued for events.example.com (made with keytool). */
    private static final String EVENTS_CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBcjCCARegAwIBAgIJAM4g8VTwLOL2MAoGCCqGSM49BAMCMB0xGzAZBgNVBAMT\n"
            + "EmV2ZW50cy5leGFtcGxlLmNvbTAeFw0yNjEyMTMwNTU1MTBaFw0zNjEyMTAwNTU1\n"
            + "MTBaMB0xGzAZBgNVBAMTEmV2ZW50cy5leGFtcGxlLmNvbTBZMBMGByqGSM49AgEG\n"
            + "CCqGSM49AwEHA0IABLizY6DMHavAKAx9pLvaqEzlbsKsCMjgz1Fv7olnK5ihHxZ3\n"
            + "++odY7Lzwfg2Duh1sTHE0y2kH6mJIetMxK82kDCjQDA+MB0GA1UdDgQWBBSDSyhI\n"
            + "ffiU3svDnJakoduT3AgJrTAdBgNVHREEFjAUghJldmVudHMuZXhhbXBsZS5jb20w\n"
            + "CgYIKoZIzj0EAwIDSQAwRgIhAO49Z2HEL4rQyjrYjZeuVShJE4ZDgtEcNs5/A2eC\n"
            + "eskAAiEAyXdlKyPqZu4jQ/U2/sYAKOXrw8XFrYCqXQssshr2LFc=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * 0 and -4 are dropped, leaving 10 and 25: count 2, average 35 / 2 = 17. Durations 100 and 51
     * give 151 / 2 = 75, and an empty aggregator reports 0.
     */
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

    /**
     * A second stop while stopped must not change the elapsed time. The final bounds show that
     * start resumes on top of the first reading, not from zero.
     */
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

    /** A TLS session whose server presented the given certificate. */
    private static SSLSession sessionWith(String pem) throws Exception {
        Certificate certificate = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
        return (SSLSession) Proxy.newProxyInstance(SSLSession.class.getClassLoader(), new Class<?>[]{SSLSession.class},
                (proxy, method, args) -> method.getName().equals("getPeerCertificates")
                        ? new Certificate[]{certificate} : null);
    }

    /**
     * The match is case-sensitive: a differently capitalized host is refused. The last check shows
     * that a matching host name alone is not enough without a certificate issued for it.
     */
    @Test
    public void hostVerifierAcceptsOnlyTheExactHostWithACertificateIssuedForIt() throws Exception {
        SSLSession events = sessionWith(EVENTS_CERTIFICATE);
        SpecificHostVerifier verifier = new SpecificHostVerifier("events.example.com");
        assertTrue(verifier.verify("events.example.com", events));
        assertFalse(verifier.verify("Events.example.com", events));
        assertFalse(verifier.verify("other.example.com", events));
        // the configured host, but its server presents a certificate issued for another name
        assertFalse(new SpecificHostVerifier("other.example.com").verify("other.example.com", events));
    }

    /**
     * Success is not a plain 2xx test: 503 counts as success while 201 does not, nor do the
     * not-found and no-response results.
     */
    @Test
    public void httpResultCountsOkAndServerErrorsAsSuccess() {
        assertTrue(new HttpResult(HttpTransport.HttpResponse.OK).isSuccess());
        assertTrue(new HttpResult(503, "unavailable").isSuccess());
        assertFalse(new HttpResult(201).isSuccess());
        assertFalse(new HttpResult(HttpTransport.HttpResponse.NOT_FOUND).isSuccess());
        assertFalse(new HttpResult(HttpTransport.HttpResponse.NO_RESPONSE).isSuccess());
    }
}
