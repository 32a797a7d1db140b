/*
 * Handles the plugin's root chat command and its tab completion, covering balances, payments,
 * statements, currencies, languages, the marketplace, banking and admin tools. onCommand picks a
 * handler from the first argument. Each handler checks a permission node, validates its arguments,
 * then starts one or more asynchronous API calls, often run side by side and joined with
 * thenCombine. Results are handled in whenComplete callbacks that go through onMain, so message
 * sending and inventory changes happen on the server thread. Failures pass through handleError,
 * which maps domain error codes to localized message keys. The class keeps no mutable state of its
 * own beyond the injected collaborators.
 */
package io.github.drarario.ledgerune.command;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.api.service.CurrencyService;
import io.github.drarario.ledgerune.configuration.ReloadHandler;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.account.AccountType;
import io.github.drarario.ledgerune.domain.money.CurrencyDefinition;
import io.github.drarario.ledgerune.domain.money.MonetaryPolicy;
import io.github.drarario.ledgerune.domain.transaction.FinancialTransaction;
import io.github.drarario.ledgerune.exception.LedgeruneException;
import io.github.drarario.ledgerune.gui.LedgeruneGuiController;
import io.github.drarario.ledgerune.localization.CurrencyFormatter;
import io.github.drarario.ledgerune.localization.DateTimeFormatterService;
import io.github.drarario.ledgerune.localization.Placeholder;
import io.github.drarario.ledgerune.marketplace.ItemPayloadCodec;
import io.github.drarario.ledgerune.security.CommandRateLimiter;
import io.github.drarario.ledgerune.util.Page;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance serves as both executor and tab completer, so the subcommand names accepted in
 * onCommand and those suggested in onTabComplete have to be kept in step by hand.
 */
