/*
 * Spring Boot tests that call DiscordBotService's slash-command listener directly with
 * Mockito-mocked events. For each call they read back the one reply text, whether the reply was
 * made ephemeral, and whether a file was attached. The main test seeds a product, a customer, four
 * sales and a loan. It then compares each command's reply with figures built from service totals
 * taken before the seeding. /clear reaches Discord through a DiscordService aimed at a local
 * HttpServer, which records every request. The other tests cover the owner gate: the owner id is
 * set either by reflection or by startBot from the user list, and every other caller is refused.
 */
package com.ixrelio.integration;

import com.ixrelio.EbosApplication;
import com.ixrelio.cashbank.CashBankService;
import com.ixrelio.cashbank.CashBankTransaction.AccountType;
import com.ixrelio.customer.Customer;
import com.ixrelio.customer.CustomerService;
import com.ixrelio.loan.Loan;
import com.ixrelio.loan.LoanService;
import com.ixrelio.messaging.MessagingSettings;
import com.ixrelio.messaging.MessagingSettingsService;
import com.ixrelio.product.Product;
import com.ixrelio.product.ProductService;
import com.ixrelio.sales.ReceiptService;
import com.ixrelio.sales.Sale;
import com.ixrelio.sales.SalesService;
import com.ixrelio.security.UserService;

import com.sun.net.httpserver.HttpServer;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.requests.restaction.interactions.ReplyCallbackAction;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.RETURNS_SELF;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.when;

/**
 * Discord's gateway can't be reached, so the bot is built from the program's own services and each slash
 * command is handed to its public listener method as a Mockito stand-in for the event.
 */
@SpringBootTest(classes = EbosApplication.class)
@ActiveProfiles("ebos-standalone")
class DiscordBotServiceTest {

    /**
     * The Discord user id given as the bot's owner. The short run overload always calls as this
     * user.
     */
    private static final String OWNER = "424242424242424242";

    @Autowired MessagingSettingsService messagingSettingsService;
    @Autowired UserService userService;
    @Autowired SalesService salesService;
    @Autowired CashBankService cashBankService;
    @Autowired ProductService productService;
    @Autowired CustomerService customerService;
    @Autowired LoanService loanService;
    @Autowired DiscordService discordService;
    @Autowired ReceiptService receiptService;

    /**
     * What one command produced: the reply text, whether setEphemeral(true) was called on the
     * reply action, and whether addFiles was called.
     */
    record Reply(String text, boolean ephemeral, boolean withFile) {}

    /**
     * Builds the bot from the real Spring services, except the settings service and
     * DiscordService, which each test supplies.
     */
    private DiscordBotService bot(MessagingSettingsService settings, DiscordService discord) {
        return new DiscordBotService(settings, userService, salesService, cashBankService, productService,
                customerService, loanService, discord, receiptService);
    }

    /** The bot as it stands once startBot has found the owner and connected. */
    private DiscordBotService connectedBot(DiscordService discord) {
        // Writing the private ownerDiscordId field skips startBot and its gateway connection, yet
        // leaves the owner check in force.
        DiscordBotService bot = bot(messagingSettingsService, discord);
        ReflectionTestUtils.setField(bot, "ownerDiscordId", OWNER);
        return bot;
    }

