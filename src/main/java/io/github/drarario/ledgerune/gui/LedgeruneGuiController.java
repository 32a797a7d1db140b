/*
 * Builds three chest menus for players (a dashboard, a bank and account list, and a PIN keypad)
 * and handles their clicks. Each open method fetches its data asynchronously through the API, then
 * hops onto the server main thread through onMain before it touches inventories or the player.
 * Each menu is tagged with a private holder type. The event handlers recognise a menu by that
 * holder, cancel every click and drag, and dispatch on the raw slot. Failures are logged under a
 * short random reference, and the player is shown the same reference.
 */
package io.github.drarario.ledgerune.gui;

import io.github.drarario.ledgerune.api.LedgeruneAPI;
import io.github.drarario.ledgerune.api.service.BankService;
import io.github.drarario.ledgerune.domain.account.Account;
import io.github.drarario.ledgerune.domain.banking.Bank;
import io.github.drarario.ledgerune.domain.marketplace.ItemDelivery;
import io.github.drarario.ledgerune.localization.Placeholder;
import io.github.drarario.ledgerune.marketplace.ItemPayloadCodec;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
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
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.NotNull;

public final class LedgeruneGuiController implements Listener {

    // Keypad layout: inventory slot -> PIN digit
    private static final Map<Integer, Character> PIN_DIGITS = Map.of(
        10, '1', 11, '2', 12, '3',
        19, '4', 20, '5', 21, '6',
        28, '7', 29, '8', 30, '9',
        38, '0'
    );

    private final Plugin plugin;
    private final LedgeruneAPI api;
    private final ItemPayloadCodec itemCodec;
    /**
     * Currency code used for the dashboard balance lookup and shown beside that balance.
     */
    private final String defaultCurrency;

    public LedgeruneGuiController(Plugin plugin, LedgeruneAPI api, ItemPayloadCodec itemCodec,
                                  String defaultCurrency) {
        this.plugin = plugin;
        this.api = api;
        this.itemCodec = itemCodec;
        this.defaultCurrency = defaultCurrency;
    }

    public void openDashboard(Player player) {
        // The balance and delivery lookups start together. allOf fails if either one fails, so the
        // join calls inside the callback only run once both have completed normally.
        CompletableFuture<BigDecimal> balance = api.economy()
            .balance(player.getUniqueId(), defaultCurrency).toCompletableFuture();
        // Without a marketplace service the delivery count is simply zero. The lookup is capped at
        // 100, so the dashboard never shows more than 100.
        CompletableFuture<List<ItemDelivery>> deliveries = api.marketplace()
            .map(service -> service.pendingDeliveries(player.getUniqueId(), 100).toCompletableFuture())
            .orElseGet(() -> CompletableFuture.completedFuture(List.of()));
        CompletableFuture.allOf(balance, deliveries).whenComplete((ignored, error) -> onMain(() -> {
            // The player may have logged off while the data loaded. In that case the menu is
            // dropped silently, and only real errors are reported.
            if (error != null || !player.isOnline()) {
                if (error != null) report(player, error);
                return;
            }
            DashboardHolder holder = new DashboardHolder();
            Inventory inventory = Bukkit.createInventory(holder, 27, message(player, "gui.dashboard.title"));
            // The holder must exist before createInventory, so the inventory is linked back to it
            // afterwards.
            holder.inventory = inventory;
            // Slots 11, 13, 15 and 22 sit in the middle of a three-row chest. The click handler
            // reacts only to 13, 15 and 22. stripTrailingZeros with toPlainString turns 12.500
            // into "12.5" and 1E+2 into "100".
            inventory.setItem(11, item(Material.GOLD_INGOT, message(player, "gui.dashboard.balance"), List.of(
                message(player, "gui.dashboard.balance-value",
                    Placeholder.of("balance", balance.join().stripTrailingZeros().toPlainString()),
                    Placeholder.of("currency", defaultCurrency)))));
            inventory.setItem(13, item(Material.ENDER_CHEST, message(player, "gui.dashboard.banking"), List.of(
                message(player, "gui.dashboard.click-open"))));
            inventory.setItem(15, item(Material.CHEST, message(player, "gui.dashboard.deliveries"), List.of(
                message(player, "gui.dashboard.delivery-count",
                    Placeholder.of("count", deliveries.join().size())),
                message(player, "gui.dashboard.click-claim"))));
            inventory.setItem(22, item(Material.BARRIER, message(player, "gui.common.close"), List.of()));
            player.openInventory(inventory);
        }));
    }

