/*
 * Answers SNMP v1 GET requests on a loopback UDP port from an OID table that is read once at
 * construction; main builds the agent, starts listening, then blocks its thread forever.
 */
package stubs;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for a network printer, which is a device and not here. An SNMP v1 agent on a loopback
 * UDP port, built on snmp4j, that answers GET from an OID-to-value table file (OID=value lines;
 * a whole number is sent as an Integer32, anything else as an OctetString), and answers noSuchName
 * for an OID that the table doesn't hold.
 *
 * Start: java stubs.PrinterAgentStub PORT [TABLE_FILE]   (TABLE_FILE defaults to stubs/data/printer.properties)
 */
public class PrinterAgentStub implements CommandResponder {

    private final Map<OID, Variable> table = new HashMap<>();
    private final Snmp snmp;

    public PrinterAgentStub(int port, File tableFile) throws IOException {
        Properties values = new Properties();
        try (Reader in = new FileReader(tableFile)) {
            values.load(in);
        }
        for (String oid : values.stringPropertyNames()) {
            String value = values.getProperty(oid);
            table.put(new OID(oid), value.matches("-?\\d+") ? new Integer32(Integer.parseInt(value)) : new OctetString(value));
        }
        snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getLoopbackAddress(), port)));
        snmp.addCommandResponder(this);
    }

    public void start() throws IOException {
        snmp.listen();
    }

    public void stop() throws IOException {
        snmp.close();
    }

    @Override
    public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
        PDU request = event.getPDU();
        // Any request other than GET, such as GETNEXT or SET, is dropped without a reply, whereas
        // a standard SNMP agent answers GETNEXT as well.
        if (request == null || request.getType() != PDU.GET) {
            return;
        }
        PDU response = (PDU) request.clone();
        response.setType(PDU.RESPONSE);
        for (int i = 0; i < request.size(); i++) {
            if (!table.containsKey(request.get(i).getOid())) {
                response.setErrorStatus(PDU.noSuchName);
                response.setErrorIndex(i + 1);
            }
        }
        if (response.getErrorStatus() == PDU.noError) {
            for (VariableBinding binding : response.getVariableBindings()) {
                binding.setVariable(table.get(binding.getOid()));
            }
        }
        try {
            event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
                    event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
                    event.getStateReference(), new StatusInformation());
            event.setProcessed(true);
        } catch (Exception e) {
            System.err.println("PrinterAgentStub: no answer sent: " + e);
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        File tableFile = new File(args.length > 1 ? args[1] : "stubs/data/printer.properties");
        new PrinterAgentStub(Integer.parseInt(args[0]), tableFile).start();
        System.out.println("Printer stand-in (SNMP v1) on udp:127.0.0.1/" + args[0] + " answering from " + tableFile);
        Thread.currentThread().join();
    }
}
