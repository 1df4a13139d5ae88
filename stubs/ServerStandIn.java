// A plain stand-in of the game's server, not the server itself: it answers the three pages that
// AccountForm calls, on 127.0.0.1, and keeps the accounts in a file (a line each: number, password
// and data, separated by tabs). Run: java stubs/ServerStandIn.java PORT ACCOUNTS_FILE
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    private static Path accountsFile;
    // Keyed by number and password, tab-separated; the value is the uploaded data.
    private static final Map<String, String> accounts = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        accountsFile = Paths.get(args[1]);
        if (Files.exists(accountsFile)) {
            for (String line : Files.readAllLines(accountsFile, StandardCharsets.UTF_8)) {
                String[] fields = line.split("\t", 3);
                if (fields.length == 3) {
                    accounts.put(fields[0] + "\t" + fields[1], fields[2]);
                }
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ServerStandIn::handle);
        server.start();
        System.out.println("Stand-in of the game's server on 127.0.0.1:" + args[0] + ", accounts in " + accountsFile);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> params = parse(post
                ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery());
        String key = params.get("Id") + "\t" + params.get("Pass");
        String reply;
        int status = 200;
        if (path.endsWith("/mo_2_up_check.php")) {
            reply = accounts.containsKey(key) ? "b" : "a";
        } else if (path.endsWith("/mo_2_up.php") && post) {
            accounts.put(key, params.get("Datas"));
            save();
            reply = "a";
        } else if (path.endsWith("/mo_2_down.php")) {
            reply = accounts.containsKey(key) ? "a" + accounts.get(key) : "b";
        } else {
            status = 404;
            reply = "not found";
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " Id=" + params.get("Id") + " -> " + status + " " + reply);
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return params;
    }

    private static void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (Map.Entry<String, String> account : accounts.entrySet()) {
            lines.add(account.getKey() + "\t" + account.getValue());
        }
        Files.write(accountsFile, lines, StandardCharsets.UTF_8);
    }
}
