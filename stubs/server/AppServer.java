/*
 * Stand-in for the application server that the app logs into (the real one can't be had here).
 * It answers the app's HTTP requests on 127.0.0.1 from its data file, in the XML that the app reads:
 *   /login?user=&passwd=        the result code and, on success, one <app> per application of the user
 *   /app?user=&passwd=&id=      the result code and the session data of one application
 *   /icon?id=                   the GIF icon of an application
 * passwd is the MD5 hex digest of the password; a wrong one or an unknown user gives -1, and a user's
 * state (e.g. -8 bound to another device, -10 iKey user) is answered as it is.
 * Start: java stubs/server/AppServer.java PORT stubs/server/apps.properties
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

public class AppServer {
    private final Properties data = new Properties();
    private final Path dataDir;
    private final SecureRandom random = new SecureRandom();

    AppServer(Path dataFile) throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(dataFile.toFile()), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        dataDir = dataFile.toAbsolutePath().getParent();
    }

    public static void main(String[] args) throws Exception {
        AppServer server = new AppServer(Path.of(args[1]));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        http.createContext("/", server::handle);
        http.start();
        System.out.println("application server stand-in on http://127.0.0.1:" + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String id = query.getOrDefault("id", "");
        byte[] body;
        String type = "text/xml; charset=utf-8";
        switch (exchange.getRequestURI().getPath()) {
            case "/login":
                body = xml(login(query.get("user"), query.get("passwd")));
                break;
            case "/app":
                body = xml(app(query.get("user"), query.get("passwd"), id));
                break;
            case "/icon":
                String icon = data.getProperty("app." + id + ".icon");
                if (icon == null) {
                    send(exchange, 404, "text/plain", "no icon".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                body = Files.readAllBytes(dataDir.resolve(icon));
                type = "image/gif";
                break;
            default:
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
        }
        send(exchange, 200, type, body);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** 0 when the user exists and the digest is that of the stored password and the user's state is 0. */
    private int check(String user, String digest) {
        String password = user == null ? null : data.getProperty("user." + user + ".password");
        if (password == null || digest == null || !digest.equalsIgnoreCase(md5(password)))
            return -1;
        return Integer.parseInt(data.getProperty("user." + user + ".state", "0"));
    }

    private String[] appsOf(String user) {
        String apps = data.getProperty("user." + user + ".apps", "").trim();
        return apps.isEmpty() ? new String[0] : apps.split("\\s*,\\s*");
    }

    private String login(String user, String digest) {
        int result = check(user, digest);
        StringBuilder reply = field("result", String.valueOf(result));
        if (result == 0) {
            for (String id : appsOf(user)) {
                reply.append("<app>").append(field("id", id))
                        .append(field("name", data.getProperty("app." + id + ".name", id)))
                        .append(field("description", data.getProperty("app." + id + ".description", "")));
                if (data.getProperty("app." + id + ".icon") != null)
                    reply.append(field("icon", "/icon?id=" + id));
                reply.append("</app>");
            }
        }
        return reply.toString();
    }

    private String app(String user, String digest, String id) {
        int result = check(user, digest);
        if (result == 0 && !Arrays.asList(appsOf(user)).contains(id))
            result = -1;
        StringBuilder reply = field("result", String.valueOf(result));
        if (result == 0) {
            String key = "app." + id + ".";
            byte[] session = new byte[8];
            random.nextBytes(session);
            reply.append(field("App_id", id))
                    .append(field("App_name", data.getProperty(key + "name", id)))
                    .append(field("Server_address", data.getProperty(key + "rdp")))
                    .append(field("Login_user", data.getProperty(key + "login.user", "")))
                    .append(field("Login_password", data.getProperty(key + "login.password", "")))
                    .append(field("Login_domain", data.getProperty(key + "login.domain", "")))
                    .append(field("Password", HexFormat.of().formatHex(session)))
                    .append(field("SessionTTL", data.getProperty(key + "session.ttl", "0")))
                    .append(field("SessionType", data.getProperty(key + "session.type", "0")));
        }
        return reply.toString();
    }

    private static StringBuilder field(String name, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return new StringBuilder("<").append(name).append('>').append(text).append("</").append(name).append('>');
    }

    private static byte[] xml(String fields) {
        return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><reply>" + fields + "</reply>").getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
