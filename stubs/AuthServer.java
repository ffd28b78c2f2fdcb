// Stand-in for the launcher's account server, which can't be had here. Not the real service:
// it keeps accounts in memory for as long as it runs and serves only the two calls that the
// launcher's submitAuth makes. Start: java stubs/AuthServer.java PORT (listens on 127.0.0.1).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthServer {

    private static final Map<String, String> accounts = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/register", ex -> {
            String[] acc = readAccount(ex);
            if (acc == null) reply(ex, 400, "Неверный запрос");
            else if (accounts.putIfAbsent(acc[0], acc[1]) != null) reply(ex, 409, "Никнейм уже занят");
            else reply(ex, 200, null);
        });
        server.createContext("/api/login", ex -> {
            String[] acc = readAccount(ex);
            if (acc == null) reply(ex, 400, "Неверный запрос");
            else if (!accounts.containsKey(acc[0])) reply(ex, 404, "Аккаунт не найден");
            else if (!acc[1].equals(accounts.get(acc[0]))) reply(ex, 401, "Неверный пароль");
            else reply(ex, 200, null);
        });
        server.start();
        System.out.println("AuthServer: http://127.0.0.1:" + args[0] + "/api");
    }

    // Name and password from the launcher's JSON body, or null when either is missing
    private static String[] readAccount(HttpExchange ex) throws IOException {
        String json = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String name = field(json, "username");
        String pass = field(json, "password");
        return name == null || pass == null ? null : new String[] { name, pass };
    }

    // A JSON string value, with the \" and \\ escapes that the launcher's jsonEscape writes undone
    private static String field(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static void reply(HttpExchange ex, int status, String error) throws IOException {
        String body = error == null ? "{\"success\":true}" : "{\"success\":false,\"error\":\"" + error + "\"}";
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
