/*
 * Runs a Discord slash-command bot that gives one owner read-only business figures from the sales,
 * cash, product, customer and loan services, plus receipt PDFs and DM clean-up. On startup the bot
 * checks its settings, picks the owner, connects to the gateway, waits until ready and registers
 * sixteen commands. Each incoming command first passes the owner check, then is routed by name to
 * one handler, which queries a service and sends one reply. Any startup failure leaves the bot
 * unconnected, and every later command is then refused.
 */
package com.ixrelio.integration;

import com.ixrelio.cashbank.CashBankService;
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
import com.ixrelio.security.User;
import com.ixrelio.security.UserService;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.File;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.JDABuilder;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.hooks.ListenerAdapter;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.build.Commands;
import net.dv8tion.jda.api.interactions.commands.build.SlashCommandData;
import net.dv8tion.jda.api.utils.FileUpload;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * The bean exists only when discord.bot.enabled is exactly "true"; a missing property means no
 * bean at all. The stored messaging settings then act as a second, run-time switch in startBot.
 */
@Service
@ConditionalOnProperty(name = "discord.bot.enabled", havingValue = "true", matchIfMissing = false)
public class DiscordBotService extends ListenerAdapter {

    private static final Logger log = LoggerFactory.getLogger(DiscordBotService.class);
    /**
     * Formats loan due dates in handleLoans, as day, short month name and four-digit year.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM yyyy");
    /**
     * Formats sale timestamps in formatSaleSummary, so the value passed to it must carry hour and
     * minute fields as well as a date.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("dd MMM HH:mm");

    private final MessagingSettingsService messagingSettingsService;
    private final UserService userService;
    private final SalesService salesService;
    private final CashBankService cashBankService;
    private final ProductService productService;
    private final CustomerService customerService;
    private final LoanService loanService;
    private final DiscordService discordService;
    private final ReceiptService receiptService;

    /**
     * Left blank by default, in which case registerCommands skips the guild path and registers
     * globally.
     */
    @Value("${discord.bot.test-guild-id:}")
    private String testGuildId;

    /**
     * Stays null when startBot returns early or fails, which is why stopBot checks it before
     * shutting down.
     */
    private JDA jda;
    /**
     * Set once in startBot and never changed afterwards; while it is null,
     * onSlashCommandInteraction refuses every command.
     */
    private String ownerDiscordId;

    public DiscordBotService(MessagingSettingsService messagingSettingsService,
                             UserService userService,
                             SalesService salesService,
                             CashBankService cashBankService,
                             ProductService productService,
                             CustomerService customerService,
                             LoanService loanService,
                             DiscordService discordService,
                             ReceiptService receiptService) {
        this.messagingSettingsService = messagingSettingsService;
        this.userService = userService;
        this.salesService = salesService;
        this.cashBankService = cashBankService;
        this.productService = productService;
        this.customerService = customerService;
        this.loanService = loanService;
        this.discordService = discordService;
        this.receiptService = receiptService;
    }

    /**
     * Runs once after construction, and the check order matters: settings flag, token, owner, then
     * connection. Each early return leaves both jda and ownerDiscordId null.
     */
    @PostConstruct
    public void startBot() {
        try {
            MessagingSettings settings = messagingSettingsService.getSettings();
            if (!settings.isDiscordBotEnabled()) {
                log.info("Discord bot is disabled in settings.");
                return;
            }

            String token = settings.getDiscordBotToken();
            if (token == null || token.isBlank()) {
                log.warn("Discord bot enabled but no token configured.");
                return;
            }

            // The first owner account with a Discord ID is the bot's owner
            User owner = userService.findAll().stream()
                    .filter(u -> u.getRole() == User.Role.OWNER
                            && u.getDiscordUserId() != null && !u.getDiscordUserId().isBlank())
                    .findFirst()
                    .orElse(null);

            if (owner == null) {
                log.warn("Discord bot enabled but no owner with a Discord User ID found. Set a Discord User ID for an owner via UserFormDialog.");
                return;
            }

            // This must be assigned before build(), because events can reach
            // onSlashCommandInteraction as soon as the listener is attached.
            this.ownerDiscordId = owner.getDiscordUserId();

            this.jda = JDABuilder.createDefault(token)
                    .addEventListeners(this)
                    .build();
            // awaitReady blocks application startup until the gateway connection is ready.
            // registerCommands needs this, because getGuildById only finds guilds once they are
            // loaded. An interrupt or a login failure here lands in the catch below.
            this.jda.awaitReady();
            log.info("Discord bot started successfully as {}", jda.getSelfUser().getName());

            registerCommands();
        } catch (Exception e) {
            log.error("Discord bot could not be started – the bot will remain disabled.", e);
            // Do not rethrow; the application continues without the bot
        }
    }

