/*
 * Starts a Server-profile Spring context on a PostgreSQL database named for this run, serves it
 * over HTTPS with a generated keystore, and drives it from this same JVM as its Client through
 * ClientBeans and a RemoteConnection pinned to that keystore's fingerprint. startServer builds the
 * database, TLS material, context and three users before any test, then points the static
 * RemoteConnection at the server. The tests that sign in through that shared connection leave it
 * signed out again, because the connection and ClientSession are static state every test sees. The
 * call helper sends raw HTTPS requests so status codes can be checked directly, and reflection
 * reads private fields such as the connection's token and the server's token map. stopServer signs
 * out, closes the context, puts back the SpringContextHolder context and drops the database.
 */
package com.ixrelio.remote;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.core.ImageStorageService;
import com.ixrelio.core.SpringContextHolder;
import com.ixrelio.integration.DiscordService;
import com.ixrelio.license.LicenseService;
import com.ixrelio.messaging.BusinessSnapshotProvider;
import com.ixrelio.mode.PostgresChecker;
import com.ixrelio.mode.ServerSettings;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductRepository;
import com.ixrelio.product.ProductService;
import com.ixrelio.remote.client.ClientBeans;
import com.ixrelio.remote.client.ClientLicense;
import com.ixrelio.remote.client.ImageCache;
import com.ixrelio.remote.client.ClientSession;
import com.ixrelio.remote.client.ClientSettings;
import com.ixrelio.remote.client.RemoteConnection;
import com.ixrelio.remote.client.RemoteException;
import com.ixrelio.remote.server.TokenService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SaleRepository;
import com.ixrelio.sales.SalesService;
import com.ixrelio.security.SessionContext;
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;
import com.ixrelio.tls.PinnedTls;
import com.ixrelio.tls.TlsMaterial;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

/**
 * A real Server context on a PostgreSQL database of its own, served over HTTPS on a free port, and
 * this JVM as its Client through ClientBeans and the pinned RemoteConnection.
 */
class ServerClientTest {

    /**
     * The cashier and clerk accounts share one password; only their usernames differ.
     */
    private static final String OWNER_PASSWORD = "owner-pass-123";
    private static final String CASHIER_PASSWORD = "cashier-pass-123";
    /**
     * Suffixing the hex of System.nanoTime gives each run its own database name, so a leftover
     * database from an earlier run is not reused; stopServer drops it by this name.
     */
    private static final String DB = "ebos_test_" + Long.toHexString(System.nanoTime());
    /**
     * Taken from the PGPASSWORD environment variable, or empty when that is not set; it is used
     * both for the server's settings and for the drop connection in stopServer.
     */
    private static final String DB_PASSWORD = System.getenv().getOrDefault("PGPASSWORD", "");
    /**
     * RPC request body naming the bean, method, parameter types and arguments; sent raw to
     * /api/rpc to see how the server answers with and without a live token.
     */
    private static final String FIND_ALL =
            "{\"bean\":\"com.ixrelio.product.ProductService\",\"method\":\"findAll\",\"paramTypes\":[],\"args\":[]}";

    /**
     * Static, so every test in the class shares one folder; it holds the TLS material and the
     * picture uploaded in the first test.
     */
    @TempDir static Path dir;
    private static ConfigurableApplicationContext server;
    private static TlsMaterial.Loaded tls;
    private static int port;
    /**
     * Kept as Object because it is read and written through reflection on SpringContextHolder's
     * private field.
     */
    private static Object standaloneContext;

