package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the InMobile SDK's server, which can't be had here. Plain HTTP and JSON on a
 * loopback port: one endpoint that tells the three kinds of message apart by their "type"
 * (register, list_update, logs). It gives each registration a new device id and keeps the
 * registered devices, answers list updates from its data folder (sigfile.json: the signature file
 * and its version; log_config.json: the LOG_CONFIG list), read anew on each request, refuses
 * unknown device ids, and keeps and prints the logs it receives, with the path they came to.
 *
 * Start: java stubs.InMobileServerStub PORT [DATA_DIR]   (DATA_DIR defaults to stubs/data)
 */
public class InMobileServerStub {

    private final ObjectMapper json = new ObjectMapper();
    private final File dataDir;
    private final HttpServer server;
    private final Map<String, JsonNode> devices = new ConcurrentHashMap<>();
    public final List<JsonNode> receivedLogs = new ArrayList<>();
    public final List<String> receivedLogPaths = new ArrayList<>();

    public InMobileServerStub(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = json.createObjectNode();
        int status = 200;
        try {
            JsonNode request = json.readTree(exchange.getRequestBody());
            String type = request.path("type").getTextValue();
            String deviceId = request.path("device_id").getTextValue();
            if ("register".equals(type)) {
                deviceId = UUID.randomUUID().toString();
                devices.put(deviceId, request);
                reply.put("device_id", deviceId);
                reply.put("registered", true);
            } else if (("list_update".equals(type) || "logs".equals(type)) && !devices.containsKey(deviceId)) {
                status = 403;
                reply.put("ERROR", "UNKNOWN_DEVICE_ID");
            } else if ("list_update".equals(type)) {
                JsonNode sigfile = json.readTree(new File(dataDir, "sigfile.json"));
                int version = sigfile.path("version").getIntValue();
                reply.put("sigfile_version", version);
                if (version > request.path("sigfile_version").getIntValue()) {
                    ObjectNode signatures = reply.putObject("sigfile");
                    signatures.put("root", sigfile.path("root"));
                    signatures.put("malware", sigfile.path("malware"));
                }
                ObjectNode lists = reply.putObject("lists");
                for (JsonNode name : request.path("lists")) {
                    if ("LOG_CONFIG".equals(name.getTextValue())) {
                        lists.put("LOG_CONFIG", json.readTree(new File(dataDir, "log_config.json")));
                    }
                }
            } else if ("logs".equals(type)) {
                synchronized (receivedLogs) {
                    receivedLogs.add(request);
                    receivedLogPaths.add(exchange.getRequestURI().getPath());
                }
                System.out.println("logs from " + deviceId + " at " + exchange.getRequestURI().getPath()
                        + ": " + request.path("logs"));
                reply.put("request_id", request.path("request_id").getTextValue());
                reply.put("received", request.path("logs").size());
            } else {
                status = 400;
                reply.put("ERROR", "INVALID_REQUEST_SELECTION");
            }
        } catch (IOException e) {
            status = 400;
            reply.put("ERROR", "INVALID_JSON");
        }
        byte[] body = json.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        int port = new InMobileServerStub(Integer.parseInt(args[0]), data).start();
        System.out.println("InMobile server stand-in on http://127.0.0.1:" + port + "/ with data from " + data);
    }
}