    /**
     * The connected session, or null when the bot did not start.
     */
    JDA getJda() {
        return jda;
    }

    @PreDestroy
    public void stopBot() {
        if (jda != null) {
            jda.shutdown();
            log.info("Discord bot stopped.");
        }
    }

    /**
     * updateCommands replaces the whole command set for its target, so every command must be in
     * this one list. A command left out here is removed from the client even though its case
     * remains in the dispatcher.
     */
    private void registerCommands() {
        // Build all command data objects
        SlashCommandData dashboard = Commands.slash("dashboard", "Show today's sales, profit, and cash balances");

        SlashCommandData sales = Commands.slash("sales", "Show today's total sales");

        SlashCommandData profit = Commands.slash("profit", "Show today's total profit");

        SlashCommandData cash = Commands.slash("cash", "Show current cash balance");

        SlashCommandData bank = Commands.slash("bank", "Show current bank balance");

        SlashCommandData mobile = Commands.slash("mobile", "Show current mobile money balance");

        SlashCommandData stock = Commands.slash("stock", "Show total stock value");

        SlashCommandData customers = Commands.slash("customers", "Show top 5 customers by outstanding balance");

        SlashCommandData products = Commands.slash("products", "Search for products by name")
                .addOption(OptionType.STRING, "query", "Product name or code to search", true);

        SlashCommandData loans = Commands.slash("loans", "Show active loans with upcoming payments");

        SlashCommandData clear = Commands.slash("clear", "Delete bot messages in a DM with a staff member")
                .addOption(OptionType.USER, "user", "The staff member to clear messages for", true)
                .addOption(OptionType.INTEGER, "limit", "Number of messages to delete (max 100)", false);

        SlashCommandData help = Commands.slash("help", "Show all available commands");

        SlashCommandData lastSale = Commands.slash("lastsale", "Show the most recent sale");

        SlashCommandData lastSales = Commands.slash("lastsales", "Show the last N sales of the day")
                .addOption(OptionType.INTEGER, "count", "Number of sales (1-10)", false);

        SlashCommandData topSales = Commands.slash("topsales", "Show the top N sales of the day by total")
                .addOption(OptionType.INTEGER, "count", "Number of sales (1-10)", false);

        SlashCommandData receipt = Commands.slash("receipt", "Get the PDF receipt for a sale")
                .addOption(OptionType.STRING, "sale_number", "Sale number (e.g., S-1234567890)", true);

        // The names here must match the case labels in onSlashCommandInteraction exactly; a
        // registered name with no matching case falls through to the "Unknown command" reply.
        List<SlashCommandData> commands = Arrays.asList(
                dashboard, sales, profit, cash, bank, mobile, stock,
                customers, products, loans, clear,
                help, lastSale, lastSales, topSales, receipt
        );

        // Register commands to the test guild if one is configured, otherwise globally
        try {
            if (testGuildId != null && !testGuildId.isBlank()) {
                // Returns null when the bot is not a member of that guild. In that case the code
                // falls back to global registration rather than leaving no commands registered.
                Guild guild = jda.getGuildById(testGuildId);
                if (guild != null) {
                    // queue() sends the request without blocking. Success or failure is only
                    // logged in the callbacks, so the try/catch around this only catches errors
                    // raised while building the request.
                    guild.updateCommands()
                            .addCommands(commands)
                            .queue(
                                    unused -> log.info("Slash commands registered to guild {} successfully.", testGuildId),
                                    error -> log.error("Failed to register guild commands", error)
                            );
                } else {
                    log.warn("Test guild ID {} not found – falling back to global registration.", testGuildId);
                    registerGlobalCommands(commands);
                }
            } else {
                registerGlobalCommands(commands);
            }
        } catch (Exception e) {
            log.error("Failed to register slash commands", e);
        }
    }

    /**
     * Used by both fallback paths in registerCommands. Global commands can take a while to appear,
     * while guild commands apply to that guild only.
     */
    private void registerGlobalCommands(List<SlashCommandData> commands) {
        jda.updateCommands()
                .addCommands(commands)
                .queue(
                        unused -> log.info("Global slash commands registered successfully. They may take up to 1 hour to propagate."),
                        error -> log.error("Failed to register global commands", error)
                );
    }

