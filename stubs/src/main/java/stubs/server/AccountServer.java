/*
 * Stand-in for the app's account server: a small HTTP server on this machine that keeps the
 * accounts in memory.
 *   POST /api/register  form: name, email, password, password_confirmation, client_id, gender,
 *                       height, weight
 *   POST /api/login     form: email, password, os, imei, client_id, fcm_token, debug
 *   GET  /remote-config the remote config values given at start, as a JSON object (read by the
 *                       Firebase Remote Config stand-in)
 * Run: java stubs.server.AccountServer [port] [key=value ...], e.g.
 *   8080 band_update_required=true band_latest_version_name=1.0.4 band_apk_path=http://...
 */
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {
    private final HttpServer server;
    private final Map<String, String> remoteConfig;
    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Gson gson = new Gson();

    private static class Account {
        String name;
        String email;
        String password;
        String gender;
        String height;
        String weight;
        String accessToken;
        String fcmToken;
    }

    /**
     * Starts the server on 127.0.0.1.
     *
     * @param port         port to listen on, 0 for any free port
     * @param remoteConfig values that GET /remote-config serves
     */
    public AccountServer(int port, Map<String, String> remoteConfig) throws IOException {
        this.remoteConfig = new LinkedHashMap<>(remoteConfig);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/register", exchange -> answer(exchange, register(form(exchange))));
        server.createContext("/api/login", exchange -> answer(exchange, login(form(exchange))));
        server.createContext("/remote-config", exchange -> answer(exchange, this.remoteConfig));
        server.start();
    }

    /** Base URL of this server, e.g. "http://127.0.0.1:8080". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Number of accounts registered so far. */
    public int accountCount() {
        return accounts.size();
    }

    /** The push token of the account's last login, or null. */
    public String fcmToken(String email) {
        Account account = accounts.get(email.toLowerCase());
        return account == null ? null : account.fcmToken;
    }

    public void stop() {
        server.stop(0);
    }

    private Map<String, Object> register(Map<String, String> form) {
        String email = form.get("email");
        String password = form.get("password");
        Map<String, Object> result = new LinkedHashMap<>();
        if (email == null || email.isEmpty() || password == null || password.isEmpty()) {
            return status(result, 0, "The email and password are required.");
        }
        if (!password.equals(form.get("password_confirmation"))) {
            return status(result, 0, "The password confirmation does not match.");
        }
        Account account = new Account();
        account.name = form.get("name");
        account.email = email;
        account.password = password;
        account.gender = form.get("gender");
        account.height = form.get("height");
        account.weight = form.get("weight");
        if (accounts.putIfAbsent(email.toLowerCase(), account) != null) {
            return status(result, 0, "The email has already been taken.");
        }
        return status(result, 1, null);
    }

    private Map<String, Object> login(Map<String, String> form) {
        String email = form.get("email");
        Account account = email == null ? null : accounts.get(email.toLowerCase());
        Map<String, Object> result = new LinkedHashMap<>();
        if (account == null || !account.password.equals(form.get("password"))) {
            // The app reads a status of 1 with a message as refused credentials.
            return status(result, 1, "Invalid email or password.");
        }
        account.accessToken = UUID.randomUUID().toString();
        account.fcmToken = form.get("fcm_token");
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("name", account.name);
        user.put("email", account.email);
        user.put("gender", account.gender);
        user.put("height", account.height);
        user.put("weight", account.weight);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("user", user);
        data.put("access_token", account.accessToken);
        result.put("status", 1);
        result.put("data", data);
        return result;
    }

    private static Map<String, Object> status(Map<String, Object> result, int status, String message) {
        result.put("status", status);
        if (message != null) {
            result.put("message", message);
        }
        return result;
    }

    /** Reads an url-encoded form body. */
    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private void answer(HttpExchange exchange, Object json) throws IOException {
        byte[] bytes = gson.toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Map<String, String> config = new LinkedHashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            config.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        AccountServer server = new AccountServer(port, config);
        System.out.println("Account server on " + server.url());
    }
}