    /**
     * Sends one command as the given user. Each option value is exposed through getAsString,
     * getAsInt or getAsUser, depending on its Java type. Options that are not in the map come back
     * as null, which is Mockito's default for unstubbed object returns.
     */
    private static Reply run(DiscordBotService bot, String user, String name, Map<String, Object> options) {
        SlashCommandInteractionEvent event = mock(SlashCommandInteractionEvent.class);
        User caller = mock(User.class);
        when(caller.getId()).thenReturn(user);
        when(event.getUser()).thenReturn(caller);
        when(event.getName()).thenReturn(name);
        options.forEach((key, value) -> {
            OptionMapping option = mock(OptionMapping.class);
            if (value instanceof String text) when(option.getAsString()).thenReturn(text);
            if (value instanceof Integer i) when(option.getAsInt()).thenReturn(i);
            if (value instanceof User u) when(option.getAsUser()).thenReturn(u);
            when(event.getOption(key)).thenReturn(option);
        });
        // RETURNS_SELF makes chained builder calls on the reply action return the same mock, so
        // calls such as setEphemeral or addFiles are all recorded on this one object.
        ReplyCallbackAction action = mock(ReplyCallbackAction.class, RETURNS_SELF);
        when(event.reply(anyString())).thenReturn(action);
        bot.onSlashCommandInteraction(event);
        // Collects the text of every reply call the bot made on the event and fails unless there
        // is exactly one.
        List<String> texts = mockingDetails(event).getInvocations().stream()
                .filter(i -> i.getMethod().getName().equals("reply"))
                .map(i -> (String) i.getArgument(0)).toList();
        assertThat(texts).as("one reply to /" + name).hasSize(1);
        // Counts as ephemeral only if setEphemeral was called with true; a call with false does
        // not count.
        boolean ephemeral = mockingDetails(action).getInvocations().stream()
                .anyMatch(i -> i.getMethod().getName().equals("setEphemeral") && Boolean.TRUE.equals(i.getArgument(0)));
        boolean withFile = mockingDetails(action).getInvocations().stream()
                .anyMatch(i -> i.getMethod().getName().equals("addFiles"));
        return new Reply(texts.get(0), ephemeral, withFile);
    }

    private static Reply run(DiscordBotService bot, String name) {
        return run(bot, OWNER, name, Map.of());
    }

    /**
     * Formats whole shillings with digit grouping, dropping any fraction through longValue; for
     * example, 500000 becomes "UGX 500,000".
     */
    private static String ugx(BigDecimal v) {
        return String.format("UGX %,d", v.longValue());
    }

