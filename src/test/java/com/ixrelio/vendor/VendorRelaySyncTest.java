package com.ixrelio.vendor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankTransaction;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;
import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The relay pipeline as VendorOutboxWorkerConfiguration joins it (status poll with catalogue backfill, then
 * delivery of the database outbox), against a relay on 127.0.0.1 that keeps what it accepts.
 */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class VendorRelaySyncTest {

    @Autowired ProductService productService;
    @Autowired SalesService salesService;
    @Autowired VendorTransactionalOutbox outbox;
    @Autowired VendorRelayState state;
    @Autowired VendorCatalogBackfill backfill;
    @Autowired PlatformTransactionManager transactions;

    private final ObjectMapper json = new ObjectMapper();
    private final List<JsonNode> kept = new CopyOnWriteArrayList<>();
    private volatile boolean enabled;
    private volatile long resyncToken;
    private volatile boolean refusing;
    private volatile int refused;
    private HttpServer relay;
    private VendorEnablementPoller poller;
    private VendorDatabaseOutboxDelivery delivery;

    @BeforeEach
    void startRelay() throws Exception {
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/api/sync/vendor/status", ex -> {
            byte[] body = ("{\"enabled\":" + enabled + ",\"resyncToken\":" + resyncToken + "}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        relay.createContext("/api/sync/vendor/events", ex -> {
            JsonNode event = json.readTree(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (refusing) {
                refused++;
            } else if (event.path("eventId").asText().equals(ex.getRequestHeaders().getFirst("Idempotency-Key"))) {
                kept.add(event);
            }
            ex.sendResponseHeaders(refusing ? 503 : 202, -1);
            ex.close();
        });
        relay.start();
        VendorRelayTransport transport = new VendorRelayTransport(HttpClient.newHttpClient(),
                URI.create("http://127.0.0.1:" + relay.getAddress().getPort() + "/api/sync/vendor/events"),
                UUID.randomUUID().toString(), "ab".repeat(32));
        poller = new VendorEnablementPoller(transport::fetchStatus, state, backfill::snapshotAll);
        delivery = new VendorDatabaseOutboxDelivery(outbox, transport);
        resyncToken = state.handledResync();
    }

    @AfterEach
    void stopRelay() {
        relay.stop(0);
        state.setEnabled(false);
    }

    /** One scheduled pass: poll the shop status, then deliver until the outbox is empty or an event is refused. */
    private int pass() {
        poller.run();
        int delivered = 0;
        for (int n; (n = delivery.deliverPending()) > 0; ) delivered += n;
        return delivered;
    }

    private Product newProduct(String name, String price) {
        Product p = new Product();
        p.setName(name);
        p.setCode("V" + System.nanoTime());
        p.setUnitOfMeasure("pcs");
        p.setBuyingPrice(new BigDecimal("50"));
        p.setSellingPrice(new BigDecimal(price));
        p.setMinSellingPrice(new BigDecimal("60"));
        p.setQuantityOnHand(new BigDecimal("10"));
        return productService.save(p);
    }

    private Product reprice(Product p, String price) {
        p.setSellingPrice(new BigDecimal(price));
        return productService.save(p);
    }

    private List<JsonNode> keptFor(Product... products) {
        List<Long> ids = java.util.Arrays.stream(products).map(Product::getId).toList();
        return kept.stream().filter(e -> ids.contains(e.path("localProductId").asLong())).toList();
    }

    private boolean pendingFor(Product p) {
        return outbox.pending(1000).stream().anyMatch(e -> e.payload().contains("\"localProductId\":" + p.getId() + ","));
    }

    @Test
    void aProductAddedChangedAndSoldReachesTheRelayInOrder() {
        enabled = true;
        pass();
        Product p = newProduct("Relay soap " + System.nanoTime(), "100");
        p = reprice(p, "120");
        salesService.createSale(null, Sale.SaleType.CASH, List.of(new SalesService.SaleLineRequest(p.getId(), 3, null)),
                List.of(), new BigDecimal("360"), CashBankTransaction.AccountType.CASH, "relay test", false, null, null);
        assertThat(pendingFor(p)).isTrue();

        pass();

        List<JsonNode> events = keptFor(p);
        assertThat(events).extracting(e -> e.path("sellingPrice").decimalValue().intValue()).containsExactly(100, 120, 120);
        assertThat(events).extracting(e -> e.path("quantityOnHand").decimalValue().intValue()).containsExactly(10, 10, 7);
        assertThat(events).allSatisfy(e -> assertThat(e.path("eventType").asText()).isEqualTo("PRODUCT_SNAPSHOT"));
        assertThat(events.get(0).path("sourceRevision").asLong()).isLessThan(events.get(1).path("sourceRevision").asLong());
        assertThat(events.get(1).path("sourceRevision").asLong()).isLessThan(events.get(2).path("sourceRevision").asLong());
        assertThat(pendingFor(p)).isFalse();
    }

    @Test
    void refusedEventsWaitInOrderAndTheShopSwitchAndResyncTokenDecideWhatIsSent() {
        enabled = true;
        pass();
        long n = System.nanoTime();

        // Recorded in the change's own transaction: a rolled-back save leaves no event behind.
        Product[] rolledBack = new Product[1];
        new TransactionTemplate(transactions).executeWithoutResult(status -> {
            rolledBack[0] = newProduct("Relay rollback " + n, "100");
            assertThat(pendingFor(rolledBack[0])).isTrue();
            status.setRollbackOnly();
        });
        assertThat(pendingFor(rolledBack[0])).isFalse();

        // A refused delivery stops the pass and keeps everything; the next pass sends it in order.
        refusing = true;
        Product a = newProduct("Relay A " + n, "100");
        Product b = newProduct("Relay B " + n, "100");
        a = reprice(a, "110");
        assertThat(pass()).isZero();
        assertThat(refused).isEqualTo(1);
        assertThat(pendingFor(a)).isTrue();
        assertThat(pendingFor(b)).isTrue();
        refusing = false;
        pass();
        assertThat(keptFor(a, b)).extracting(e -> e.path("name").asText() + "@" + e.path("sellingPrice").decimalValue().intValue())
                .containsExactly("Relay A " + n + "@100", "Relay B " + n + "@100", "Relay A " + n + "@110");

        // Disabled by the shop: nothing is recorded, and enabling again with the same token sends nothing.
        enabled = false;
        pass();
        a = reprice(a, "130");
        Product inactive = newProduct("Relay inactive " + n, "100");
        inactive.setActive(false);
        productService.save(inactive);
        assertThat(pendingFor(a)).isFalse();
        enabled = true;
        pass();
        assertThat(keptFor(a, b, inactive)).hasSize(3);

        // A higher resync token sends a fresh snapshot of every active product, once.
        resyncToken = state.handledResync() + 1;
        pass();
        pass();
        assertThat(keptFor(a, b).subList(3, 5)).extracting(e -> e.path("name").asText() + "@" + e.path("sellingPrice").decimalValue().intValue())
                .containsExactlyInAnyOrder("Relay A " + n + "@130", "Relay B " + n + "@100");
        assertThat(keptFor(a, b)).hasSize(5);
        assertThat(keptFor(inactive)).isEmpty();
        assertThat(state.handledResync()).isEqualTo(resyncToken);
    }
}