    @Override
    public void onSlashCommandInteraction(SlashCommandInteractionEvent event) {
        // The comparison uses Discord snowflake IDs as strings. Anyone other than the single owner
        // gets an ephemeral refusal, visible only to them, and no handler runs.
        if (ownerDiscordId == null || !event.getUser().getId().equals(ownerDiscordId)) {
            event.reply("You are not authorized to use this bot.").setEphemeral(true).queue();
            return;
        }

        String command = event.getName();
        try {
            switch (command) {
                case "dashboard" -> handleDashboard(event);
                case "sales" -> handleSales(event);
                case "profit" -> handleProfit(event);
                case "cash" -> handleCash(event);
                case "bank" -> handleBank(event);
                case "mobile" -> handleMobile(event);
                case "stock" -> handleStock(event);
                case "customers" -> handleCustomers(event);
                case "products" -> handleProducts(event);
                case "loans" -> handleLoans(event);
                case "clear" -> handleClear(event);
                case "help" -> handleHelp(event);
                case "lastsale" -> handleLastSale(event);
                case "lastsales" -> handleLastSales(event);
                case "topsales" -> handleTopSales(event);
                case "receipt" -> handleReceipt(event);
                default -> event.reply("Unknown command. Use /help for a list.").setEphemeral(true).queue();
            }
        } catch (Exception e) {
            log.error("Error handling command {}", command, e);
            event.reply("An error occurred: " + e.getMessage()).setEphemeral(true).queue();
        }
    }

    /**
     * Reads five figures from two services and replies once. Each amount is shown through
     * longValue, which drops the fraction, so 1234567.89 appears as "UGX 1,234,567".
     */
    private void handleDashboard(SlashCommandInteractionEvent event) {
        LocalDate today = LocalDate.now();
        BigDecimal sales = salesService.todaysSalesTotal();
        BigDecimal profit = salesService.todaysProfit();
        BigDecimal cash = cashBankService.cashBalance();
        BigDecimal bank = cashBankService.bankBalance();
        BigDecimal mobile = cashBankService.mobileMoneyBalance();

        String response = String.format(
                "**📊 Dashboard – %s**\n" +
                        "Sales: UGX %,d\n" +
                        "Profit: UGX %,d\n" +
                        "Cash: UGX %,d\n" +
                        "Bank: UGX %,d\n" +
                        "Mobile Money: UGX %,d\n",
                today,
                sales.longValue(),
                profit.longValue(),
                cash.longValue(),
                bank.longValue(),
                mobile.longValue()
        );
        event.reply(response).queue();
    }

    /**
     * Handlers from here to handleStock all follow one pattern: a single service call, truncated
     * to a whole number with comma grouping, then one public reply.
     */
    private void handleSales(SlashCommandInteractionEvent event) {
        BigDecimal sales = salesService.todaysSalesTotal();
        event.reply(String.format("Today's total sales: UGX %,d", sales.longValue())).queue();
    }

    private void handleProfit(SlashCommandInteractionEvent event) {
        BigDecimal profit = salesService.todaysProfit();
        event.reply(String.format("Today's total profit: UGX %,d", profit.longValue())).queue();
    }

    private void handleCash(SlashCommandInteractionEvent event) {
        BigDecimal cash = cashBankService.cashBalance();
        event.reply(String.format("Current cash balance: UGX %,d", cash.longValue())).queue();
    }

    private void handleBank(SlashCommandInteractionEvent event) {
        BigDecimal bank = cashBankService.bankBalance();
        event.reply(String.format("Current bank balance: UGX %,d", bank.longValue())).queue();
    }

    private void handleMobile(SlashCommandInteractionEvent event) {
        BigDecimal mobile = cashBankService.mobileMoneyBalance();
        event.reply(String.format("Current mobile money balance: UGX %,d", mobile.longValue())).queue();
    }

    private void handleStock(SlashCommandInteractionEvent event) {
        BigDecimal stock = productService.totalInventoryValue();
        event.reply(String.format("Total stock value: UGX %,d", stock.longValue())).queue();
    }