    @BeforeAll
    static void startServer() throws Exception {
        // The Server context registers itself with SpringContextHolder; the shared one goes back afterwards.
        standaloneContext = holderContext().get(null);
        ServerSettings settings = new ServerSettings("127.0.0.1", 5432, DB, "postgres", DB_PASSWORD, 8085);
        // The check must pass before anything else starts; its message becomes the failure text if
        // it does not.
        PostgresChecker.Result created = PostgresChecker.test(settings, true);
        assertThat(created.ok()).as(created.message()).isTrue();
        // The keystore, its password and its fingerprint from here feed both the server's SSL
        // properties and every client-side pin in the tests.
        tls = TlsMaterial.ensure(dir.resolve("tls"), s -> s, s -> s);
        Map<String, Object> properties = new HashMap<>(settings.asSpringProperties());
        // A port of 0 lets the embedded server take any free port; the real one is read back once
        // the context is running.
        properties.put("ebos.server.port", "0");
        properties.put("server.ssl.key-store", tls.keystore().toString());
        properties.put("server.ssl.key-store-password", tls.password());
        server = new SpringApplicationBuilder(EbosApplication.class).profiles("ebos-server")
                .properties(properties).run();
        // This bound port is what the client settings, the probe connections and the call helper
        // all target.
        port = ((WebServerApplicationContext) server).getWebServer().getPort();
        UserService users = server.getBean(UserService.class);
        users.createUser("owner", OWNER_PASSWORD, "Test Owner", User.Role.OWNER);
        users.createUser("cashier", CASHIER_PASSWORD, "Test Cashier", User.Role.CASHIER);
        // The clerk account is used only by the throttling test, which sends it repeated wrong
        // passwords.
        users.createUser("clerk", CASHIER_PASSWORD, "Test Clerk", User.Role.CASHIER);
        // Configures the static connection that ClientBeans proxies send through, pinned to the
        // fingerprint generated above.
        RemoteConnection.configure(new ClientSettings("127.0.0.1", port, tls.fingerprint()));
    }

    @AfterAll
    static void stopServer() throws Exception {
        // Signing out comes first, while the server is still up to receive it.
        ClientSession.signOut();
        if (server != null) {
            server.close();
        }
        // Restores the context read in startServer, since starting the Server context replaced it
        // in the holder.
        holderContext().set(null, standaloneContext);
        // PostgreSQL refuses to drop the database a session is connected to, so this connects to
        // the postgres maintenance database, after the server context and its connections are
        // closed.
        try (Connection c = DriverManager.getConnection(
                "jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", DB_PASSWORD);
             Statement st = c.createStatement()) {
            st.execute("DROP DATABASE IF EXISTS \"" + DB + "\"");
        }
    }

    @Test
    void aClientSignsInAndItsProductAndSaleAreOnTheServer() throws Exception {
        UserService remoteUsers = ClientBeans.get(UserService.class);
        // A wrong password yields an empty Optional rather than an exception.
        assertThat(remoteUsers.authenticate("owner", "not-the-password")).isEmpty();
        User owner = remoteUsers.authenticate("owner", OWNER_PASSWORD).orElseThrow();
        assertThat(owner.getRole()).isEqualTo(User.Role.OWNER);
        // The User that reaches the client carries no password hash.
        assertThat(owner.getPasswordHash()).isNull();

        Product product = new Product();
        product.setName("Client soap " + System.nanoTime());
        product.setCode("CS" + System.nanoTime());
        product.setUnitOfMeasure("pcs");
        product.setBuyingPrice(new BigDecimal("60"));
        product.setSellingPrice(new BigDecimal("100"));
        product.setMinSellingPrice(new BigDecimal("80"));
        product.setQuantityOnHand(new BigDecimal("10"));
        Product saved = ClientBeans.get(ProductService.class).save(product);
        // A cash sale of 3 units at the default selling price of 100 is a total of 300, paid in
        // full.
        Sale sale = ClientBeans.get(SalesService.class).createSale(null, Sale.SaleType.CASH,
                List.of(new SalesService.SaleLineRequest(saved.getId(), new BigDecimal("3"), null)),
                new BigDecimal("300"), CashBankTransaction.AccountType.CASH, "from a client");

        Product onServer = server.getBean(ProductRepository.class).findById(saved.getId()).orElseThrow();
        assertThat(onServer.getName()).isEqualTo(product.getName());
        // Stock on the server drops from 10 to 7 by the 3 units sold through the client.
        assertThat(onServer.getQuantityOnHand()).isEqualByComparingTo("7");
        assertThat(server.getBean(SaleRepository.class).findById(sale.getId()).orElseThrow().getTotal())
                .isEqualByComparingTo("300");
        // The license status the client reads remotely equals what LicenseService reports in this
        // JVM.
        assertThat(ClientLicense.status().status()).isEqualTo(LicenseService.checkStatus().status());
        // Pictures go up by value and come back through the Client's cache.
        Path picture = dir.resolve("soap.png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", picture.toFile());
        ImageStorageService images = ClientBeans.get(ImageStorageService.class);
        // The returned string is the key the image is stored under; it is used both to read the
        // image back and to locate the server's file.
        String stored = images.storeProductImage(picture.toFile());
        try (InputStream in = images.readImage(stored)) {
            // The bytes read back through the client must match the file the server's own
            // ImageStorageService holds for that key.
            assertThat(in.readAllBytes()).isEqualTo(
                    Files.readAllBytes(server.getBean(ImageStorageService.class).getImageFile(stored).toPath()));
        }
        assertThat(ImageCache.atDefaultLocation().has(stored)).isTrue();
        // The dashboard looks this service up by its interface.
        assertThat(ClientBeans.get(BusinessSnapshotProvider.class)).isNotNull();

        // The token is read before signing out, so the next call can show the server no longer
        // accepts it.
        String token = (String) field(RemoteConnection.class, "token").get(RemoteConnection.get());
        ClientSession.signOut();
        assertThat(call("POST", "/api/rpc", FIND_ALL, token)).isEqualTo(401);
        // After sign-out the client proxy refuses with a RemoteException carrying this message.
        assertThatThrownBy(() -> ClientBeans.get(ProductService.class).findAll())
                .isInstanceOf(RemoteException.class).hasMessage("Sign in first.");
    }

