/*
 * Stand-in for a fiscal authority's e-invoicing endpoint (URA EFRIS), as far as EBOS talks to it:
 * Settings > Fiscal Integration's "Test Connection" (fiscal/EfrisUgandaProvider.testConnection) sends
 * one GET to the endpoint URL typed in the form and counts any HTTP answer as reachable. On 127.0.0.1
 * only. It answers a GET under /efris with a small JSON description of the request it received and
 * prints each request; nothing is submitted or signed anywhere.
 *
 *   java stubs/fiscal/FiscalStub.java PORT
 *   program: type http://127.0.0.1:PORT/efris (any path below it) as the endpoint URL in the form
 *
 * Route the program calls:
 *   GET /efris[/...]  -> 200 {"service":"EFRIS stand-in","method":"GET","path":...,"receivedAt":...}
 *   other methods on /efris -> 405; any other path -> 404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class FiscalStub {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "8096");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", FiscalStub::handle);
        server.start();
        System.out.println("Fiscal endpoint stand-in on http://127.0.0.1:" + port + "/efris");
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String now = Instant.now().toString();
        System.out.println(now + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
        if (!path.equals("/efris") && !path.startsWith("/efris/")) {
            reply(ex, 404, "{\"message\":\"No such route\"}");
        } else if (!"GET".equals(ex.getRequestMethod())) {
            reply(ex, 405, "{\"message\":\"GET only\"}");
        } else {
            reply(ex, 200, "{\"service\":\"EFRIS stand-in\",\"method\":\"GET\",\"path\":\"" + path.replace("\"", "")
                    + "\",\"receivedAt\":\"" + now + "\"}");
        }
    }

    private static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
