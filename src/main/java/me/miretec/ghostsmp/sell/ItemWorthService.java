/*
 * Appends a gray "Worth:" line with the unit sell price to the lore of items SellPriceService can
 * price, and removes it when an item is no longer priced. Before changing lore it saves the item's
 * own lines as Gson-serialised components, with their count, in persistent data, and sets a marker
 * byte. Reapplying rebuilds from that saved copy, so repeated refreshes never stack worth lines,
 * and stripping restores it. The refresh methods pass inventory slots, the cursor or a dropped
 * item through syncWorthLore and write the result back.
 */
package me.miretec.ghostsmp.sell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class ItemWorthService {
    private final GhostSMP plugin;
    private final SellPriceService sellPriceService;
    private final NamespacedKey worthKey;
    private final NamespacedKey originalLoreSizeKey;
    /**
     * Used only as a prefix: the line index is appended to its key string, giving one key per
     * saved line, such as block_worth_original_lore_0.
     */
    private final NamespacedKey originalLoreLineKey;
    private final GsonComponentSerializer componentSerializer;

    public ItemWorthService(GhostSMP plugin, SellPriceService sellPriceService) {
        this.plugin = plugin;
        this.sellPriceService = sellPriceService;
        this.worthKey = new NamespacedKey(plugin, "block_worth_lore");
        this.originalLoreSizeKey = new NamespacedKey(plugin, "block_worth_original_lore_size");
        this.originalLoreLineKey = new NamespacedKey(plugin, "block_worth_original_lore_");
        this.componentSerializer = GsonComponentSerializer.gson();
    }

    public void refreshPlayerInventory(Player player) {
        refreshInventory(player.getInventory());
        // The cursor item is not a slot of the player inventory, so it is synced on its own.
        player.setItemOnCursor(syncWorthLore(player.getItemOnCursor()));
    }

    public void refreshInventory(Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            // Every slot is written back, because syncWorthLore returns a new clone whenever it
            // changes an item.
            inventory.setItem(slot, syncWorthLore(inventory.getItem(slot)));
        }
    }

    public void refreshItemEntity(Item itemEntity) {
        itemEntity.setItemStack(syncWorthLore(itemEntity.getItemStack()));
    }

    public ItemStack syncWorthLore(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return itemStack;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        boolean annotated = dataContainer.has(worthKey, PersistentDataType.BYTE);
        boolean sellable = shouldShowWorth(itemStack);

        if (!sellable) {
            // An unpriced item without the marker is returned untouched; one still carrying the
            // marker gets its saved lore back.
            return annotated ? stripWorthLore(itemStack) : itemStack;
        }

        // Priced items are rebuilt even when already annotated, so the worth line follows price
        // changes.
        return applyWorthLore(itemStack);
    }

    private ItemStack applyWorthLore(ItemStack itemStack) {
        // Works on a clone, leaving the caller's stack unchanged.
        ItemStack worthItem = itemStack.clone();
        ItemMeta meta = worthItem.getItemMeta();
        if (meta == null) {
            return worthItem;
        }

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        // When already annotated, the current lore ends with an old worth line, so the saved
        // original is used; otherwise the present lore becomes the original.
        List<Component> originalLore = dataContainer.has(worthKey, PersistentDataType.BYTE)
                ? readStoredLore(dataContainer)
                : (meta.lore() == null ? Collections.emptyList() : new ArrayList<>(meta.lore()));

        // Old line keys are removed before the new count and lines are written, so no stale line
        // entries remain beyond the new count.
        clearStoredLore(dataContainer);
        dataContainer.set(worthKey, PersistentDataType.BYTE, (byte) 1);
        dataContainer.set(originalLoreSizeKey, PersistentDataType.INTEGER, originalLore.size());
        for (int index = 0; index < originalLore.size(); index++) {
            dataContainer.set(
                    new NamespacedKey(plugin, originalLoreLineKey.getKey() + index),
                    PersistentDataType.STRING,
                    componentSerializer.serialize(originalLore.get(index))
            );
        }

        List<Component> lore = new ArrayList<>(originalLore);
        lore.add(detailLine("Worth: ", plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(sellPriceService.getUnitPrice(worthItem).orElse(0.0D)) + " each"));
        meta.lore(lore);
        worthItem.setItemMeta(meta);
        return worthItem;
    }

    private ItemStack stripWorthLore(ItemStack itemStack) {
        ItemStack restoredItem = itemStack.clone();
        ItemMeta meta = restoredItem.getItemMeta();
        if (meta == null) {
            return restoredItem;
        }

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        List<Component> originalLore = readStoredLore(dataContainer);
        clearStoredLore(dataContainer);
        dataContainer.remove(worthKey);
        // An empty saved lore is restored as null, so the item ends up with no lore instead of an
        // empty list.
        meta.lore(originalLore.isEmpty() ? null : originalLore);
        restoredItem.setItemMeta(meta);
        return restoredItem;
    }

    private List<Component> readStoredLore(PersistentDataContainer dataContainer) {
        Integer originalLoreSize = dataContainer.get(originalLoreSizeKey, PersistentDataType.INTEGER);
        // A missing or non-positive count means nothing was saved, giving empty lore.
        if (originalLoreSize == null || originalLoreSize <= 0) {
            return Collections.emptyList();
        }

        List<Component> originalLore = new ArrayList<>(originalLoreSize);
        for (int index = 0; index < originalLoreSize; index++) {
            String serializedLine = dataContainer.get(
                    new NamespacedKey(plugin, originalLoreLineKey.getKey() + index),
                    PersistentDataType.STRING
            );
            // Missing line entries are skipped, so the result can be shorter than the stored
            // count.
            if (serializedLine != null) {
                originalLore.add(componentSerializer.deserialize(serializedLine));
            }
        }
        return originalLore;
    }

    private void clearStoredLore(PersistentDataContainer dataContainer) {
        Integer originalLoreSize = dataContainer.get(originalLoreSizeKey, PersistentDataType.INTEGER);
        if (originalLoreSize != null && originalLoreSize > 0) {
            for (int index = 0; index < originalLoreSize; index++) {
                dataContainer.remove(new NamespacedKey(plugin, originalLoreLineKey.getKey() + index));
            }
        }

        dataContainer.remove(originalLoreSizeKey);
    }

    private boolean shouldShowWorth(ItemStack itemStack) {
        Material type = itemStack.getType();
        // Requires both a material that exists as an item and a price for it.
        return type.isItem() && sellPriceService.getUnitPrice(itemStack).isPresent();
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
