/*
 * Stand-in for the vendor's release-manifest server that Settings > Software Updates asks
 * (update/UpdateChecker.fetchLatest), on 127.0.0.1 only. It serves the manifest of the release named
 * on its command line; the program compares that version with its own (-Debos.app.version) and says
 * whether a newer one is offered. The installer itself is not served: the manifest names it on the
 * vendor's download host, as the program requires, with the SHA-256 of the installer name as a
 * placeholder checksum. Each request is printed.
 *
 *   java stubs/update/UpdateStub.java PORT LATEST_VERSION [MINIMUM_VERSION] [RELEASE_NOTES]
 *   program: -Debos.update.url=http://127.0.0.1:PORT/latest.json -Debos.app.version=X.Y.Z
 *
 * Route the program calls:
 *   GET /latest.json -> 200 {product:"EBOS",name,latestVersion,minimumVersion,releaseDate,downloadUrl,
 *                            mandatory,releaseNotes,sha256}
 * Any other path -> 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.util.HexFormat;

public class UpdateStub {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java stubs/update/UpdateStub.java PORT LATEST_VERSION [MINIMUM_VERSION] [RELEASE_NOTES]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        String latest = args[1];
        String minimum = args.length > 2 ? args[2] : latest;
        String notes = args.length > 3 ? args[3] : "Release " + latest + ".";
        String installer = "EBOS-Setup-" + latest + ".exe";
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(installer.getBytes(StandardCharsets.UTF_8)));
        String manifest = "{\"product\":\"EBOS\",\"name\":\"EBOS " + latest + "\",\"latestVersion\":\"" + latest
                + "\",\"minimumVersion\":\"" + minimum + "\",\"releaseDate\":\"" + LocalDate.now()
                + "\",\"downloadUrl\":\"https://downloads.software-vendor.example/" + installer
                + "\",\"mandatory\":false,\"releaseNotes\":\"" + notes.replace("\\", "\\\\").replace("\"", "\\\"")
                + "\",\"sha256\":\"" + sha + "\"}";
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> handle(ex, manifest));
        server.start();
        System.out.println("Update manifest stand-in on http://127.0.0.1:" + port + "/latest.json offering " + latest);
    }

    private static void handle(HttpExchange ex, String manifest) throws IOException {
        System.out.println(Instant.now() + " " + ex.getRequestMethod() + " " + ex.getRequestURI());
        boolean found = "GET".equals(ex.getRequestMethod()) && "/latest.json".equals(ex.getRequestURI().getPath());
        byte[] bytes = (found ? manifest : "{\"message\":\"No such route\"}").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(found ? 200 : 404, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