public final class LedgeruneCommand implements CommandExecutor, TabCompleter {
    /**
     * defaultCurrency is used whenever a subcommand has no currency argument, and for statements
     * and marketplace browsing. defaultLocale is the language used for console senders, which have
     * no client locale.
     */
    private final Plugin plugin; private final LedgeruneAPI api; private final CurrencyFormatter currencyFormatter; private final DateTimeFormatterService dateTimeFormatter; private final CommandRateLimiter rateLimiter; private final ReloadHandler reloadHandler; private final LedgeruneGuiController guiController; private final ItemPayloadCodec itemCodec; private final String defaultCurrency; private final String defaultLocale;
    public LedgeruneCommand(Plugin plugin, LedgeruneAPI api, CurrencyFormatter currencyFormatter, DateTimeFormatterService dateTimeFormatter, CommandRateLimiter rateLimiter, ReloadHandler reloadHandler, LedgeruneGuiController guiController, ItemPayloadCodec itemCodec, String defaultCurrency, String defaultLocale) { this.plugin = plugin; this.api = api; this.currencyFormatter = currencyFormatter; this.dateTimeFormatter = dateTimeFormatter; this.rateLimiter = rateLimiter; this.reloadHandler = reloadHandler; this.guiController = guiController; this.itemCodec = itemCodec; this.defaultCurrency = defaultCurrency; this.defaultLocale = defaultLocale; }
    /**
     * Returns true on every path, so Bukkit never prints the command's usage string; bad input is
     * answered by the handlers or by help. Subcommands are matched after lowercasing with
     * Locale.ROOT, so "BAL" and "bal" pick the same case. An unknown subcommand falls back to
     * help.
     */
    @Override public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (args.length == 0) { help(sender); return true; }
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "help" -> help(sender); case "balance", "bal" -> balance(sender, args); case "pay", "send" -> pay(sender, args);
            case "statement", "history" -> statement(sender, args); case "currency" -> currency(sender, args); case "language", "lang" -> language(sender, args);
            case "menu", "gui" -> menu(sender); case "market", "marketplace" -> marketplace(sender, args); case "bank", "banking" -> banking(sender, args); case "admin" -> admin(sender, args);
            default -> help(sender);
        }
        return true;
    }
    /**
     * Sends the help lines one by one in a fixed order. The admin line is shown only to senders
     * holding ledgerune.admin, the same node that admin() checks first.
     */
    private void help(CommandSender sender) { send(sender, "help.header"); send(sender, "help.balance"); send(sender, "help.pay"); send(sender, "help.statement"); send(sender, "help.currency"); send(sender, "help.language"); send(sender, "help.menu"); send(sender, "help.marketplace"); send(sender, "help.banking"); if (sender.hasPermission("ledgerune.admin")) send(sender, "help.admin"); }
    private void balance(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.balance")) return;
        // The console may only check a named player's balance, because there is no own account to
        // fall back on.
        if (!(sender instanceof Player) && args.length < 2) { send(sender, "general.player-only"); return; }
        // With a name argument the target comes from cachedPlayer, which can return null. Without
        // one the sender is the target, and the previous check guarantees the sender is a Player
        // here.
        OfflinePlayer target = args.length >= 2 ? cachedPlayer(args[1]) : (Player) sender;
        // Because && binds tighter than ||, this reads as "target missing, or a named target who
        // is not the sender and the sender lacks balance.others". Naming yourself needs no extra
        // permission. For the console, playerId is null, so equals is false and the others
        // permission is always required.
        if (target == null || args.length >= 2 && !target.getUniqueId().equals(playerId(sender)) && !sender.hasPermission("ledgerune.command.balance.others")) { if (target == null) send(sender, "general.player-not-found", Placeholder.of("player", args[1])); else send(sender, "general.no-permission"); return; }
        // The currency argument is passed on exactly as typed, with no case change, unlike the
        // sell and bank open paths, which uppercase it.
        String code = args.length >= 3 ? args[2] : defaultCurrency;
        // The balance query and the currency lookup run at the same time. thenCombine waits for
        // both, and if either fails the error reaches whenComplete instead of a result.
        api.economy().balance(target.getUniqueId(), code).thenCombine(api.currencies().find(code), BalanceResult::new).whenComplete((result, error) -> onMain(() -> {
            if (error != null) { handleError(sender, error); return; }
            // The balance call can succeed while the lookup finds nothing. Formatting needs the
            // definition, so the unknown code is reported instead.
            if (result.currency().isEmpty()) { send(sender, "general.currency-not-found", Placeholder.of("currency", code)); return; }
            String amount = currencyFormatter.format(result.balance(), result.currency().get(), locale(sender));
            // Self is decided by comparing UUIDs, so a player who names themselves still gets the
            // "self" wording.
            boolean self = sender instanceof Player p && p.getUniqueId().equals(target.getUniqueId());
            send(sender, self ? "economy.balance.self" : "economy.balance.other", Placeholder.of("balance", amount), Placeholder.of("player", displayName(target)));
        }));
    }
    private void pay(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.pay")) return;
        // Payments always debit the sender's own account, so the console is refused.
        if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
        // At least a target name and an amount are needed: "pay <player> <amount> [currency]".
        if (args.length < 3) { send(sender, "help.pay"); return; }
        // The rate limiter is asked before the target is resolved or the amount parsed. A request
        // that later fails on those checks has still gone through the limiter.
        if (!rateLimiter.acquire(player.getUniqueId())) { send(sender, "general.rate-limited"); return; }
        OfflinePlayer target = cachedPlayer(args[1]); if (target == null) { send(sender, "general.player-not-found", Placeholder.of("player", args[1])); return; }
        // parseAmount has already sent the error message when it returns null, so the handler just
        // stops.
        BigDecimal amount = parseAmount(sender, args[2]); if (amount == null) return;
        // The optional fourth argument selects the currency; otherwise the configured default is
        // used.
        String code = args.length >= 4 ? args[3] : defaultCurrency;
        // The key joins the payer's UUID with a fresh random UUID, so every run of the command
        // gets a distinct key. Repeating the command therefore asks for a second payment rather
        // than replaying the first.
        String key = "command:pay:" + player.getUniqueId() + ":" + UUID.randomUUID();
        // The transfer and the currency lookup start together. The lookup only supplies the
        // definition that is needed to format the result.
        api.economy().transfer(player.getUniqueId(), target.getUniqueId(), amount, code, "Player payment", key).thenCombine(api.currencies().find(code), PaymentResult::new).whenComplete((result, error) -> onMain(() -> {
            if (error != null) { handleError(sender, error); return; }
            // The confirmation shows the transaction's net amount, formatted in the sender's
            // locale.
            CurrencyDefinition definition = result.currency().orElseThrow(); String formatted = currencyFormatter.format(result.transaction().netAmount(), definition, locale(sender));
            send(sender, "economy.transfer.success", Placeholder.of("amount", formatted), Placeholder.of("player", displayName(target)));
            // The recipient is told only if they are online at the moment the callback runs.
            // Offline recipients get no message.
            Player online = target.getPlayer(); if (online != null) send(online, "economy.transfer.received", Placeholder.of("amount", formatted), Placeholder.of("player", player.getName()));
        }));
    }
    private void statement(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.statement")) return;
        if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
        // The page argument is one-based for players and zero-based for the API. For example, "3"
        // becomes page 2, while "0", negative values and non-numbers all end in invalid-page,
        // because the thrown NumberFormatException lands in the same catch.
        int page = 0; if (args.length >= 2) try { page = Integer.parseInt(args[1]) - 1; if (page < 0) throw new NumberFormatException(); } catch (NumberFormatException error) { send(sender, "general.invalid-page"); return; }
        // Copies page into an effectively final variable so the lambdas below can capture it.
        int requestedPage = page;
        // The player's personal account in the default currency is fetched or created first. Only
        // then are the statement page (ten entries) and the currency lookup started in parallel.
        // Statements always cover the default currency, whatever others the player holds.
        api.economy().getOrCreateAccount(player.getUniqueId(), AccountType.PERSONAL, defaultCurrency).thenCompose(account -> api.economy().statement(account.id(), requestedPage, 10).thenCombine(api.currencies().find(defaultCurrency), (history, currency) -> new StatementResult(account, history, currency.orElseThrow()))).whenComplete((result, error) -> onMain(() -> {
            if (error != null) { handleError(sender, error); return; }
            // A history with zero total pages is shown as one page, so the header reads "1/1"
            // rather than "1/0".
            int pages = Math.max(1, result.history().totalPages());
            send(sender, "economy.statement.header", Placeholder.of("page", requestedPage + 1), Placeholder.of("pages", pages));
            if (result.history().items().isEmpty()) { send(sender, "economy.statement.empty"); return; }
            for (FinancialTransaction transaction : result.history().items()) {
                // Outgoing entries show the gross amount as a debit, incoming ones the net amount
                BigDecimal signed = result.account().id().equals(transaction.sourceAccountId()) ? transaction.grossAmount().negate() : transaction.netAmount();
                // Dates are shown in the server's system time zone. Only the first eight
                // characters of the transaction UUID are shown, which is enough to tell entries
                // apart at a glance.
                send(sender, "economy.statement.entry", Placeholder.of("date", dateTimeFormatter.formatDateTime(transaction.createdAt(), locale(sender), ZoneId.systemDefault())),
                        Placeholder.of("type", transaction.type().name()), Placeholder.of("amount", currencyFormatter.format(signed, result.currency(), locale(sender))), Placeholder.of("transaction_id", transaction.id().toString().substring(0, 8)));
            }
            // The footer appears only when a later page exists. For example, requestedPage 0 with
            // 3 pages gives a footer pointing to page 2, and on page 3 of 3 no footer is sent.
            if (requestedPage + 1 < pages) send(sender, "economy.statement.footer", Placeholder.of("next_page", requestedPage + 2));
        }));
    }
    private void currency(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.currency")) return;
        // With no argument, or with "list", the handler lists currencies. Inactive ones are
        // filtered out here, so a disabled currency does not appear in the list.
        if (args.length < 2 || args[1].equalsIgnoreCase("list")) { api.currencies().list().whenComplete((currencies, error) -> onMain(() -> { if (error != null) { handleError(sender, error); return; } send(sender, "currency.list-header"); currencies.stream().filter(CurrencyDefinition::active).forEach(currency -> send(sender, "currency.list-entry", Placeholder.of("code", currency.code()), Placeholder.of("name", currency.pluralName()), Placeholder.of("symbol", currency.symbol()))); })); return; }
        // A conversion needs all of "currency convert <from> <to> <amount>". Any shorter or other
        // form falls through to the usage message.
        if (args[1].equalsIgnoreCase("convert") && args.length >= 5) {
            if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
            // The codes are passed on as typed. The amount goes through the same positive and
            // scale checks as payments.
            BigDecimal amount = parseAmount(sender, args[4]); if (amount == null) return; String source = args[2]; String destination = args[3];
            // The conversion and a separate quote for the same pair and amount run side by side.
            // The success message is built from the quote's amounts, not from the executed
            // transaction. Each run gets a new random idempotency key.
            api.currencies().convert(player.getUniqueId(), source, destination, amount, "command:convert:" + player.getUniqueId() + ":" + UUID.randomUUID()).thenCombine(api.currencies().quote(source, destination, amount), ConversionResult::new).whenComplete((result, error) -> onMain(() -> { if (error != null) { handleError(sender, error); return; } send(sender, "currency.conversion-success", Placeholder.of("source_amount", result.quote().sourceAmount().toPlainString() + " " + result.quote().sourceCode()), Placeholder.of("destination_amount", result.quote().destinationAmount().toPlainString() + " " + result.quote().destinationCode())); })); return;
        }
        send(sender, "help.currency");
    }
    private void language(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.language")) return;
        if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
        // Without a subcommand, preload is called with the client locale, and the locale it
        // resolves to is reported as the current one.
        if (args.length < 2) { api.languages().preload(player.getUniqueId(), locale(sender)).whenComplete((locale, error) -> onMain(() -> { if (error != null) handleError(sender, error); else send(sender, "language.current", Placeholder.of("locale", locale)); })); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            // Listing is synchronous. locales() is read directly and needs no main-thread hop.
            case "list" -> { send(sender, "language.list-header"); api.languages().locales().forEach(locale -> send(sender, "language.list-entry", Placeholder.of("locale", locale))); }
            // "set" without a locale shows the list header as a hint. An unknown locale ends in
            // handleError, which recognises the "Unsupported locale" message.
            case "set" -> { if (args.length < 3) { send(sender, "language.list-header"); return; } String locale = args[2]; api.languages().setLocale(player.getUniqueId(), locale).whenComplete((ignored, error) -> onMain(() -> { if (error != null) handleError(sender, error); else send(sender, "language.set", Placeholder.of("locale", locale)); })); }
            // Reset clears the stored choice. The confirmation is sent only after the reset future
            // completes.
            case "reset" -> api.languages().resetLocale(player.getUniqueId()).whenComplete((ignored, error) -> onMain(() -> { if (error != null) handleError(sender, error); else send(sender, "language.reset"); }));
            default -> send(sender, "language.list-header");
        }
    }
    private void menu(CommandSender sender) {
        if (!permission(sender, "ledgerune.command.menu")) return;
        // The dashboard is an inventory GUI, so only players can open it.
        if (sender instanceof Player player) guiController.openDashboard(player); else send(sender, "general.player-only");
    }
    private void marketplace(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.marketplace")) return;
        if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
        // marketplace() is an Optional that is empty when the feature is off. The orElseThrow
        // calls in this handler and in sell and buy rely on this check having passed.
        if (api.marketplace().isEmpty()) { send(sender, "marketplace.disabled"); return; }
        // A bare "market" defaults to browsing.
        String sub = args.length < 2 ? "browse" : args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            // Always shows the first page (index 0) of ten listings in the default currency.
            // Prices drop trailing zeros, so 5.00 appears as "5".
            case "browse", "list" -> api.marketplace().orElseThrow().browse(defaultCurrency, 0, 10).whenComplete((listings, error) -> onMain(() -> { if (error != null) { handleError(sender, error); return; } send(sender, "marketplace.browse-header"); if (listings.isEmpty()) send(sender, "marketplace.browse-empty"); listings.forEach(listing -> send(sender, "marketplace.browse-entry", Placeholder.of("listing", listing.id()), Placeholder.of("price", listing.unitPrice().stripTrailingZeros().toPlainString()), Placeholder.of("currency", listing.currencyCode()), Placeholder.of("quantity", listing.quantity()))); }));
            // "claim" goes to the GUI controller, which handles pending deliveries without any
            // further arguments here.
            case "sell" -> sell(player, args); case "buy" -> buy(player, args); case "claim" -> guiController.claimDeliveries(player); default -> send(sender, "help.marketplace");
        }
    }
    private void sell(Player player, String[] args) {
        if (args.length < 3) { send(player, "help.marketplace"); return; }
        // The price is the per-unit price and must pass parseAmount. The currency code is
        // uppercased here, so "gem" and "GEM" mean the same.
        BigDecimal price = parseAmount(player, args[2]); if (price == null) return; String code = args.length >= 4 ? args[3].toUpperCase(Locale.ROOT) : defaultCurrency;
        // An empty hand is refused. The held stack is cloned before the hand is cleared, so the
        // escrow copy outlives the change to the inventory.
        ItemStack held = player.getInventory().getItemInMainHand(); if (held.getType().isAir()) { send(player, "marketplace.empty-hand"); return; } ItemStack escrowed = held.clone();
        // The item is encoded before it leaves the player's hand. An item the codec rejects is
        // never taken, so nothing has to be given back.
        String payload; try { payload = itemCodec.encode(escrowed); } catch (IllegalArgumentException error) { send(player, "marketplace.invalid-item"); return; }
        // The item is taken into escrow and handed back (or dropped) if the listing fails
        player.getInventory().setItemInMainHand(null);
        // The whole held stack is listed. Its amount becomes the listing quantity, and listings
        // run for seven days.
        api.marketplace().orElseThrow().list(player.getUniqueId(), payload, price, code, escrowed.getAmount(), Duration.ofDays(7)).whenComplete((listing, error) -> onMain(() -> {
            // On failure the escrowed stack is put back. addItem returns the parts that did not
            // fit, and those are dropped at the player's feet so the item is not lost.
            if (error != null) { player.getInventory().addItem(escrowed).values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item)); handleError(player, error); return; }
            send(player, "marketplace.created", Placeholder.of("listing", listing.id()), Placeholder.of("quantity", listing.quantity()), Placeholder.of("price", listing.unitPrice().stripTrailingZeros().toPlainString()), Placeholder.of("currency", listing.currencyCode()));
        }));
    }
    private void buy(Player player, String[] args) {
        if (args.length < 3) { send(player, "help.marketplace"); return; }
        // Listings are addressed by their UUID. Any text that does not parse as one is reported as
        // an invalid listing.
        UUID id; try { id = UUID.fromString(args[2]); } catch (IllegalArgumentException error) { send(player, "marketplace.invalid-listing"); return; }
        // The quantity defaults to 1. Zero, negative or non-numeric values are rejected through
        // the same catch.
        int quantity = 1; if (args.length >= 4) try { quantity = Integer.parseInt(args[3]); if (quantity < 1) throw new NumberFormatException(); } catch (NumberFormatException error) { send(player, "general.invalid-number", Placeholder.of("input", args[3])); return; }
        // An effectively final copy for use inside the callback.
        int finalQuantity = quantity;
        api.marketplace().orElseThrow().purchase(id, player.getUniqueId(), finalQuantity, "command:market-buy:" + player.getUniqueId() + ":" + UUID.randomUUID()).whenComplete((listing, error) -> onMain(() -> {
            // The total is worked out here as unitPrice × quantity. For example, 2.50 × 3 gives
            // 7.50, which is shown as "7.5".
            if (error != null) handleError(player, error); else send(player, "marketplace.purchased", Placeholder.of("listing", id), Placeholder.of("quantity", finalQuantity), Placeholder.of("amount", listing.unitPrice().multiply(BigDecimal.valueOf(finalQuantity)).stripTrailingZeros().toPlainString() + " " + listing.currencyCode()));
        }));
    }
    private void banking(CommandSender sender, String[] args) {
        if (!permission(sender, "ledgerune.command.banking")) return;
        if (!(sender instanceof Player player)) { send(sender, "general.player-only"); return; }
        // Like the marketplace, banks() is an Optional that is empty when banking is off.
        if (api.banks().isEmpty()) { send(sender, "banking.disabled"); return; }
        // A bare "bank" opens the banking GUI.
        String sub = args.length < 2 ? "menu" : args[1].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "menu", "list" -> guiController.openBanking(player);
            // Creating a bank needs its own permission node on top of the general banking one. All
            // remaining arguments are joined with spaces, so "bank create Iron Vault" names the
            // bank "Iron Vault".
            case "create" -> { if (!permission(sender, "ledgerune.command.banking.create")) return; if (args.length < 3) { send(sender, "help.banking"); return; } String name = String.join(" ", Arrays.copyOfRange(args, 2, args.length)); api.banks().orElseThrow().createBank(name, player.getUniqueId(), defaultCurrency).whenComplete((bank, error) -> onMain(() -> { if (error != null) handleError(sender, error); else send(sender, "banking.created", Placeholder.of("bank", bank.name()), Placeholder.of("bank_id", bank.id())); })); }
            // The bank is addressed by UUID. The currency is uppercased and defaults to the
            // configured one, and the new account belongs to the sender.
            case "open" -> { if (args.length < 3) { send(sender, "help.banking"); return; } UUID id; try { id = UUID.fromString(args[2]); } catch (IllegalArgumentException error) { send(sender, "banking.invalid-bank"); return; } String code = args.length >= 4 ? args[3].toUpperCase(Locale.ROOT) : defaultCurrency; api.banks().orElseThrow().openAccount(id, player.getUniqueId(), code).whenComplete((account, error) -> onMain(() -> { if (error != null) handleError(sender, error); else send(sender, "banking.account-opened", Placeholder.of("account", account.id()), Placeholder.of("currency", account.currencyCode())); })); }
            // The argument must be an account UUID. A malformed one is reported as
            // account-not-found rather than as a syntax error.
            case "pin" -> { if (args.length < 3) { send(sender, "help.banking"); return; } try { guiController.openPinSetup(player, UUID.fromString(args[2])); } catch (IllegalArgumentException error) { send(sender, "general.account-not-found"); } }
            default -> send(sender, "help.banking");
        }
    }
    private void admin(CommandSender sender, String[] args) {
        // Every admin subcommand needs ledgerune.admin. Most of them also check a finer node
        // inside their own handler.
        if (!permission(sender, "ledgerune.admin")) return;
        if (args.length < 2) { send(sender, "help.admin"); return; }
        switch (args[1].toLowerCase(Locale.ROOT)) {
            // give and take share one handler, and the boolean picks deposit or withdrawal.
            case "give", "take" -> adminBalance(sender, args, args[1].equalsIgnoreCase("give"));
            case "freeze", "unfreeze" -> adminStatus(sender, args, args[1].equalsIgnoreCase("freeze"));
            case "currency" -> adminCurrency(sender, args);
            case "integrity" -> adminIntegrity(sender); case "supply" -> adminSupply(sender);
            // Reload failures are not passed through handleError. The sender gets a fixed failure
            // message and no error reference is logged here. On success the report's locale list
            // and fallback key count are shown.
            case "reload" -> reloadHandler.reload().whenComplete((report, error) -> onMain(() -> { if (error != null) send(sender, "admin.reload-failed"); else send(sender, "language.reloaded", Placeholder.of("locales", report.locales()), Placeholder.of("keys", report.fallbackKeyCount())); }));
            default -> send(sender, "help.admin");
        }
    }
    private void adminCurrency(CommandSender sender, String[] args) {
        // Currency administration has its own node in addition to ledgerune.admin.
        if (!permission(sender, "ledgerune.admin.currency")) return;
        if (args.length < 4) { send(sender, "admin.currency-usage"); return; }
        // The form is "admin currency <create|enable|disable> <CODE> ...". The code is uppercased,
        // so lookups and new currencies always use uppercase codes.
        String operation = args[2].toLowerCase(Locale.ROOT); String code = args[3].toUpperCase(Locale.ROOT);
        // create has its own argument layout and is handed off before the enable and disable
        // check.
        if (operation.equals("create")) { createCurrency(sender, args, code); return; }
        if (!operation.equals("enable") && !operation.equals("disable")) { send(sender, "admin.currency-usage"); return; }
        boolean active = operation.equals("enable");
        // Lookup, save and audit run one after another. The updated definition is passed through
        // to the final callback, and a failure at any step skips the later ones.
        api.currencies().find(code).thenCompose(found -> {
            // A missing currency is raised inside the chain. handleError unwraps it and maps
            // CURRENCY_NOT_FOUND to currency-not-found.
            CurrencyDefinition currency = found.orElseThrow(() -> new LedgeruneException("CURRENCY_NOT_FOUND", "Currency does not exist"));
            // A copy with only the active flag changed is saved. The audit entry records the new
            // state as the string "true" or "false".
            CurrencyDefinition updated = withActive(currency, active); return api.currencies().save(updated).thenCompose(ignored -> auditAdmin(sender, active ? "currency.enable" : "currency.disable", "currency", updated.code(), Map.of("active", Boolean.toString(active)))).thenApply(ignored -> updated);
        }).whenComplete((currency, error) -> onMain(() -> {
            if (error != null) handleError(sender, error); else send(sender, active ? "admin.currency-enabled" : "admin.currency-disabled", Placeholder.of("currency", currency.code()));
        }));
    }
    private void createCurrency(CommandSender sender, String[] args, String code) {
        // The full form is "admin currency create CODE <name> <plural> <symbol> <decimals>".
        // Indexes 4 to 7 hold the name, plural name, symbol and decimal places, so eight arguments
        // are needed.
        if (args.length < 8) { send(sender, "admin.currency-usage"); return; }
        int decimals;
        // The number of decimal places must lie between 0 and MonetaryPolicy.MAX_SCALE inclusive.
        // Anything else, including non-numbers, gives admin.currency-invalid.
        try { decimals = Integer.parseInt(args[7]); if (decimals < 0 || decimals > MonetaryPolicy.MAX_SCALE) throw new NumberFormatException(); } catch (NumberFormatException error) { send(sender, "admin.currency-invalid"); return; }
        CurrencyDefinition currency;
        try {
            // The smallest transaction is one unit in the last decimal place. For example, 2
            // decimals gives 0.01 and 0 decimals gives 1.
            BigDecimal minimum = BigDecimal.ONE.movePointLeft(decimals);
            // The maximum is one trillion at the currency's scale. The permission nodes come from
            // the lowercased code, for example GEM gives ledgerune.currency.gem.transfer. The
            // exchange rate is 1 and the spreads and fees are zero. Following the field order seen
            // in withActive, the flags make the currency active, not premium, tradable,
            // transferable and convertible. If the constructor rejects a value with
            // IllegalArgumentException, the sender gets admin.currency-invalid.
            currency = new CurrencyDefinition(UUID.randomUUID(), code, args[4], args[5], args[6], decimals, minimum,
                    new BigDecimal("1000000000000").setScale(decimals), "{symbol}{amount}", RoundingMode.HALF_EVEN,
                    "ledgerune.currency." + code.toLowerCase(Locale.ROOT), "ledgerune.currency." + code.toLowerCase(Locale.ROOT) + ".transfer",
                    "ledgerune.currency." + code.toLowerCase(Locale.ROOT) + ".convert", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ZERO,
                    BigDecimal.ZERO, BigDecimal.ZERO, true, false, true, true, true, Map.of("created_by", "command"));
        } catch (IllegalArgumentException error) { send(sender, "admin.currency-invalid"); return; }
        // An existing code fails the chain with CURRENCY_EXISTS, which handleError maps to
        // admin.currency-exists. Only an absent code reaches save and then the audit record.
        api.currencies().find(code).thenCompose(existing -> {
            if (existing.isPresent()) return CompletableFuture.failedFuture(new LedgeruneException("CURRENCY_EXISTS", "Currency already exists"));
            return api.currencies().save(currency).thenCompose(ignored -> auditAdmin(sender, "currency.create", "currency", currency.code(), Map.of("name", currency.name()))).thenApply(ignored -> currency);
        }).whenComplete((created, error) -> onMain(() -> {
            if (error != null) handleError(sender, error); else send(sender, "admin.currency-created", Placeholder.of("currency", created.code()), Placeholder.of("name", created.name()));
        }));
    }
    private void adminIntegrity(CommandSender sender) {
        // The loading message is sent before the verification starts, so the admin gets feedback
        // before the report comes back.
        if (!permission(sender, "ledgerune.admin.integrity")) return; send(sender, "general.loading");
        api.analytics().verifyLedgerIntegrity().whenComplete((report, error) -> onMain(() -> {
            // The report's valid flag picks the message key. The three balance differences are
            // shown with toPlainString, so large or tiny values appear without exponent notation.
            if (error != null) { handleError(sender, error); return; } send(sender, report.valid() ? "admin.integrity-valid" : "admin.integrity-invalid", Placeholder.of("accounts", report.accountsChecked()),
                    Placeholder.of("mismatches", report.accountsWithMismatch()), Placeholder.of("available_difference", report.availableDifference().toPlainString()),
                    Placeholder.of("locked_difference", report.lockedDifference().toPlainString()), Placeholder.of("pending_difference", report.pendingDifference().toPlainString()));
        }));
    }
    private void adminSupply(CommandSender sender) {
        // Uses the analytics permission node rather than one named after supply.
        if (!permission(sender, "ledgerune.admin.analytics")) return;
        api.analytics().captureMoneySupply().whenComplete((snapshots, error) -> onMain(() -> {
            if (error != null) { handleError(sender, error); return; } send(sender, "admin.supply-header");
            // One line is sent per currency snapshot, after a single header.
            snapshots.forEach(snapshot -> send(sender, "admin.supply-entry", Placeholder.of("currency", snapshot.currencyCode()), Placeholder.of("available", snapshot.availableSupply().toPlainString()),
                    Placeholder.of("locked", snapshot.lockedSupply().toPlainString()), Placeholder.of("pending", snapshot.pendingSupply().toPlainString()),
                    Placeholder.of("total", snapshot.totalSupply().toPlainString()), Placeholder.of("inflation", snapshot.inflationRate().toPlainString())));
        }));
    }
    private CompletionStage<Void> auditAdmin(CommandSender sender, String action, String targetType, String targetId, Map<String, String> details) {
        // Console actions get a name-based UUID built from a fixed string. The same input always
        // gives the same UUID, so every console action is recorded under one stable actor id.
        UUID actor = playerId(sender) == null ? UUID.nameUUIDFromBytes("ledgerune:console".getBytes(StandardCharsets.UTF_8)) : playerId(sender);
        // The server name is recorded with each admin action as its origin.
        return api.audit().record(actor, action, targetType, targetId, details, Bukkit.getServer().getName());
    }
    private CurrencyDefinition withActive(CurrencyDefinition currency, boolean active) {
        // The definition is rebuilt field by field with only the active flag replaced. Any new
        // field added to CurrencyDefinition has to be added here too, or the constructor call will
        // no longer compile.
        return new CurrencyDefinition(currency.id(), currency.code(), currency.name(), currency.pluralName(), currency.symbol(), currency.decimalPlaces(), currency.minimumTransaction(), currency.maximumTransaction(), currency.displayFormat(), currency.roundingMode(), currency.usagePermission(), currency.transferPermission(), currency.conversionPermission(), currency.exchangeRate(), currency.buySpread(), currency.sellSpread(), currency.issuanceFee(), currency.conversionFee(), active, currency.premium(), currency.tradable(), currency.transferable(), currency.convertible(), currency.metadata());
    }
    private void adminBalance(CommandSender sender, String[] args, boolean give) {
        // give and take each have their own node. The form is "admin give|take <player> <amount>
        // [currency]".
        if (!permission(sender, give ? "ledgerune.admin.give" : "ledgerune.admin.take")) return; if (args.length < 4) { send(sender, "help.admin"); return; }
        // The player must be online or in the server's name cache. cachedPlayer does not look up
        // unknown names.
        OfflinePlayer target = cachedPlayer(args[2]); if (target == null) { send(sender, "general.player-not-found", Placeholder.of("player", args[2])); return; }
        BigDecimal amount = parseAmount(sender, args[3]); if (amount == null) return; String code = args.length >= 5 ? args[4] : defaultCurrency;
        // The actor is worked out the same way as in auditAdmin: the player's UUID, or the fixed
        // console UUID.
        UUID actor = playerId(sender) == null ? UUID.nameUUIDFromBytes("ledgerune:console".getBytes(StandardCharsets.UTF_8)) : playerId(sender);
        // Each admin operation gets a fresh random idempotency key, so running the command twice
        // moves the money twice.
        var operation = give ? api.economy().deposit(target.getUniqueId(), amount, code, actor, "Administrative deposit", "command:admin:give:" + UUID.randomUUID())
                : api.economy().withdraw(target.getUniqueId(), amount, code, actor, "Administrative withdrawal", "command:admin:take:" + UUID.randomUUID());
        // The operation and the currency lookup are joined so the net amount can be formatted with
        // the currency's rules.
        operation.thenCombine(api.currencies().find(code), AdminBalanceResult::new).whenComplete((result, error) -> onMain(() -> {
            if (error != null) { handleError(sender, error); return; } String formatted = currencyFormatter.format(result.transaction().netAmount(), result.currency().orElseThrow(), locale(sender));
            send(sender, give ? "economy.deposit.success" : "economy.withdrawal.success", Placeholder.of("amount", formatted), Placeholder.of("player", displayName(target)));
        }));
    }
    private void adminStatus(CommandSender sender, String[] args, boolean freeze) {
        // Freezing works on an account UUID, not a player name, and needs ledgerune.admin.account.
        if (!permission(sender, "ledgerune.admin.account")) return; if (args.length < 3) { send(sender, "help.admin"); return; }
        UUID id; try { id = UUID.fromString(args[2]); } catch (IllegalArgumentException error) { send(sender, "general.account-not-found"); return; }
        UUID actor = playerId(sender) == null ? UUID.nameUUIDFromBytes("ledgerune:console".getBytes(StandardCharsets.UTF_8)) : playerId(sender);
        // freeze and unfreeze both return the changed account, whose id is echoed back in the
        // confirmation.
        var operation = freeze ? api.accounts().freeze(id, actor) : api.accounts().unfreeze(id, actor);
        operation.whenComplete((account, error) -> onMain(() -> {
            if (error != null) handleError(sender, error); else send(sender, freeze ? "account.frozen" : "account.unfrozen", Placeholder.of("account", account.id()));
        }));
    }
    /**
     * Sends the no-permission message itself, so a caller only needs to return when this is false.
     */
    private boolean permission(CommandSender sender, String permission) { if (sender.hasPermission(permission)) return true; send(sender, "general.no-permission"); return false; }
    /**
     * Accepts only positive amounts with no more fractional digits than MonetaryPolicy.MAX_SCALE.
     * For example, "0" and "-5" fail, and "1.005" has scale 3 and passes only if the maximum is at
     * least 3. Exponent input such as "1E3" has a negative scale and passes.
     */
    private BigDecimal parseAmount(CommandSender sender, String raw) { try { BigDecimal amount = new BigDecimal(raw); if (amount.signum() <= 0 || amount.scale() > MonetaryPolicy.MAX_SCALE) throw new NumberFormatException(); return amount; } catch (NumberFormatException error) { send(sender, "general.invalid-number", Placeholder.of("input", raw)); return null; } }
    private void handleError(CommandSender sender, Throwable throwable) {
        // Only LedgeruneException codes listed here get a specific message. Any other code, and
        // any other exception type except the locale case below, is logged as unexpected.
        Throwable error = unwrap(throwable); if (error instanceof LedgeruneException ledgerune) { switch (ledgerune.code()) {
            // Running below a minimum balance is reported with the same text as plain insufficient
            // funds.
            case "INSUFFICIENT_FUNDS", "MINIMUM_BALANCE" -> send(sender, "economy.transfer.insufficient-funds");
            case "SELF_TRANSFER" -> send(sender, "economy.transfer.self");
            case "TRANSACTION_LIMIT", "DAILY_LIMIT" -> send(sender, "economy.transfer.limit");
            case "ACCOUNT_DEBIT_BLOCKED", "ACCOUNT_CREDIT_BLOCKED", "INVALID_ACCOUNT_TRANSITION" -> send(sender, "account.invalid-state");
            // The failing code is not available at this point, so the placeholder is filled with
            // "?".
            case "CURRENCY_NOT_FOUND" -> send(sender, "general.currency-not-found", Placeholder.of("currency", "?"));
            case "CURRENCY_NOT_TRANSFERABLE" -> send(sender, "economy.transfer.disabled-currency"); case "CONVERSION_DISABLED" -> send(sender, "currency.conversion-disabled");
            case "CURRENCY_EXISTS" -> send(sender, "admin.currency-exists");
            case "ALREADY_COMPENSATED" -> send(sender, "economy.compensation.already-completed"); case "ACCOUNT_NOT_FOUND" -> send(sender, "general.account-not-found");
            // A purchase of one's own listing reuses the self-transfer message.
            case "LISTING_NOT_FOUND", "LISTING_NOT_ACTIVE" -> send(sender, "marketplace.invalid-listing"); case "SELF_PURCHASE" -> send(sender, "economy.transfer.self");
            default -> unexpected(sender, error);
        }; return; }
        // An unknown locale is recognised by the exception's message prefix. The text from
        // character 20 onward is shown as the rejected locale, so this depends on the exact
        // wording of that message.
        if (error instanceof IllegalArgumentException && error.getMessage() != null && error.getMessage().startsWith("Unsupported locale")) { send(sender, "language.invalid", Placeholder.of("locale", error.getMessage().substring(20))); return; }
        unexpected(sender, error);
    }
    /**
     * A short random reference is written to the server log with the full stack trace and shown to
     * the sender. A player's report can then be matched to the log entry.
     */
    private void unexpected(CommandSender sender, Throwable error) { String reference = UUID.randomUUID().toString().substring(0, 8); plugin.getLogger().log(Level.SEVERE, "Financial operation failed [reference=" + reference + "]", error); send(sender, "general.error", Placeholder.of("error_id", reference)); }
    // Strips the async wrappers so the original failure can be inspected
    private Throwable unwrap(Throwable error) { Throwable current = error; while ((current instanceof CompletionException || current instanceof ExecutionException) && current.getCause() != null) current = current.getCause(); return current; }
    /**
     * Players get messages in their client locale, and everyone else in defaultLocale. The prefix
     * is rendered separately and put in front of every message.
     */
    private void send(CommandSender sender, String key, Placeholder... placeholders) { Component prefix; Component message; if (sender instanceof Player player) { prefix = api.languages().render(player.getUniqueId(), player.locale().toString(), "prefix"); message = api.languages().render(player.getUniqueId(), player.locale().toString(), key, placeholders); } else { prefix = api.languages().renderLocale(defaultLocale, "prefix"); message = api.languages().renderLocale(defaultLocale, key, placeholders); } sender.sendMessage(prefix.append(message)); }
    /**
     * Gives the same locale string that send uses, for formatting amounts and dates.
     */
    private String locale(CommandSender sender) { return sender instanceof Player player ? player.locale().toString() : defaultLocale; }
    /**
     * An exact online name match comes first. Otherwise only the server's offline cache is used,
     * so no remote lookup is made, and an unknown name returns null.
     */
    private OfflinePlayer cachedPlayer(String name) { Player online = Bukkit.getPlayerExact(name); return online != null ? online : Bukkit.getOfflinePlayerIfCached(name); }
    /**
     * Offline players the server never saw a name for can have a null name, so their UUID string
     * is shown instead.
     */
    private String displayName(OfflinePlayer player) { return player.getName() == null ? player.getUniqueId().toString() : player.getName(); }
    /**
     * Null marks the console or another non-player sender. auditAdmin and the balance permission
     * check depend on that.
     */
    private UUID playerId(CommandSender sender) { return sender instanceof Player player ? player.getUniqueId() : null; }
    /**
     * Callbacks are dropped if the plugin has been disabled in the meantime, since the scheduler
     * would refuse the task. They run inline when already on the main thread, and otherwise on the
     * next server tick.
     */
    private void onMain(Runnable action) { if (!plugin.isEnabled()) return; if (Bukkit.isPrimaryThread()) action.run(); else Bukkit.getScheduler().runTask(plugin, action); }
    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        // The first-level suggestions use the "market" and "bank" aliases, and the second-level
        // branches below match only those spellings. "admin" is suggested only to holders of
        // ledgerune.admin.
        List<String> suggestions = new ArrayList<>(); if (args.length == 1) { suggestions.addAll(List.of("balance", "pay", "statement", "currency", "language", "menu", "market", "bank", "help")); if (sender.hasPermission("ledgerune.admin")) suggestions.add("admin"); }
        else if (args.length == 2 && args[0].equalsIgnoreCase("language")) suggestions.addAll(List.of("list", "set", "reset"));
        else if (args.length == 3 && args[0].equalsIgnoreCase("language") && args[1].equalsIgnoreCase("set")) suggestions.addAll(api.languages().locales());
        else if (args.length == 2 && args[0].equalsIgnoreCase("currency")) suggestions.addAll(List.of("list", "convert"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("ledgerune.admin")) suggestions.addAll(List.of("give", "take", "freeze", "unfreeze", "currency", "integrity", "supply", "reload"));
        else if (args.length == 3 && args[0].equalsIgnoreCase("admin") && sender.hasPermission("ledgerune.admin") && args[1].equalsIgnoreCase("currency")) suggestions.addAll(List.of("create", "enable", "disable"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("market")) suggestions.addAll(List.of("browse", "sell", "buy", "claim"));
        else if (args.length == 2 && args[0].equalsIgnoreCase("bank")) suggestions.addAll(List.of("menu", "create", "open", "pin"));
        else if (args[0].equalsIgnoreCase("pay") && args.length == 2 || args[0].equalsIgnoreCase("balance") && args.length == 2) Bukkit.getOnlinePlayers().forEach(player -> suggestions.add(player.getName()));
        // The last argument, lowercased, is used as a prefix filter, and the matches are sorted.
        // An empty last argument matches every suggestion.
        String prefix = args[args.length - 1].toLowerCase(Locale.ROOT); return suggestions.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(prefix)).sorted().toList(); }
    /**
     * Holds the account, page and definition produced by the statement chain, so the callback gets
     * all three at once.
     */
    private record StatementResult(Account account, Page<FinancialTransaction> history, CurrencyDefinition currency) {}
    /**
     * Pairs a balance with its currency lookup. The Optional stays empty for an unknown code,
     * which balance() reports.
     */
    private record BalanceResult(BigDecimal balance, Optional<CurrencyDefinition> currency) {}
    /**
     * Pairs a completed transfer with its currency lookup so the net amount can be formatted.
     */
    private record PaymentResult(FinancialTransaction transaction, Optional<CurrencyDefinition> currency) {}
    /**
     * Pairs the executed conversion with the separately requested quote whose figures are shown.
     */
    private record ConversionResult(FinancialTransaction transaction, CurrencyService.ConversionQuote quote) {}
    /**
     * Pairs an admin deposit or withdrawal with its currency lookup for formatting.
     */
    private record AdminBalanceResult(FinancialTransaction transaction, Optional<CurrencyDefinition> currency) {}
}
