/*
 * Stand-in for the Dorderia server, which can't be had here. It answers the SDK's own calls from
 * a small settings file, keeps what it receives in memory and prints each request it answers and
 * each event it keeps, one a line. Uses only the JDK.
 *
 * Run: java -cp target/test-classes dorderia.stub.DorderiaServer PORT SETTINGS_FILE
 */
package dorderia.stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class DorderiaServer {
    private static final String INIT = "/delivery/init/get/";

    private final Properties settings;
    private final HttpServer http;
    /** Test devices by app key and tduuid, with their names. */
    private final Map<String, String> testDevices = new ConcurrentHashMap<>();
    /** Events by the uuid of the device that sent them. */
    private final Map<String, List<String>> events = new ConcurrentHashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    private DorderiaServer(Properties settings, int port) throws IOException {
        this.settings = settings;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /**
     * Settings: apps=KEY[,KEY...], then for each app KEY.syncTimeOut, KEY.secure_mode,
     * KEY.test_device_token and KEY.blocked_versions (app version codes, comma separated).
     */
    public static DorderiaServer start(int port, String settingsFile) throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(settingsFile)) {
            settings.load(in);
        }
        return new DorderiaServer(settings, port);
    }

    public static void main(String[] args) throws IOException {
        DorderiaServer server = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Dorderia stand-in server on http://127.0.0.1:" + server.getPort());
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The requests answered so far, as "METHOD URI -> STATUS". */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The events kept for one device, in the order they arrived. */
    public List<String> events(String deviceId) {
        return new ArrayList<>(events.getOrDefault(deviceId, Collections.emptyList()));
    }

    private boolean known(String key) {
        return key != null && Arrays.asList(settings.getProperty("apps", "").split(",")).contains(key);
    }

    private String setting(String key, String name) {
        return settings.getProperty(key + "." + name, "");
    }

    private String config(String key, Headers headers) {
        boolean testDevice = testDevices.containsKey(key + " " + headers.getFirst("tduuid"));
        boolean blocked = Arrays.asList(setting(key, "blocked_versions").split(",")).contains(headers.getFirst("appbd"));
        return "{\"config\":{\"syncTimeOut\":" + setting(key, "syncTimeOut")
                + ",\"secure_mode\":" + Boolean.parseBoolean(setting(key, "secure_mode"))
                + ",\"test_device\":" + testDevice + "}" + (blocked ? ",\"blocked\":true" : "");
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Headers headers = exchange.getRequestHeaders();
        String sec = headers.getFirst("sec");
        int status = 200;
        String body;
        if (path.startsWith(INIT)) {
            String key = path.substring(INIT.length()).replace("/", "");
            if (!known(key)) {
                status = 403;
                body = "{\"error\":\"unknown key\"}";
            } else {
                body = config(key, headers);
                String etag = Integer.toHexString(body.hashCode());
                if (etag.equals(headers.getFirst("If-None-Match"))) {
                    status = 304;
                    body = null;
                } else {
                    body += ",\"etag\":\"" + etag + "\"}";
                }
            }
        } else if (path.equals("/api/v1/test_device")) {
            if (!known(sec) || !setting(sec, "test_device_token").equals(query.get("token"))) {
                status = 403;
                body = "{\"error\":\"wrong token\"}";
            } else {
                testDevices.put(sec + " " + headers.getFirst("tduuid"), query.get("name"));
                body = config(sec, headers);
                body += ",\"etag\":\"" + Integer.toHexString(body.hashCode()) + "\"}";
            }
        } else if (path.equals("/report/events/")) {
            if (!known(sec)) {
                status = 403;
                body = "{\"error\":\"unknown key\"}";
            } else if (Boolean.parseBoolean(setting(sec, "secure_mode"))
                    && !query.keySet().containsAll(Arrays.asList("ak", "sign", "ts", "email"))) {
                body = "{\"success\":false}";
            } else {
                String uuid = headers.getFirst("uuid");
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                for (String event : text.split("\n")) {
                    events.computeIfAbsent(uuid, k -> Collections.synchronizedList(new ArrayList<>())).add(event);
                    print("event " + uuid + " " + event);
                }
                body = "{\"success\":true}";
            }
        } else {
            status = 404;
            body = "{\"error\":\"not found\"}";
        }
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status;
        requests.add(request);
        print(request);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body == null ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static synchronized void print(String line) {
        System.out.println(line);
        System.out.flush();
    }
}
