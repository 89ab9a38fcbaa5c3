package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for two services the app calls, on a loopback port:
 * the remote configuration server, which serves /config.json from stubs/server/config.json with
 * ${host} replaced by this server's own address, so that its checkIpUrl points here; and the
 * public check-IP service, which answers /ip with {"ip": "<the caller's address>"}.
 * Run from the project's root: java stubs/server/stubserver/StubServer.java [port]
 */
public final class StubServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = start(port, Paths.get("stubs/server/config.json"));
        System.out.println("Stub server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port, Path configuration) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/config.json", exchange -> reply(exchange,
                new String(Files.readAllBytes(configuration), StandardCharsets.UTF_8)
                        .replace("${host}", exchange.getRequestHeaders().getFirst("Host"))));
        server.createContext("/ip", exchange -> reply(exchange,
                "{\"ip\": \"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}"));
        server.start();
        return server;
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
