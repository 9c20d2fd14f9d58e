/*
 * Stand-in for the vendor relay that EBOS sends its product catalogue to (vendor/VendorRelayTransport):
 * the shop status route and the events route, on 127.0.0.1 only. It starts with the shop disabled and
 * resync token 0, keeps every event it accepts (in arrival order, once per Idempotency-Key) so a run can
 * read them back, and can be told to refuse deliveries, to enable or disable the shop and to bump the
 * resync token.
 *
 *   java stubs/relay/RelayStub.java PORT
 *   program: EBOS_VENDOR_RELAY_URL=http://127.0.0.1:PORT/api/sync/vendor/events  (or -Debos.dashboard.url=http://127.0.0.1:PORT)
 *            and the Spring property ebos.vendor.relay.enabled=true
 *
 * Routes the program calls (both need X-Installation-Id, a UUID, and X-Sync-Secret, 64 hex characters; else 401):
 *   GET  /api/sync/vendor/status  -> 200 {"enabled":..,"resyncToken":..}
 *   POST /api/sync/vendor/events  (Idempotency-Key = the body's eventId) -> 202 kept, 200 already kept,
 *                                  503 while refusing, 400 for a body that is not a PRODUCT_SNAPSHOT of that id
 * Routes for the person or script running it:
 *   GET  /relay/events   the kept event bodies as a JSON array, oldest first
 *   GET  /relay/state    {"enabled","resyncToken","refusing","kept","refused","duplicates","statusPolls"}
 *   POST /relay/enable | /relay/disable | /relay/resync (token + 1) | /relay/refuse | /relay/accept
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RelayStub {
    private static final Pattern EVENT_ID = Pattern.compile("\"eventId\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern EVENT_TYPE = Pattern.compile("\"eventType\"\\s*:\\s*\"PRODUCT_SNAPSHOT\"");

    private static boolean enabled;
    private static long resyncToken;
    private static boolean refusing;
    private static int refused, duplicates, statusPolls;
    private static final List<String> kept = new ArrayList<>();
    private static final Set<String> keys = new HashSet<>();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/sync/vendor/status", ex -> handle(ex, RelayStub::status));
        server.createContext("/api/sync/vendor/events", ex -> handle(ex, RelayStub::events));
        server.createContext("/relay/", ex -> handle(ex, RelayStub::control));
        server.start();
        System.out.println("Vendor relay stand-in on http://127.0.0.1:" + port + "/api/sync/vendor/events (shop disabled, resync token 0)");
    }

    interface Route { void serve(HttpExchange ex, String body) throws IOException; }

    private static void handle(HttpExchange ex, Route route) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (RelayStub.class) {
                route.serve(ex, body);
            }
        }
    }

    private static boolean authorised(HttpExchange ex) throws IOException {
        String installation = ex.getRequestHeaders().getFirst("X-Installation-Id");
        String secret = ex.getRequestHeaders().getFirst("X-Sync-Secret");
        boolean ok = secret != null && secret.matches("[a-fA-F0-9]{64}") && installation != null;
        if (ok) {
            try { UUID.fromString(installation); } catch (IllegalArgumentException e) { ok = false; }
        }
        if (!ok) send(ex, 401, "{\"error\":\"installation id and sync secret required\"}");
        return ok;
    }

    private static void status(HttpExchange ex, String body) throws IOException {
        if (!"GET".equals(ex.getRequestMethod())) { send(ex, 405, ""); return; }
        if (!authorised(ex)) return;
        statusPolls++;
        send(ex, 200, "{\"enabled\":" + enabled + ",\"resyncToken\":" + resyncToken + "}");
    }

    private static void events(HttpExchange ex, String body) throws IOException {
        if (!"POST".equals(ex.getRequestMethod())) { send(ex, 405, ""); return; }
        if (!authorised(ex)) return;
        if (refusing) {
            refused++;
            System.out.println("refused event " + ex.getRequestHeaders().getFirst("Idempotency-Key"));
            send(ex, 503, "{\"error\":\"relay refusing deliveries\"}");
            return;
        }
        String key = ex.getRequestHeaders().getFirst("Idempotency-Key");
        Matcher id = EVENT_ID.matcher(body);
        if (key == null || !id.find() || !id.group(1).equals(key) || !EVENT_TYPE.matcher(body).find()) {
            send(ex, 400, "{\"error\":\"expected a PRODUCT_SNAPSHOT whose eventId is the Idempotency-Key\"}");
            return;
        }
        if (!keys.add(key)) {
            duplicates++;
            send(ex, 200, "{\"status\":\"duplicate\"}");
            return;
        }
        kept.add(body);
        System.out.println("kept event " + kept.size() + ": " + body);
        send(ex, 202, "{\"status\":\"accepted\"}");
    }

    private static void control(HttpExchange ex, String body) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = "POST".equals(ex.getRequestMethod());
        switch (path) {
            case "/relay/events" -> { send(ex, 200, "[" + String.join(",\n", kept) + "]"); return; }
            case "/relay/state" -> { send(ex, 200, state()); return; }
            case "/relay/enable" -> { if (post) enabled = true; }
            case "/relay/disable" -> { if (post) enabled = false; }
            case "/relay/resync" -> { if (post) resyncToken++; }
            case "/relay/refuse" -> { if (post) refusing = true; }
            case "/relay/accept" -> { if (post) refusing = false; }
            default -> { send(ex, 404, ""); return; }
        }
        if (!post) { send(ex, 405, ""); return; }
        System.out.println(path + " -> " + state());
        send(ex, 200, state());
    }

    private static String state() {
        return "{\"enabled\":" + enabled + ",\"resyncToken\":" + resyncToken + ",\"refusing\":" + refusing
                + ",\"kept\":" + kept.size() + ",\"refused\":" + refused + ",\"duplicates\":" + duplicates
                + ",\"statusPolls\":" + statusPolls + "}";
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
