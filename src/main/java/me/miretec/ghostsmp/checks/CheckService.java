/*
 * Turns money into paper check items and back again. writeCheck withdraws a normalized amount from
 * the player's economy balance, stores a new random id with that amount in CheckStorage, and
 * returns a paper item that carries the id in its persistent data. cashCheck reads the id back
 * from an item, removes the stored record and deposits the stored amount. The storage record, not
 * the item, therefore decides the payout, and a second cash of the same id finds nothing. Both
 * public methods are synchronized on the service, so a write and a cash never interleave.
 */
package me.miretec.ghostsmp.checks;

import java.util.List;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.CheckStorage;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CheckService {
    private final GhostSMP plugin;
    private final CheckStorage storage;
    /**
     * Plugin-namespaced persistent-data keys; cashCheck finds checks only through the id key, so
     * renaming it leaves existing check items unreadable.
     */
    private final NamespacedKey checkIdKey;
    private final NamespacedKey checkAmountKey;

    public CheckService(GhostSMP plugin, CheckStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.checkIdKey = new NamespacedKey(plugin, "check_id");
        this.checkAmountKey = new NamespacedKey(plugin, "check_amount");
    }

    public synchronized WriteResult writeCheck(Player player, double amount) {
        double normalizedAmount = NumberUtils.normalizeAmount(amount);
        // The money is taken before the record exists; a false from withdraw stops here with no
        // item and no stored check.
        if (!plugin.getEconomyManager().withdraw(player.getUniqueId(), normalizedAmount)) {
            return new WriteResult(WriteStatus.INSUFFICIENT_FUNDS, null, normalizedAmount);
        }

        UUID checkId = UUID.randomUUID();
        // If storing the check throws, the catch deposits the same normalized amount back and
        // rethrows, so the balance is restored before the caller sees the exception.
        try {
            storage.addCheck(checkId, normalizedAmount);
        } catch (RuntimeException exception) {
            plugin.getEconomyManager().deposit(player.getUniqueId(), normalizedAmount);
            throw exception;
        }
        return new WriteResult(WriteStatus.SUCCESS, createCheckItem(checkId, normalizedAmount), normalizedAmount);
    }

    public synchronized CashResult cashCheck(Player player, ItemStack itemStack) {
        UUID checkId = readCheckId(itemStack);
        if (checkId == null) {
            return new CashResult(CashStatus.INVALID_ITEM, 0.0D);
        }

        // Removing rather than reading the record is what makes each check single-use. A null
        // covers both an id that was never stored and one already cashed, and only the stored
        // amount is paid.
        Double amount = storage.removeCheck(checkId);
        if (amount == null) {
            return new CashResult(CashStatus.ALREADY_CASHED_OR_INVALID, 0.0D);
        }

        plugin.getEconomyManager().deposit(player.getUniqueId(), amount);
        return new CashResult(CashStatus.SUCCESS, amount);
    }

    private ItemStack createCheckItem(UUID checkId, double amount) {
        ItemStack itemStack = new ItemStack(Material.PAPER);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        String formattedAmount = plugin.getCurrencySymbol() + MessageUtils.formatAmount(amount);
        meta.displayName(Component.text("check", NamedTextColor.GOLD));
        meta.lore(List.of(
                Component.text("Amount: " + formattedAmount, NamedTextColor.GREEN)
        ));
        meta.getPersistentDataContainer().set(checkIdKey, PersistentDataType.STRING, checkId.toString());
        meta.getPersistentDataContainer().set(checkAmountKey, PersistentDataType.DOUBLE, NumberUtils.normalizeAmount(amount));
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private UUID readCheckId(ItemStack itemStack) {
        // Only paper items with metadata can hold a check id; anything else is rejected before the
        // persistent data is touched.
        if (itemStack == null || itemStack.getType() != Material.PAPER || !itemStack.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        String rawCheckId = meta.getPersistentDataContainer().get(checkIdKey, PersistentDataType.STRING);
        if (rawCheckId == null) {
            return null;
        }

        // A malformed id string is reported as an invalid item instead of letting the parse
        // exception escape.
        try {
            return UUID.fromString(rawCheckId);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public enum WriteStatus {
        SUCCESS,
        INSUFFICIENT_FUNDS
    }

    public record WriteResult(WriteStatus status, ItemStack itemStack, double amount) {
    }

    public enum CashStatus {
        SUCCESS,
        INVALID_ITEM,
        ALREADY_CASHED_OR_INVALID
    }

    public record CashResult(CashStatus status, double amount) {
    }
}
