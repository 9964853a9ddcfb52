package kd.bos.host.outside;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.DataStore;
import kd.bos.host.Host;

/**
 * Base of the replacements of outside HTTP servers: each listens on 127.0.0.1 at a free port (or the one
 * the system property bds.port.SETTING names), keeps the JSON requests it received, answers each from
 * its request (a subclass may serve other requests, such as form posts, pages and files, itself), and is
 * reached through the bds_config setting that names its URL (written into the store unless the seed set
 * one).
 */
public abstract class OutsideServer {
    private HttpServer server;
    private final List<JSONObject> received = Collections.synchronizedList(new ArrayList<>());

    /**
     * The bds_config key whose value is this server's URL.
     */
    protected abstract String settingKey();

    /**
     * The answer to a request on a path.
     */
    protected abstract JSONObject answer(String path, JSONObject request);

    public synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("bds.port." + settingKey(), 0)), 0);
            server.createContext("/", this::handle);
            server.start();
        }
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        String key = "bds_config_" + settingKey();
        boolean seeded = DataStore.rows("invsm_param_configuration").stream()
                .anyMatch(row -> key.equals(row.getString("config_key")));
        if (!seeded) {
            DynamicObject row = new DynamicObject("invsm_param_configuration");
            row.set("config_type", "bds_config");
            row.set("config_key", key);
            row.set("config_value", url);
            DataStore.save(row);
        }
        return url;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public List<JSONObject> getReceived() {
        return received;
    }

    /**
     * Answers a request that is not a JSON call (a form post, a page, a file); false leaves it to answer.
     */
    protected boolean serve(HttpExchange exchange, String path, byte[] body) throws IOException {
        return false;
    }

    protected static void send(HttpExchange exchange, int status, String contentType, byte[] out) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Sends a file of this machine, or 404 when there is none.
     */
    protected static void sendFile(HttpExchange exchange, java.nio.file.Path file) throws IOException {
        if (file == null || !java.nio.file.Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", java.nio.file.Files.readAllBytes(file));
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] bytes;
        try (InputStream in = exchange.getRequestBody()) {
            bytes = Host.readAll(in);
        }
        String path = exchange.getRequestURI().getPath();
        if (serve(exchange, path, bytes)) {
            return;
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        reply(exchange, path, text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text));
    }

    /**
     * Keeps the request as received and sends its answer.
     */
    protected void reply(HttpExchange exchange, String path, JSONObject request) throws IOException {
        JSONObject logged = new JSONObject();
        logged.put("path", path);
        logged.put("request", request);
        received.add(logged);
        send(exchange, 200, "application/json;charset=UTF-8", answer(path, request).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The name=value pairs of a query or a form post (a pair without a value is passed over).
     */
    protected static Map<String, String> params(String text) throws UnsupportedEncodingException {
        Map<String, String> out = new HashMap<>();
        for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return out;
    }
}