    private void handleCustomers(SlashCommandInteractionEvent event) {
        // The limit of 5 is passed to the service, and the heading below repeats that number. If
        // fewer customers are returned, only those are listed.
        List<Customer> top = customerService.findTopByOutstandingBalance(5);
        if (top == null || top.isEmpty()) {
            event.reply("No customers with outstanding balances.").queue();
            return;
        }
        StringBuilder sb = new StringBuilder("**Top 5 Customers by Outstanding Balance**\n");
        for (Customer c : top) {
            // Each line shows the name and the current balance truncated to whole units, for
            // example "• Name: UGX 250,000".
            sb.append(String.format("• %s: UGX %,d\n", c.getName(), c.getCurrentBalance().longValue()));
        }
        event.reply(sb.toString()).queue();
    }

    private void handleProducts(SlashCommandInteractionEvent event) {
        // The option is required at registration, so Discord always supplies it. The raw text is
        // echoed in the reply, while the trimmed text is what gets searched.
        String query = event.getOption("query").getAsString();
        List<Product> products = productService.search(query.trim());
        if (products == null || products.isEmpty()) {
            event.reply("No products found for `" + query + "`.").queue();
            return;
        }
        // Only the first 10 matches are shown, in the order the service returned them. With 14
        // matches, 10 lines are sent, followed by "... and 4 more".
        String response = products.stream()
                .limit(10)
                .map(p -> String.format("• **%s** (SKU: %s) – UGX %,d (Stock: %s)",
                        p.getName(), p.getCode(), p.getSellingPrice().longValue(), p.getQuantityOnHand().stripTrailingZeros().toPlainString()))
                .collect(Collectors.joining("\n"));
        if (products.size() > 10) {
            response += "\n_... and " + (products.size() - 10) + " more_";
        }
        event.reply(response).queue();
    }

    private void handleLoans(SlashCommandInteractionEvent event) {
        // Every active loan is listed with no cap, so the reply grows by one two-line entry per
        // loan.
        List<Loan> loans = loanService.findActive();
        if (loans == null || loans.isEmpty()) {
            event.reply("No active loans.").queue();
            return;
        }
        StringBuilder sb = new StringBuilder("**Active Loans**\n");
        for (Loan loan : loans) {
            sb.append(String.format("• **%s** (%s)\n  Installment: UGX %,d  |  Due: %s  |  Balance: UGX %,d\n",
                    loan.getBankName(),
                    loan.getLoanNumber(),
                    loan.getInstallmentAmount().longValue(),
                    loan.getNextDueDate().format(DATE_FORMAT),
                    loan.getOutstandingBalance().longValue()));
        }
        event.reply(sb.toString()).queue();
    }

    private void handleClear(SlashCommandInteractionEvent event) {
        // The user option is required, so getOption never returns null here, while limit is
        // optional.
        String userId = event.getOption("user").getAsUser().getId();
        // Limit defaults to 100 when omitted and is capped at 100 when larger, so 250 becomes 100.
        // Smaller values are passed through unchanged.
        int limit = event.getOption("limit") != null ? Math.min(event.getOption("limit").getAsInt(), 100) : 100;
        // This local try/catch sends its own failure reply, so the dispatcher's catch is not
        // reached for clearing errors.
        try {
            discordService.clearBotMessages(userId, limit);
            // "<@id>" is Discord mention syntax, so the reply shows the staff member as a
            // clickable mention. The number shown is the requested upper bound, not a count of
            // messages actually deleted.
            event.reply("✅ Cleared up to " + limit + " bot messages in DM with <@" + userId + ">.").queue();
        } catch (Exception e) {
            log.error("Failed to clear messages", e);
            event.reply("❌ Failed to clear messages: " + e.getMessage()).setEphemeral(true).queue();
        }
    }

    /**
     * The text is static and written by hand, so it must be edited alongside registerCommands
     * whenever a command is added or renamed.
     */
    private void handleHelp(SlashCommandInteractionEvent event) {
        String helpText = """
                **Available Commands**
                
                `/dashboard` – Show today's sales, profit, and cash balances.
                `/sales` – Show today's total sales.
                `/profit` – Show today's total profit.
                `/cash` – Show current cash balance.
                `/bank` – Show current bank balance.
                `/mobile` – Show current mobile money balance.
                `/stock` – Show total stock value.
                `/customers` – Show top 5 customers by outstanding balance.
                `/products <query>` – Search for products by name or SKU.
                `/loans` – Show active loans with upcoming payments.
                `/clear <user> [limit]` – Delete bot messages in a DM with a staff member.
                `/help` – Show this message.
                
                **New Commands**
                `/lastsale` – Show the most recent sale.
                `/lastsales [count]` – Show the last N sales of the day (default 5).
                `/topsales [count]` – Show the top N sales of the day by total (default 5).
                `/receipt <sale_number>` – Get the PDF receipt for a sale.
                
                *All commands are only available to the business owner.*
                """;
        event.reply(helpText).queue();
    }

