/*
 * Robolectric tests that call the InMobile React module through ExampleHost against a local
 * InMobileServerStub. The stub answers from data files in a temporary folder for each test. Each
 * test first copies the fixture signature file and log config there, so it can rewrite them
 * part-way with writeData and have the next initialize pick up the change. Each call returns an
 * Answer whose kind is resolved or rejected and whose value carries the message.
 */
package com.draronix.mobile.ui.NativeModules.InMobilePackage;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.belnevio.InMobileException;
import com.belnevio.MMEController;
import com.draronix.mobile.ui.bsd.us.ExampleHost;
import com.draronix.mobile.ui.bsd.us.ExampleHost.Answer;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import org.codehaus.jackson.JsonNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import stubs.InMobileServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InMobileModuleTest {

    /**
     * A new folder for each test, so rewritten data never leaks into another test.
     */
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    private InMobileServerStub server;
    private String url;
    private NativeModule inMobile;

    @Before
    public void setUp() throws Exception {
        for (String name : new String[]{"sigfile.json", "log_config.json"}) {
            Files.copy(new File("stubs/data", name).toPath(), new File(data.getRoot(), name).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        server = new InMobileServerStub(0, data.getRoot());
        // The URL is built from the port that start() returns, so every request in a test goes to
        // this stub.
        url = "http://127.0.0.1:" + server.start() + "/inmobile";
        inMobile = ExampleHost.startModules().get("InMobile");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Both URLs come from registerUrl, with logs going to its /logs path, which the sendLogs test
     * checks as /inmobile/logs.
     */
    private Answer initialize(String registerUrl) throws Exception {
        return ExampleHost.call(inMobile, "initialize", "guid-0001", "shop-android", registerUrl, registerUrl + "/logs");
    }

    private void writeData(String name, String text) throws Exception {
        Files.write(new File(data.getRoot(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers the package with Robolectric's shadow package manager, so the controller's
     * getPackageInfo lookup finds it.
     */
    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Test
    public void initializeRegistersThenCountsAnUpToDateSignatureFileAsSuccess() throws Exception {
        Answer first = initialize(url);
        assertEquals("resolved", first.kind);
        // The first call resolves with exactly this message, and a repeated initialize must
        // resolve too.
        assertEquals("InMobile initialized and up to date", first.value);

        Answer again = initialize(url);
        assertEquals("resolved", again.kind);
    }

    @Test
    public void localChecksFollowTheHeldSignaturesAndTheInstalledPackages() throws Exception {
        initialize(url);
        assertEquals("DEVICE_NOT_ROOTED", ExampleHost.call(inMobile, "localRootCheck").value);
        assertEquals("NO_MALWARE_FOUND", ExampleHost.call(inMobile, "localMalwareCheck").value);

        install("eu.chainfire.supersu");
        install("com.example.fakebank");
        assertEquals("DEVICE_ROOTED", ExampleHost.call(inMobile, "localRootCheck").value);
        assertEquals("MALWARE_FOUND", ExampleHost.call(inMobile, "localMalwareCheck").value);

        // a newer signature file on the server replaces the one held
        writeData("sigfile.json", "{\"version\": 4, \"root\": {\"packages\": [], \"paths\": []},"
                + " \"malware\": {\"packages\": [\"com.example.other\"]}}");
        // Running initialize again fetches the rewritten version 4 file and replaces the one held.
        // Its empty root lists clear the root find even though the package stays installed, and
        // the only malware package it lists is not installed.
        assertEquals("resolved", initialize(url).kind);
        assertEquals("DEVICE_NOT_ROOTED", ExampleHost.call(inMobile, "localRootCheck").value);
        assertEquals("NO_MALWARE_FOUND", ExampleHost.call(inMobile, "localMalwareCheck").value);
    }

    @Test
    public void sendLogsSendsTheLogsThatTheHeldLogConfigNames() throws Exception {
        initialize(url);
        Answer sent = ExampleHost.call(inMobile, "sendLogs", "request-0001");
        assertEquals("resolved", sent.kind);
        assertEquals("/inmobile/logs", server.receivedLogPaths.get(0));
        JsonNode received = server.receivedLogs.get(0);
        assertEquals("request-0001", received.path("request_id").getTextValue());
        // The three logs are expected in the order the fixture log config names them.
        assertEquals(Arrays.asList("device_info_logs", "root_check_logs", "malware_info_logs"),
                names(received.path("logs").getFieldNames()));
        // No root package is installed in this test, so the root log reports not rooted.
        assertEquals("DEVICE_NOT_ROOTED", received.path("logs").path("root_check_logs").path("status").getTextValue());

        // a log the SDK has no data for is left out
        writeData("log_config.json", "[\"device_info_logs\", \"gps_location_logs\"]");
        // A second initialize is what fetches the rewritten log config before the next send.
        initialize(url);
        assertEquals("resolved", ExampleHost.call(inMobile, "sendLogs", "request-0002").kind);
        // receivedLogs keeps every request, so index 1 is this second send.
        assertEquals(Arrays.asList("device_info_logs"), names(server.receivedLogs.get(1).path("logs").getFieldNames()));
    }

    /**
     * Collects the JSON field names in iteration order so they can be compared as a list.
     */
    private static List<String> names(Iterator<String> fields) {
        List<String> names = new ArrayList<>();
        fields.forEachRemaining(names::add);
        return names;
    }

    @Test
    public void failuresRejectAndNothingRunsBeforeRegistrationOrSignatures() throws Exception {
        // The test relies on nothing answering at port 1, so registration rejects with this
        // message.
        Answer down = initialize("http://127.0.0.1:1/inmobile");
        assertEquals("rejected", down.kind);
        assertEquals("InMobile Registration Failed", down.value);

        // No list update has succeeded, so no signature file is held and both local checks reject.
        Answer root = ExampleHost.call(inMobile, "localRootCheck");
        assertEquals("rejected", root.kind);
        assertTrue(root.value.toString().contains("MISSING_ROOT_SIGNATURES"));
        Answer malware = ExampleHost.call(inMobile, "localMalwareCheck");
        assertEquals("rejected", malware.kind);
        assertTrue(malware.value.toString().contains("MISSING_MALWARE_SIGNATURES"));

        // sendLogs and a direct requestListUpdate both refuse before any request is made, since no
        // registration was stored.
        Answer logs = ExampleHost.call(inMobile, "sendLogs", "request-0003");
        assertEquals("rejected", logs.kind);
        assertTrue(logs.value.toString().contains("INMOBILE_SDK_NOT_REGISTERED"));
        CompletableFuture<InMobileException> update = new CompletableFuture<>();
        MMEController.getInstance().requestListUpdate(Arrays.asList("LOG_CONFIG"), url, (map, e) -> update.complete(e));
        assertEquals("INMOBILE_SDK_NOT_REGISTERED", update.get(10, TimeUnit.SECONDS).getMessage());
        assertTrue(server.receivedLogs.isEmpty());

        // A module built on a bare ReactApplicationContext, unlike the one from ExampleHost,
        // rejects initialize with an INITIATE_ERROR message.
        NativeModule noActivity = new InMobilePackage()
                .createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication())).get(0);
        Answer initiate = ExampleHost.call(noActivity, "initialize", "guid-0001", "shop-android", url, url);
        assertEquals("rejected", initiate.kind);
        assertTrue(initiate.value.toString().startsWith("INITIATE_ERROR"));
    }
}
