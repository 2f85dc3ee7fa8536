/*
 * Tests the GetPrinter module's GetPrinterAsyncTask against a local UDP printer stub that serves
 * values from a properties file. Before each test a fresh stub is started on a free loopback port
 * and the modules are built through ExampleHost, and after each test the stub is stopped. Each
 * test calls the method with a brand, the stub's address and three OID arguments, then reads the
 * JSON array string or error that the module hands to its callback.
 */
package com.draronix.mobile.ui.NativeModules.SNMP;

import com.draronix.mobile.ui.bsd.us.ExampleHost;
import com.draronix.mobile.ui.bsd.us.ExampleHost.Answer;
import com.facebook.react.bridge.NativeModule;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import stubs.PrinterAgentStub;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SNMPGetPrinterTest {

    /**
     * Each prefix ends in a dot, and the first test expects exactly three entries from the stub's
     * data, so a fourth index read must end the list.
     */
    private static final String COLOUR = "1.3.6.1.2.1.43.11.1.1.6.1.";
    private static final String CAPACITY = "1.3.6.1.2.1.43.11.1.1.8.1.";
    private static final String LEVEL = "1.3.6.1.2.1.43.11.1.1.9.1.";

    private PrinterAgentStub printer;
    private String address;
    private NativeModule getPrinter;

    /**
     * Binding port 0 lets the system pick a free port, and the socket is closed before the number
     * is used, so nothing holds the port afterwards. The stub binds it in setUp, while the timeout
     * test leaves it unbound so no printer answers.
     */
    private static int freeUdpPort() throws Exception {
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    @Before
    public void setUp() throws Exception {
        int port = freeUdpPort();
        printer = new PrinterAgentStub(port, new File("stubs/data/printer.properties"));
        printer.start();
        // The address must be built from the same port the stub was started on, or every request
        // goes unanswered.
        address = "udp:127.0.0.1/" + port;
        getPrinter = ExampleHost.startModules().get("GetPrinter");
    }

    @After
    public void tearDown() throws Exception {
        printer.stop();
    }

    @Test
    public void readsEachCartridgeUntilTheFirstIndexThePrinterLacks() throws Exception {
        // The reply value is a JSON array in a string. Entry 1 is the cyan cartridge, and the keys
        // must be spelled exactly as the module writes them.
        Answer answer = ExampleHost.call(getPrinter, "GetPrinterAsyncTask", "HP", address, COLOUR, CAPACITY, LEVEL);
        JSONArray cartridges = new JSONArray((String) answer.value);
        assertEquals(3, cartridges.length());
        JSONObject cyan = cartridges.getJSONObject(1);
        assertEquals("HP", cyan.getString("catridgeBrand"));
        assertEquals("CYAN", cyan.getString("catridgeColour"));
        assertEquals("3000", cyan.getString("catridgeCapacity"));
        assertEquals("750", cyan.getString("catridgeLevel"));
        assertEquals("MAGENTA", cartridges.getJSONObject(2).getString("catridgeColour"));
    }

    @Test
    public void brotherReadsOneDetailsValue() throws Exception {
        // For this brand the colour and capacity arguments are empty and the last argument is one
        // complete OID, whose single reply comes back as the one entry's details.
        Answer answer = ExampleHost.call(getPrinter, "GetPrinterAsyncTask", "brother", address, "", "",
                "1.3.6.1.4.1.2435.2.3.9.4.2.1.5.5.8.0");
        JSONArray details = new JSONArray((String) answer.value);
        assertEquals(1, details.length());
        assertEquals("TN-2420 toner 65%", details.getJSONObject(0).getString("catridgeDetails"));
    }

    @Test
    public void aPrinterThatDoesNotAnswerGivesAnEmptyArrayAndTheError() throws Exception {
        // A second free port with no listener makes the GET time out. The callback then gets two
        // arguments, so Answer keeps them as a list: the empty array string, then the error text.
        Answer answer = ExampleHost.call(getPrinter, "GetPrinterAsyncTask", "HP", "udp:127.0.0.1/" + freeUdpPort(),
                COLOUR, CAPACITY, LEVEL);
        assertEquals("called back", answer.kind);
        assertEquals(Arrays.asList("[]", "Error sending snmp request - Error: GET timed out"), answer.value);
    }
}