    private void handleLastSale(SlashCommandInteractionEvent event) {
        // Asks the service for a single recent sale, with no restriction to today, unlike
        // lastsales and topsales.
        List<Sale> sales = salesService.recentSales(1);
        if (sales.isEmpty()) {
            event.reply("No sales found.").queue();
            return;
        }
        Sale sale = sales.get(0);
        event.reply("**Most recent sale:**\n" + formatSaleSummary(sale)).queue();
    }

    private void handleLastSales(SlashCommandInteractionEvent event) {
        // Defaults to 5 when the option is omitted. Only an upper bound of 10 is applied, so 15
        // becomes 10 and any smaller value is passed through as given.
        int count = event.getOption("count") != null ? Math.min(event.getOption("count").getAsInt(), 10) : 5;
        List<Sale> sales = salesService.findLastSalesOfDay(LocalDate.now(), count);
        if (sales.isEmpty()) {
            event.reply("No sales today.").queue();
            return;
        }
        // The heading uses the number of sales actually returned, so asking for 8 on a day with 3
        // sales prints "Last 3 sales today".
        StringBuilder sb = new StringBuilder("**Last " + sales.size() + " sales today**\n");
        for (Sale s : sales) {
            sb.append(formatSaleSummary(s)).append("\n");
        }
        event.reply(sb.toString()).queue();
    }

    private void handleTopSales(SlashCommandInteractionEvent event) {
        // Uses the same defaulting and cap as handleLastSales. Only the service call that chooses
        // and orders the sales is different.
        int count = event.getOption("count") != null ? Math.min(event.getOption("count").getAsInt(), 10) : 5;
        List<Sale> sales = salesService.findTopSalesOfDay(LocalDate.now(), count);
        if (sales.isEmpty()) {
            event.reply("No sales today.").queue();
            return;
        }
        StringBuilder sb = new StringBuilder("**Top " + sales.size() + " sales today (by total)**\n");
        for (Sale s : sales) {
            sb.append(formatSaleSummary(s)).append("\n");
        }
        event.reply(sb.toString()).queue();
    }

    private void handleReceipt(SlashCommandInteractionEvent event) {
        // The sale number is passed exactly as typed, with no trimming, unlike the product query.
        String saleNumber = event.getOption("sale_number").getAsString();
        Sale sale;
        // This service signals an unknown sale number with IllegalArgumentException, which becomes
        // an ephemeral "Sale not found" reply. Other exceptions from the lookup reach the
        // dispatcher's catch instead.
        try {
            sale = salesService.findSaleByNumber(saleNumber);
        } catch (IllegalArgumentException e) {
            event.reply("Sale not found: " + saleNumber).setEphemeral(true).queue();
            return;
        }
        try {
            // The generated file is attached under the name "<saleNumber>.pdf", whatever the
            // file's own name on disk is.
            File pdf = receiptService.generateReceipt(sale);
            event.reply("Receipt for **" + saleNumber + "**")
                    .addFiles(FileUpload.fromData(pdf, saleNumber + ".pdf"))
                    .queue();
        } catch (Exception e) {
            log.error("Failed to generate receipt for {}", saleNumber, e);
            event.reply("Failed to generate receipt: " + e.getMessage()).setEphemeral(true).queue();
        }
    }

    /**
     * Builds the single-line form shared by lastsale, lastsales and topsales. A sale with no
     * customer is labelled "Walk-in", and the total is truncated to whole units. An example line
     * is "`S-1` – Walk-in – UGX 45,000 (05 Mar 14:30)", where the timestamp comes from
     * TIME_FORMAT.
     */
    private String formatSaleSummary(Sale sale) {
        return String.format("`%s` – %s – UGX %,d (%s)",
                sale.getSaleNumber(),
                sale.getCustomer() != null ? sale.getCustomer().getName() : "Walk-in",
                sale.getTotal().longValue(),
                sale.getSaleDate().format(TIME_FORMAT));
    }
}