    @Test
    void aCashierIsRefusedWhatThePermissionTableKeepsFromCashiers() {
        ClientBeans.get(UserService.class).authenticate("cashier", CASHIER_PASSWORD).orElseThrow();
        try {
            ProductService products = ClientBeans.get(ProductService.class);
            // A cashier may list active products, but the inactive-inclusive listing is refused
            // with the permission message.
            assertThat(products.findAll()).isNotNull();
            assertThatThrownBy(products::findAllIncludingInactive)
                    .isInstanceOf(RemoteException.class).hasMessage("You do not have permission to do this.");
        } finally {
            // In finally, so a failed assertion still leaves the shared connection signed out for
            // the next test.
            ClientSession.signOut();
        }
    }

    @Test
    void aCashiersPickRequestReachesTheServersDiscordService() {
        ClientBeans.get(UserService.class).authenticate("cashier", CASHIER_PASSWORD).orElseThrow();
        try {
            // The Server has no bot token yet, so the answer comes from its own DiscordService.
            assertThatThrownBy(() -> ClientBeans.get(DiscordService.class).sendDirectMessage("123456", "Pick 3 soap"))
                    .isInstanceOf(IllegalStateException.class).hasMessageContaining("No Discord bot token is set");
        } finally {
            ClientSession.signOut();
        }
    }

    @Test
    void callsWithoutALiveTokenGet401AndRepeatedWrongPasswordsAreThrottled() throws Exception {
        // With no token both the RPC and license endpoints answer 401.
        assertThat(call("POST", "/api/rpc", FIND_ALL, null)).isEqualTo(401);
        assertThat(call("GET", "/api/license", null, null)).isEqualTo(401);

        // A separate connection, so its login and logout leave the shared static connection
        // untouched.
        RemoteConnection probe = new RemoteConnection("https://127.0.0.1:" + port, tls.fingerprint());
        probe.login("owner", OWNER_PASSWORD).orElseThrow();
        String token = (String) field(RemoteConnection.class, "token").get(probe);
        // The token is live (200), logout answers 204, and the same token is then refused with
        // 401.
        assertThat(call("POST", "/api/rpc", FIND_ALL, token)).isEqualTo(200);
        assertThat(call("POST", "/api/auth/logout", null, token)).isEqualTo(204);
        assertThat(call("POST", "/api/rpc", FIND_ALL, token)).isEqualTo(401);

        String wrong = "{\"username\":\"clerk\",\"password\":\"wrong-password\"}";
        // Five wrong passwords for clerk, each answered 401.
        for (int i = 0; i < 5; i++) {
            assertThat(call("POST", "/api/auth/login", wrong, null)).isEqualTo(401);
        }
        String right = "{\"username\":\"clerk\",\"password\":\"" + CASHIER_PASSWORD + "\"}";
        // The sixth attempt carries the right password but is still answered 429, so the throttle
        // refuses even correct credentials once it is in force.
        assertThat(call("POST", "/api/auth/login", right, null)).isEqualTo(429);
    }