    @Test
    void eachOfTheSixteenCommandsRepliesFromTheBusinessData() throws Exception {
        // A shared unique suffix for the product, customer and loan names, so queries and contains
        // checks can only match this run's rows.
        long n = System.nanoTime();
        // Baselines taken before seeding, because the shared database may already hold sales,
        // balances and stock from today. The expected values below are these baselines plus the
        // seeded amounts.
        BigDecimal sales0 = salesService.todaysSalesTotal();
        BigDecimal cash0 = cashBankService.cashBalance();
        BigDecimal bank0 = cashBankService.bankBalance();
        BigDecimal mobile0 = cashBankService.mobileMoneyBalance();
        BigDecimal stock0 = productService.totalInventoryValue();
        BigDecimal profit0 = salesService.todaysProfit();

        // A price that grows through the day, so today's top sale is this run's.
        BigDecimal price = BigDecimal.valueOf(10_000_000 + java.time.LocalTime.now().toSecondOfDay());
        // Bought at 6,000,000 and sold at price, which is always above 10,000,000, so every kettle
        // sold adds profit. Ten are on hand.
        Product kettle = new Product();
        kettle.setName("Bot kettle " + n);
        kettle.setCode("BK" + n);
        kettle.setUnitOfMeasure("pcs");
        kettle.setBuyingPrice(new BigDecimal("6000000"));
        kettle.setSellingPrice(price);
        kettle.setMinSellingPrice(new BigDecimal("9000000"));
        kettle.setQuantityOnHand(new BigDecimal("10"));
        kettle = productService.save(kettle);

        Customer customer = new Customer();
        customer.setName("Bot customer " + n);
        customer = customerService.save(customer);

        // Three kettles on credit (one paid in cash), then one each paid into cash, bank and mobile money.
        Sale credit = salesService.createSale(customer.getId(), Sale.SaleType.CREDIT,
                List.of(new SalesService.SaleLineRequest(kettle.getId(), 3, null)), List.of(),
                price, AccountType.CASH, "bot test", false, null, null);
        // One single-kettle cash sale per channel: paid[0] into CASH, paid[1] into BANK and
        // paid[2] into MOBILE_MONEY.
        Sale[] paid = new Sale[3];
        AccountType[] channels = {AccountType.CASH, AccountType.BANK, AccountType.MOBILE_MONEY};
        for (int i = 0; i < 3; i++) {
            Thread.sleep(5); // sale numbers come from the clock
            paid[i] = salesService.createSale(null, Sale.SaleType.CASH,
                    List.of(new SalesService.SaleLineRequest(kettle.getId(), 1, null)), List.of(),
                    price, channels[i], "bot test", false, null, null);
        }

        // The loan is disbursed into BANK, which is why the expected bank balance includes its
        // 5,000,000 principal.
        Loan loan = new Loan();
        loan.setBankName("Bot Bank " + n);
        loan.setLoanNumber("BL-" + n);
        loan.setPrincipalAmount(new BigDecimal("5000000"));
        loan.setInstallmentAmount(new BigDecimal("500000"));
        loan.setPaymentFrequency(Loan.PaymentFrequency.MONTHLY);
        loan.setStartDate(LocalDate.now());
        loan.setDisbursementAccount(AccountType.BANK);
        loanService.create(loan);

        // /clear goes through DiscordService to Discord's HTTP API, here a small server on 127.0.0.1: the DM
        // holds one message of the bot's and one of the staff member's.
        List<String> calls = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Port 0 lets the operating system pick a free loopback port; the chosen port is read back
        // when the DiscordService is built.
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", ex -> {
            String call = ex.getRequestMethod() + " " + ex.getRequestURI();
            calls.add(call);
            // Canned answers: the DM channel is 55, the bot's own user id is 99, and the channel
            // holds message 1 by user 99 and message 2 by user 7. Any other request, such as a
            // DELETE, gets an empty 204.
            String body = switch (call) {
                case "POST /users/@me/channels" -> "{\"id\":\"55\"}";
                case "GET /users/@me" -> "{\"id\":\"99\"}";
                case "GET /channels/55/messages?limit=100" ->
                        "[{\"id\":\"1\",\"author\":{\"id\":\"99\"}},{\"id\":\"2\",\"author\":{\"id\":\"7\"}}]";
                default -> "";
            };
            // A length of -1 tells HttpExchange that no body follows. For bodies, the string
            // length equals the byte count here because the canned JSON is plain ASCII.
            ex.sendResponseHeaders(body.isEmpty() ? 204 : 200, body.isEmpty() ? -1 : body.length());
            if (!body.isEmpty()) ex.getResponseBody().write(body.getBytes());
            ex.close();
        });
        api.start();
        MessagingSettings withToken = new MessagingSettings();
        withToken.setDiscordBotToken("bot-token");
        // Mocked settings that return a bot token, so DiscordService makes its HTTP calls instead
        // of stopping for lack of one.
        MessagingSettingsService settings = mock(MessagingSettingsService.class);
        when(settings.getSettings()).thenReturn(withToken);
        DiscordBotService bot = connectedBot(new DiscordService(settings, "http://127.0.0.1:" + api.getAddress().getPort()));
        // Six kettles were sold today in total: three on credit and three for cash.
        String sales = ugx(sales0.add(price.multiply(BigDecimal.valueOf(6))));
        // Cash gains two prices: the credit sale's up-front payment was made into CASH, and
        // paid[0] was also paid into CASH.
        String cash = ugx(cash0.add(price.multiply(BigDecimal.valueOf(2))));
        // Bank gains paid[1] plus the loan's 5,000,000 disbursement.
        String bank = ugx(bank0.add(price).add(new BigDecimal("5000000")));
        String mobile = ugx(mobile0.add(price));
        // Profit is read after seeding and is only checked to have grown, because its exact rise
        // depends on how the service measures profit.
        String profit = ugx(salesService.todaysProfit());
        assertThat(salesService.todaysProfit()).isGreaterThan(profit0);

        assertThat(run(bot, "dashboard").text()).contains("Sales: " + sales, "Profit: " + profit, "Cash: " + cash,
                "Bank: " + bank, "Mobile Money: " + mobile);
        assertThat(run(bot, "sales").text()).isEqualTo("Today's total sales: " + sales);
        assertThat(run(bot, "profit").text()).isEqualTo("Today's total profit: " + profit);
        assertThat(run(bot, "cash").text()).isEqualTo("Current cash balance: " + cash);
        assertThat(run(bot, "bank").text()).isEqualTo("Current bank balance: " + bank);
        assertThat(run(bot, "mobile").text()).isEqualTo("Current mobile money balance: " + mobile);
        // 4 of the 10 kettles are left, at 6m each.
        assertThat(run(bot, "stock").text())
                .isEqualTo("Total stock value: " + ugx(stock0.add(new BigDecimal("24000000"))));
        // The customer owes two prices: three kettles on credit minus the one price paid at the
        // sale.
        assertThat(run(bot, "customers").text()).contains("• " + customer.getName() + ": " + ugx(price.multiply(BigDecimal.valueOf(2))));
        // The query has spaces on both ends, so an exact match shows the search trims it. Stock
        // reads 4 after the six kettles were sold.
        assertThat(run(bot, OWNER, "products", Map.of("query", "  Bot kettle " + n + " ")).text())
                .isEqualTo("• **Bot kettle " + n + "** (SKU: BK" + n + ") – " + ugx(price) + " (Stock: 4)");
        assertThat(run(bot, "loans").text()).contains("• **Bot Bank " + n + "** (BL-" + n + ")",
                "Installment: UGX 500,000");

        User staff = mock(User.class);
        when(staff.getId()).thenReturn("777000777000777000");
        // The limit asked for is 250, yet the reply and the fetch both stop at 100. Only message 1
        // is deleted because its author, 99, is the bot's own id; message 2, written by user 7, is
        // kept.
        Reply clear = run(bot, OWNER, "clear", Map.of("user", staff, "limit", 250));
        // The server is stopped before the checks, because the reply and the request log are
        // already recorded by then.
        api.stop(0);
        assertThat(clear.text()).isEqualTo("✅ Cleared up to 100 bot messages in DM with <@777000777000777000>.");
        assertThat(calls).contains("GET /channels/55/messages?limit=100", "DELETE /channels/55/messages/1")
                .doesNotContain("DELETE /channels/55/messages/2");

        assertThat(run(bot, "help").text()).contains("/dashboard", "/sales", "/profit", "/cash", "/bank", "/mobile",
                "/stock", "/customers", "/products", "/loans", "/clear", "/help", "/lastsale", "/lastsales",
                "/topsales", "/receipt");
        // paid[2] is the most recent sale, and it has no customer, so it is shown as Walk-in.
        assertThat(run(bot, "lastsale").text())
                .startsWith("**Most recent sale:**\n`" + paid[2].getSaleNumber() + "` – Walk-in – " + ugx(price) + " (");
        // With count 2, the newest sale comes first and the one before it follows.
        Reply last = run(bot, OWNER, "lastsales", Map.of("count", 2));
        assertThat(last.text()).startsWith("**Last 2 sales today**\n`" + paid[2].getSaleNumber() + "`")
                .contains("`" + paid[1].getSaleNumber() + "`");
        // The credit sale's total of three prices is larger than any single-kettle sale, so it
        // heads the top-sales list.
        assertThat(run(bot, OWNER, "topsales", Map.of("count", 1)).text())
                .startsWith("**Top 1 sales today (by total)**\n`" + credit.getSaleNumber() + "` – "
                        + customer.getName() + " – " + ugx(price.multiply(BigDecimal.valueOf(3))));

        // A known sale number gets a short text reply with the receipt attached as a file.
        Reply receipt = run(bot, OWNER, "receipt", Map.of("sale_number", credit.getSaleNumber()));
        assertThat(receipt.text()).isEqualTo("Receipt for **" + credit.getSaleNumber() + "**");
        assertThat(receipt.withFile()).isTrue();
        // An unknown sale number is answered with an ephemeral not-found message, so only the
        // caller sees it.
        Reply unknown = run(bot, OWNER, "receipt", Map.of("sale_number", "S-0"));
        assertThat(unknown.text()).isEqualTo("Sale not found: S-0");
        assertThat(unknown.ephemeral()).isTrue();
    }

    @Test
    void theBotAnswersOnlyItsOwnerAndStaysOffQuietlyUnlessTheSettingsTurnItOn() {
        // Owner set: anyone else is refused, out of sight of others.
        Reply stranger = run(connectedBot(discordService), "1", "sales", Map.of());
        assertThat(stranger.text()).isEqualTo("You are not authorized to use this bot.");
        assertThat(stranger.ephemeral()).isTrue();

        // Settings switch off, or on without a token: startBot returns quietly and no one is answered.
        MessagingSettings off = new MessagingSettings();
        // The off settings carry a token but are disabled. The noToken settings are enabled but
        // have a token made only of a space, so both fail startBot's checks.
        off.setDiscordBotEnabled(false);
        off.setDiscordBotToken("a-token");
        MessagingSettings noToken = new MessagingSettings();
        noToken.setDiscordBotEnabled(true);
        noToken.setDiscordBotToken(" ");
        for (MessagingSettings settings : List.of(off, noToken)) {
            MessagingSettingsService service = mock(MessagingSettingsService.class);
            when(service.getSettings()).thenReturn(settings);
            DiscordBotService bot = bot(service, discordService);
            bot.startBot();
            // Because startBot returned before looking up an owner, even OWNER is refused.
            assertThat(run(bot, OWNER, "sales", Map.of()).text()).isEqualTo("You are not authorized to use this bot.");
            bot.stopBot();
        }
    }

    @Test
    void onlyAnOwnerAccountBecomesTheBotsOwnerEvenWhenStaffAreListedFirst() {
        // Enabled settings with a token, so startBot goes on to look up the owner among the users.
        MessagingSettings on = new MessagingSettings();
        on.setDiscordBotEnabled(true);
        on.setDiscordBotToken("a-token");
        MessagingSettingsService settings = mock(MessagingSettingsService.class);
        when(settings.getSettings()).thenReturn(on);
        // The cashier has a Discord id and is listed first. Only the second user has the OWNER
        // role, so picking the first linked id would make "111" the owner.
        com.ixrelio.security.User cashier = new com.ixrelio.security.User("till", "x", "Till", com.ixrelio.security.User.Role.CASHIER);
        cashier.setDiscordUserId("111");
        com.ixrelio.security.User owner = new com.ixrelio.security.User("boss", "x", "Boss", com.ixrelio.security.User.Role.OWNER);
        owner.setDiscordUserId(OWNER);
        UserService users = mock(UserService.class);
        when(users.findAll()).thenReturn(List.of(cashier, owner));
        DiscordBotService bot = new DiscordBotService(settings, users, salesService, cashBankService, productService,
                customerService, loanService, discordService, receiptService);

        bot.startBot(); // Discord's gateway can't be reached, so only the owner lookup takes effect

        // "111" is refused and OWNER is answered, which shows the owner was chosen by role and not
        // by position in the list.
        assertThat(run(bot, "111", "sales", Map.of()).text()).isEqualTo("You are not authorized to use this bot.");
        assertThat(run(bot, OWNER, "sales", Map.of()).text()).isNotEqualTo("You are not authorized to use this bot.");
        bot.stopBot();
    }
}
