/*
 * Stand-in for the licence server, which can't be had here. It refuses every activation request
 * with 403 and a JSON message naming the package it refused; it makes no key.
 * Start: java stubs/LicenceServer.java <port>
 */
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LicenceServer {
    private static final Pattern PACKAGE = Pattern.compile("\"packageName\"\\s*:\\s*\"([^\"]*)\"");

    /** Starts the stand-in on a loopback port (0: any free one). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            Matcher m = PACKAGE.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = m.find() ? m.group(1) : "unknown";
            byte[] body = ("{\"message\":\"Activation refused for package " + name + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(403, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("Licence stand-in refusing activations on http://localhost:" + server.getAddress().getPort() + "/activate");
    }
}