    @Test
    void aClientPinnedToAnotherCertificateRefusesToConnect() throws Exception {
        // The fingerprint fetched live from the port must match the one generated for the
        // keystore.
        assertThat(PinnedTls.matches(PinnedTls.fetchFingerprint("127.0.0.1", port, 5000), tls.fingerprint())).isTrue();
        // Changes only the first two characters, so the result always differs from the real
        // fingerprint: a fingerprint starting "AB" becomes "BA…", and any other becomes "AB…".
        String other = tls.fingerprint().startsWith("AB") ? "BA" + tls.fingerprint().substring(2)
                : "AB" + tls.fingerprint().substring(2);
        // A connection pinned to the wrong fingerprint refuses during ping, before any request is
        // answered.
        assertThatThrownBy(() -> new RemoteConnection("https://127.0.0.1:" + port, other).ping())
                .isInstanceOf(RemoteException.class).hasMessageContaining("not the one this computer approved");
        // The correctly pinned connection pings and the server reports its mode as SERVER.
        assertThat(new RemoteConnection("https://127.0.0.1:" + port, tls.fingerprint()).ping().path("mode").asText())
                .isEqualTo("SERVER");
    }

    @Test
    void anEndedServerSessionSendsTheClientBackToTheLoginScreen() throws Exception {
        User owner = ClientBeans.get(UserService.class).authenticate("owner", OWNER_PASSWORD).orElseThrow();
        SessionContext session = ClientBeans.get(SessionContext.class);
        // Signs the owner into the client-side SessionContext as well, so the test can see it
        // cleared when the server session ends.
        session.login(owner);
        // As a Server restart does: every token is forgotten.
        ((Map<?, ?>) field(TokenService.class, "sessions").get(server.getBean(TokenService.class))).clear();

        // The JVM-wide default handler is saved and put back in finally, so whatever the expiry
        // hook sets up does not outlast this test.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        AtomicBoolean backToLogin = new AtomicBoolean();
        try {
            ClientSession.returnToLoginOnExpiry(() -> backToLogin.set(true));
            // The call runs on its own thread, so the expired-session exception goes uncaught
            // there and not on the test thread; join ensures the hook has run before the
            // assertions.
            Thread screen = new Thread(() -> ClientBeans.get(ProductService.class).findAll());
            screen.start();
            screen.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        // The hook fired, the client session is logged out and the shared connection no longer
        // counts as signed in.
        assertThat(backToLogin).isTrue();
        assertThat(session.isLoggedIn()).isFalse();
        assertThat(RemoteConnection.get().isSignedIn()).isFalse();
    }

    /**
     * Sends one raw HTTPS request, optionally with a bearer token and a JSON body, and returns
     * only the status code.
     */
    private static int call(String method, String path, String body, String token) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://127.0.0.1:" + port + path).openConnection();
        c.setSSLSocketFactory(PinnedTls.socketFactoryFor(tls.fingerprint()));
        // Every host name is accepted; the server's identity rests on the fingerprint-pinned
        // socket factory instead.
        c.setHostnameVerifier((host, s) -> true);
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode returns error statuses such as 401 or 429 as plain numbers, so they can
        // be asserted on without handling an exception.
        int status = c.getResponseCode();
        c.disconnect();
        return status;
    }

    /**
     * The private static field through which SpringContextHolder keeps its current context.
     */
    private static Field holderContext() throws Exception {
        return field(SpringContextHolder.class, "context");
    }

    /**
     * Looks up a declared field and makes it accessible, so private fields can be read or written.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