    public void openBanking(Player player) {
        Optional<BankService> service = api.banks();
        if (service.isEmpty()) {
            send(player, "banking.disabled");
            return;
        }
        CompletableFuture<List<Bank>> banks = service.get().listBanks().toCompletableFuture();
        CompletableFuture<List<Account>> accounts = service.get().accounts(player.getUniqueId()).toCompletableFuture();
        CompletableFuture.allOf(banks, accounts).whenComplete((ignored, error) -> onMain(() -> {
            if (error != null || !player.isOnline()) {
                if (error != null) report(player, error);
                return;
            }
            BankHolder holder = new BankHolder();
            Inventory inventory = Bukkit.createInventory(holder, 54, message(player, "gui.bank.title"));
            holder.inventory = inventory;
            // Banks fill slots 0 to 17, at most 18 of them. They are display only; no click action
            // is bound to them.
            int slot = 0;
            for (Bank bank : banks.join().stream().limit(18).toList()) {
                inventory.setItem(slot++, item(Material.GOLD_BLOCK,
                    message(player, "gui.bank.bank-name", Placeholder.of("bank", bank.name())), List.of(
                        message(player, "gui.bank.bank-id", Placeholder.of("bank_id", bank.id().toString())))));
            }
            // Accounts fill slots 27 to 44, at most 18, so they never reach the close button at
            // 49. Each slot is recorded in accountSlots so that a click can resolve the account
            // id.
            slot = 27;
            for (Account account : accounts.join().stream().limit(18).toList()) {
                holder.accountSlots.put(slot, account.id());
                inventory.setItem(slot++, item(Material.CHEST,
                    message(player, "gui.bank.account-name", Placeholder.of("currency", account.currencyCode())),
                    List.of(message(player, "gui.bank.account-balance", Placeholder.of("balance",
                            account.availableBalance().stripTrailingZeros().toPlainString())),
                        message(player, "gui.bank.account-id", Placeholder.of("account", account.id().toString())),
                        message(player, "gui.bank.pin-hint"))));
            }
            inventory.setItem(49, item(Material.BARRIER, message(player, "gui.common.close"), List.of()));
            player.openInventory(inventory);
        }));
    }

    public void openPinSetup(Player player, UUID accountId) {
        if (api.banks().isEmpty()) {
            send(player, "banking.disabled");
            return;
        }
        api.accounts().find(accountId).whenComplete((found, error) -> onMain(() -> {
            if (error != null) {
                report(player, error);
                return;
            }
            // An account that is missing or owned by someone else gets the same denial, so the
            // check does not reveal whether an id exists.
            if (found.isEmpty() || !found.get().ownerId().equals(player.getUniqueId())) {
                send(player, "banking.access-denied");
                return;
            }
            PinHolder holder = new PinHolder(accountId);
            Inventory inventory = Bukkit.createInventory(holder, 45, message(player, "gui.pin.title"));
            holder.inventory = inventory;
            // The keypad uses the ten digit slots plus clear at 40 and confirm at 42. The entry
            // indicator goes in slot 16.
            PIN_DIGITS.forEach((slot, digit) -> inventory.setItem(slot,
                item(Material.PAPER, Component.text(digit.toString()), List.of())));
            inventory.setItem(40, item(Material.REDSTONE, message(player, "gui.pin.clear"), List.of()));
            inventory.setItem(42, item(Material.LIME_DYE, message(player, "gui.pin.confirm"), List.of()));
            updatePinIndicator(player, holder);
            player.openInventory(inventory);
        }));
    }

