// Stand-in for the app's vendor server, which can't be had here: log in and out, the logged-in
// user's cloud scripts (list, upload, download, delete) and the remote config with update info.
// Accounts come from accounts.txt, the config from config.json, scripts are kept in scripts.txt,
// all in the data folder. Start: java stubs/server/BackendServer.java [port] [data folder]
// The app reaches it through the JVM's proxy settings (http.proxyHost=127.0.0.1, http.proxyPort=port).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    /** The code the app's handleFailure acts on: not logged in. */
    static final int NOT_LOGGED_IN = 401;

    private final Path dir;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** account -> script id -> fields (id, name, description, public, updatetime, code). */
    private final Map<String, Map<String, Map<String, String>>> scripts = new HashMap<>();
    /** Every request's path, for tests. */
    public final List<String> requests = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path dir = args.length > 1 ? Paths.get(args[1]) : Paths.get("stubs/server");
        start(port, dir);
        System.out.println("backend stand-in on port " + port + ", data in " + dir.toAbsolutePath());
    }

    public static BackendServer start(int port, Path dir) throws IOException {
        BackendServer backend = new BackendServer(dir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.start();
        return backend;
    }

    BackendServer(Path dir) throws IOException {
        this.dir = dir;
        int n = 0;
        for (String line : Files.readAllLines(dir.resolve("accounts.txt"))) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2 && !line.startsWith("#")) {
                passwords.put(f[0], f[1]);
                ids.put(f[0], String.valueOf(++n));
            }
        }
        Path file = dir.resolve("scripts.txt");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                String[] f = line.split("\t", -1);
                Map<String, String> s = new LinkedHashMap<>();
                String[] keys = {"id", "name", "description", "public", "updatetime", "code"};
                for (int i = 0; i < keys.length; i++) {
                    s.put(keys[i], URLDecoder.decode(f[i + 1], StandardCharsets.UTF_8));
                }
                scripts.computeIfAbsent(URLDecoder.decode(f[0], StandardCharsets.UTF_8), k -> new LinkedHashMap<>()).put(s.get("id"), s);
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> p = form(query == null ? body : query + "&" + body);
        String answer;
        synchronized (this) {
            requests.add(path);
            answer = answer(path, p);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
        ex.sendResponseHeaders(answer.startsWith("{") ? 200 : 404, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> p) throws IOException {
        if (path.endsWith("/api/common/config")) {
            return Files.readString(dir.resolve("config.json"));
        }
        if (path.endsWith("/api/user/login")) {
            String account = p.getOrDefault("account", "");
            if (!p.getOrDefault("password", "").equals(passwords.get(account))) {
                return json("code", 400, "message", "Wrong account or password");
            }
            String token = UUID.randomUUID().toString();
            sessions.put(token, account);
            return "{\"code\":200,\"message\":\"Logged in\",\"user\":" + json("id", ids.get(account), "account", account, "token", token) + "}";
        }
        String account = sessions.get(p.getOrDefault("token", ""));
        if (path.endsWith("/api/user/logout")) {
            if (account == null) {
                return json("ret", NOT_LOGGED_IN, "msg", "Not logged in");
            }
            sessions.remove(p.get("token"));
            return json("ret", 200, "msg", "Logged out");
        }
        if (!path.contains("/api/script/")) {
            return "not found";
        }
        if (account == null) {
            return json("code", NOT_LOGGED_IN, "message", "Not logged in");
        }
        Map<String, Map<String, String>> mine = scripts.computeIfAbsent(account, k -> new LinkedHashMap<>());
        Map<String, String> script = mine.get(p.getOrDefault("id", ""));
        if (path.endsWith("/list")) {
            StringBuilder list = new StringBuilder();
            for (Map<String, String> s : mine.values()) {
                list.append(list.length() == 0 ? "" : ",").append(json("id", s.get("id"), "name", s.get("name"),
                        "description", s.get("description"), "updatetime", s.get("updatetime")));
            }
            return "{\"code\":200,\"message\":\"OK\",\"scripts\":[" + list + "]}";
        }
        if (path.endsWith("/upload")) {
            Map<String, String> s = new LinkedHashMap<>();
            for (String key : new String[]{"id", "name", "description", "public"}) {
                s.put(key, p.getOrDefault(key, ""));
            }
            s.put("updatetime", String.valueOf(System.currentTimeMillis()));
            s.put("code", p.getOrDefault("content", ""));
            if (s.get("id").isEmpty() || s.get("code").isEmpty()) {
                return json("code", 400, "message", "Missing id or content");
            }
            mine.put(s.get("id"), s);
            save();
            return json("code", 200, "message", "Uploaded");
        }
        if (script == null) {
            return json("code", 404, "message", "No such script");
        }
        if (path.endsWith("/download")) {
            return "{\"code\":200,\"message\":\"Downloaded\",\"script\":" + json("id", script.get("id"), "name", script.get("name"),
                    "description", script.get("description"), "updatetime", script.get("updatetime"), "code", script.get("code")) + "}";
        }
        if (path.endsWith("/delete")) {
            mine.remove(script.get("id"));
            save();
            return json("code", 200, "message", "Deleted");
        }
        return "not found";
    }

    private void save() throws IOException {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, Map<String, String>>> user : scripts.entrySet()) {
            for (Map<String, String> s : user.getValue().values()) {
                out.append(URLEncoder.encode(user.getKey(), StandardCharsets.UTF_8));
                for (String v : s.values()) {
                    out.append('\t').append(URLEncoder.encode(v, StandardCharsets.UTF_8));
                }
                out.append('\n');
            }
        }
        Files.writeString(dir.resolve("scripts.txt"), out);
    }

    private static Map<String, String> form(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    /** A JSON object of key, value pairs (numbers stay numbers). */
    private static String json(Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i == 0 ? "" : ",").append('"').append(kv[i]).append("\":");
            Object v = kv[i + 1];
            if (v instanceof Number) {
                sb.append(v);
            } else {
                sb.append('"');
                for (char c : String.valueOf(v == null ? "" : v).toCharArray()) {
                    if (c == '"' || c == '\\') {
                        sb.append('\\').append(c);
                    } else if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('"');
            }
        }
        return sb.append('}').toString();
    }
}