    public void claimDeliveries(Player player) {
        if (api.marketplace().isEmpty()) {
            send(player, "marketplace.disabled");
            return;
        }
        // Up to 100 pending deliveries are claimed strictly one after another, because each
        // claimOne starts only when the previous step completes. Only claims that report true are
        // counted: with three deliveries where the second is not reserved, the count ends at 2. If
        // any claim fails exceptionally, the remaining deliveries are not attempted and an error
        // is reported instead of a count.
        api.marketplace().orElseThrow().pendingDeliveries(player.getUniqueId(), 100)
            .thenCompose(deliveries -> {
                if (deliveries.isEmpty()) return CompletableFuture.completedFuture(0);
                CompletableFuture<Integer> chain = CompletableFuture.completedFuture(0);
                for (ItemDelivery delivery : deliveries) {
                    chain = chain.thenCompose(count -> claimOne(player, delivery)
                        .thenApply(delivered -> delivered ? count + 1 : count));
                }
                return chain;
            })
            .whenComplete((count, error) -> onMain(() -> {
                if (error != null) {
                    report(player, error);
                    return;
                }
                // A count of zero also covers the case where deliveries existed but none could be
                // reserved.
                if (count == 0) {
                    send(player, "marketplace.deliveries-empty");
                } else {
                    send(player, "marketplace.deliveries-claimed", Placeholder.of("count", count));
                }
            }));
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory top = event.getView().getTopInventory();
        // Only menus built here are affected. They are cancelled before any other check, so no
        // item can be taken or placed in them.
        if (!(top.getHolder() instanceof LedgeruneHolder holder)) return;
        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) return;
        // Raw slots at or beyond the top inventory's size belong to the player's own inventory,
        // and negative slots are clicks outside the window. Both are ignored.
        if (event.getRawSlot() < 0 || event.getRawSlot() >= top.getSize()) return;
        int slot = event.getRawSlot();
        if (holder instanceof DashboardHolder) {
            if (slot == 13) openBanking(player);
            else if (slot == 15) claimDeliveries(player);
            else if (slot == 22) player.closeInventory();
            return;
        }
        if (holder instanceof BankHolder bank) {
            if (slot == 49) player.closeInventory();
            else if (bank.accountSlots.containsKey(slot)) openPinSetup(player, bank.accountSlots.get(slot));
            return;
        }
        if (holder instanceof PinHolder pin) handlePinClick(player, pin, slot);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof LedgeruneHolder) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Zeroes any partly typed digits when the keypad closes, including the close that confirm
        // triggers.
        if (event.getInventory().getHolder() instanceof PinHolder pin) pin.clear();
    }

    /**
     * Resolves to true only when the delivery was reserved, handed out and marked delivered. It
     * resolves to false when reservation is refused or the player went offline; in the offline
     * case the delivery is marked failed, whatever that marking returns. It fails with the decode
     * or delivery error after marking the delivery failed; any error from that marking is ignored
     * in favour of the original one.
     */
    private CompletionStage<Boolean> claimOne(Player player, ItemDelivery delivery) {
        return api.marketplace().orElseThrow()
            .reserveDelivery(delivery.id(), player.getUniqueId())
            .thenCompose(reserved -> {
                if (!reserved) return CompletableFuture.completedFuture(false);
                CompletableFuture<Boolean> result = new CompletableFuture<>();
                // Giving items must happen on the main thread, so the reservation result is
                // carried over there and reported back through a manually completed future.
                onMain(() -> {
                    if (!player.isOnline()) {
                        api.marketplace().orElseThrow().markDeliveryFailed(delivery.id(), player.getUniqueId())
                            .whenComplete((ignored, error) -> result.complete(false));
                        return;
                    }
                    try {
                        deliver(player, itemCodec.decode(delivery.itemPayload()), delivery.quantity());
                        // The items are already in the player's inventory at this point. If
                        // marking them delivered fails, the claim completes exceptionally with
                        // that marking error.
                        api.marketplace().orElseThrow().markDelivered(delivery.id(), player.getUniqueId())
                            .whenComplete((ignored, error) -> {
                                if (error == null) result.complete(true);
                                else result.completeExceptionally(error);
                            });
                    } catch (RuntimeException error) {
                        api.marketplace().orElseThrow().markDeliveryFailed(delivery.id(), player.getUniqueId())
                            .whenComplete((ignored, markingError) -> result.completeExceptionally(error));
                    }
                });
                return result;
            });
    }

    /**
     * Splits the quantity into stacks no larger than the item's maximum stack size, so 100 items
     * with a limit of 64 become 64 and then 36. A quantity of zero or less adds nothing. Anything
     * that does not fit is dropped at the player's location.
     */
    private void deliver(Player player, ItemStack template, int quantity) {
        int remaining = quantity;
        while (remaining > 0) {
            ItemStack stack = template.clone();
            stack.setAmount(Math.min(remaining, stack.getMaxStackSize()));
            remaining -= stack.getAmount();
            Map<Integer, ItemStack> leftovers = player.getInventory().addItem(stack);
            leftovers.values().forEach(item -> player.getWorld().dropItemNaturally(player.getLocation(), item));
        }
    }

    /**
     * Digits are appended until the holder's twelve-character buffer is full, and further presses
     * are ignored. Confirm requires at least four digits and otherwise leaves the entry in place.
     */
    private void handlePinClick(Player player, PinHolder holder, int slot) {
        Character digit = PIN_DIGITS.get(slot);
        if (digit != null) {
            holder.append(digit);
            updatePinIndicator(player, holder);
        } else if (slot == 40) {
            holder.clear();
            updatePinIndicator(player, holder);
        } else if (slot == 42) {
            if (holder.length < 4) {
                send(player, "banking.pin-too-short");
                return;
            }
            // The copy must be taken before closeInventory, because closing fires
            // onInventoryClose, which wipes the buffer. The account id is still readable after
            // clearing.
            char[] secret = holder.copyAndClear();
            player.closeInventory();
            api.banks().orElseThrow().setPin(holder.accountId, player.getUniqueId(), secret)
                .whenComplete((ignored, error) -> onMain(() -> {
                    if (error != null) report(player, error);
                    else send(player, "banking.pin-set");
                }));
        }
    }

    /**
     * Shows one bullet per entered digit and never the digits themselves, so five presses display
     * five bullets and a count of 5.
     */
    private void updatePinIndicator(Player player, PinHolder holder) {
        List<Component> lore = List.of(message(player, "gui.pin.length",
            Placeholder.of("count", holder.length)));
        holder.inventory.setItem(16, item(Material.NAME_TAG, Component.text("•".repeat(holder.length)), lore));
    }

    private ItemStack item(Material material, Component name, List<Component> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(name);
        // Lore is set only when there are lines, so an empty list leaves the item's lore
        // untouched.
        if (!lore.isEmpty()) meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private Component message(Player player, String key, Placeholder... placeholders) {
        return api.languages().render(player.getUniqueId(), player.locale().toString(), key, placeholders);
    }

    private void send(Player player, String key, Placeholder... placeholders) {
        // Every chat message is the localised prefix followed by the rendered key.
        player.sendMessage(message(player, "prefix").append(message(player, key, placeholders)));
    }

    private void report(Player player, Throwable error) {
        // The first eight characters of a random UUID give a short reference. The player quotes
        // it, and it matches the logged entry.
        String reference = UUID.randomUUID().toString().substring(0, 8);
        plugin.getLogger().log(Level.SEVERE, "Inventory operation failed [reference=" + reference + "]", unwrap(error));
        send(player, "general.error", Placeholder.of("error_id", reference));
    }

    /**
     * Strips CompletionException and ExecutionException wrappers so the log shows the underlying
     * failure. It stops at a wrapper that has no cause.
     */
    private Throwable unwrap(Throwable error) {
        Throwable current = error;
        while ((current instanceof CompletionException
            || current instanceof ExecutionException) && current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

    /**
     * Runs the task immediately on the main thread, or otherwise schedules it there through the
     * Bukkit scheduler.
     */
    private void onMain(Runnable task) {
        if (Bukkit.isPrimaryThread()) task.run();
        else Bukkit.getScheduler().runTask(plugin, task);
    }

    /**
     * Sealed to the three menu holders, so an instanceof check on a holder identifies any menu
     * built by this controller.
     */
    private sealed interface LedgeruneHolder extends InventoryHolder
        permits DashboardHolder, BankHolder, PinHolder {
    }

    private static final class DashboardHolder implements LedgeruneHolder {
        private Inventory inventory;

        @NotNull
        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static final class BankHolder implements LedgeruneHolder {
        /**
         * Maps chest slots to the account ids shown in them. It is filled only while the bank menu
         * is built.
         */
        private final Map<Integer, UUID> accountSlots = new HashMap<>();
        private Inventory inventory;

        @NotNull
        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    private static final class PinHolder implements LedgeruneHolder {
        private final UUID accountId;
        /**
         * Fixed capacity of twelve digits, which is the longest PIN the keypad can produce.
         */
        private final char[] digits = new char[12];
        private int length;
        private Inventory inventory;

        private PinHolder(UUID accountId) {
            this.accountId = accountId;
        }

        private void append(char digit) {
            if (length < digits.length) digits[length++] = digit;
        }

        /**
         * Returns exactly length characters and then wipes the buffer, so the returned array is
         * the only remaining copy of the entry.
         */
        private char[] copyAndClear() {
            char[] copy = Arrays.copyOf(digits, length);
            clear();
            return copy;
        }

        private void clear() {
            // Overwrites the stored digits rather than only resetting the length, so the old entry
            // does not linger in the array.
            Arrays.fill(digits, '\0');
            length = 0;
        }

        @NotNull
        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }
}
