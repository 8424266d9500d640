/*
 * Runs a chest-style sell menu for one player at a time. openMenu places the decoration and close
 * items and opens the view, and handleClick moves sellable stacks from the player's inventory into
 * input slots 0 through SellMenuHolder.INPUT_END_SLOT. The confirm slot sells those stacks through
 * the economy and the sale history. Every stack in an input slot carries preview data: its
 * original lore is saved in the item's persistent data and replaced by value lines, and
 * stripPreviewData restores it whenever an item leaves the menu or is compared. After each change
 * updateMenu rebuilds the previews and the summary and confirm items, and handleClose hands unsold
 * input stacks back to the player.
 */
package me.miretec.ghostsmp.sell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public final class SellMenuService {
    /**
     * Slots filled with blank gray panes in openMenu; clicks on them do nothing, since
     * handleTopInventoryClick acts only on input, confirm and close slots.
     */
    private static final int[] DECORATION_SLOTS = {45, 46, 48, 50, 51, 52};

    private final GhostSMP plugin;
    private final SellPriceService sellPriceService;
    /**
     * Marker byte on stacks that currently carry preview lore; applyPreviewData and
     * stripPreviewData both branch on whether it is present.
     */
    private final NamespacedKey previewKey;
    /**
     * Holds how many original lore lines were saved, so they can be read back in order by index.
     */
    private final NamespacedKey originalLoreSizeKey;
    private final NamespacedKey originalLoreLineKey;
    /**
     * Turns lore Components into JSON strings so they fit in STRING entries of the persistent data
     * container, and back again.
     */
    private final GsonComponentSerializer componentSerializer;

    public SellMenuService(GhostSMP plugin, SellPriceService sellPriceService) {
        this.plugin = plugin;
        this.sellPriceService = sellPriceService;
        this.previewKey = new NamespacedKey(plugin, "sell_preview");
        this.originalLoreSizeKey = new NamespacedKey(plugin, "sell_preview_original_lore_size");
        this.originalLoreLineKey = new NamespacedKey(plugin, "sell_preview_original_lore_");
        this.componentSerializer = GsonComponentSerializer.gson();
    }

    /**
     * Each call builds a fresh holder and inventory, so no menu is shared; updateMenu runs before
     * opening so the summary and confirm items exist on first view.
     */
    public void openMenu(Player player) {
        SellMenuHolder holder = new SellMenuHolder();
        Inventory inventory = holder.getInventory();

        for (int slot : DECORATION_SLOTS) {
            inventory.setItem(slot, createMenuItem(
                    Material.GRAY_STAINED_GLASS_PANE,
                    Component.text(" ", NamedTextColor.DARK_GRAY)
            ));
        }

        inventory.setItem(SellMenuHolder.CLOSE_SLOT, createMenuItem(
                Material.BARRIER,
                Component.text("Close", NamedTextColor.RED),
                Component.text("Return all items to your inventory.", NamedTextColor.GRAY)
        ));

        updateMenu(inventory);
        player.openInventory(inventory);
    }

    /**
     * Every click is cancelled first, so nothing moves through vanilla handling and items change
     * only through the explicit setItem calls below. Top-inventory slots go to
     * handleTopInventoryClick, and a supported click in the player's own inventory moves the
     * clicked stack into the menu.
     */
    public void handleClick(InventoryClickEvent event) {
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        if (!(event.getView().getTopInventory().getHolder() instanceof SellMenuHolder holder)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();

        // Raw slots below the top inventory's size belong to the menu; higher ones are the
        // player's inventory, and clicks outside both have no clicked inventory and stop at the
        // next check.
        if (rawSlot >= 0 && rawSlot < topInventory.getSize()) {
            handleTopInventoryClick(player, topInventory, holder, rawSlot);
            return;
        }

        if (event.getClickedInventory() == null) {
            return;
        }

        // Only plain and shift left/right clicks add items; other click kinds, such as number
        // keys, are ignored while staying cancelled.
        if (!isSupportedPlayerInventoryClick(event.getClick())) {
            return;
        }

        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots are skipped silently; only a real item that cannot be sold gets an error
        // message.
        if (!sellPriceService.isSellable(clickedItem)) {
            if (clickedItem != null && clickedItem.getType() != Material.AIR) {
                player.sendMessage(MessageUtils.error("That item cannot be sold."));
            }
            return;
        }

        // Comparing leftover with the starting amount separates three cases: nothing moved (menu
        // full), everything moved (slot cleared), or part moved. For example, 64 items where only
        // 20 fit return 44, so a clone with amount 44 is written back.
        int originalAmount = clickedItem.getAmount();
        int leftover = addToMenu(topInventory, clickedItem);

        if (leftover == originalAmount) {
            player.sendMessage(MessageUtils.error("The sell menu is full."));
            return;
        }

        if (leftover <= 0) {
            event.getClickedInventory().setItem(event.getSlot(), null);
        } else {
            ItemStack remaining = clickedItem.clone();
            remaining.setAmount(leftover);
            event.getClickedInventory().setItem(event.getSlot(), remaining);
        }

        updateMenu(topInventory);
    }

    /**
     * Drags are cancelled outright, so items reach the menu only through handleClick.
     */
    public void handleDrag(InventoryDragEvent event) {
        event.setCancelled(true);
    }

    /**
     * Hands every non-empty input slot back with its original lore restored, sellable or not, then
     * clears the slot so the same stack cannot be handed out twice.
     */
    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        Inventory inventory = event.getInventory();
        for (int slot = 0; slot <= SellMenuHolder.INPUT_END_SLOT; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                continue;
            }

            InventoryUtils.giveOrDrop(player, stripPreviewData(itemStack));
            inventory.setItem(slot, null);
        }
    }

    /**
     * Clicking a filled input slot returns that stack without preview lore and refreshes the
     * totals; the close slot calls closeInventory, which fires the inventory close event.
     */
    private void handleTopInventoryClick(Player player, Inventory inventory, SellMenuHolder holder, int rawSlot) {
        if (holder.isInputSlot(rawSlot)) {
            ItemStack itemStack = inventory.getItem(rawSlot);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                return;
            }

            InventoryUtils.giveOrDrop(player, stripPreviewData(itemStack));
            inventory.setItem(rawSlot, null);
            updateMenu(inventory);
            return;
        }

        if (rawSlot == SellMenuHolder.CONFIRM_SLOT) {
            sellMenuContents(player, inventory);
            return;
        }

        if (rawSlot == SellMenuHolder.CLOSE_SLOT) {
            player.closeInventory();
        }
    }

    /**
     * Sums each sellable input stack's price and clears its slot during the scan, then deposits
     * the total once and records one sale; non-sellable items stay where they are. For example,
     * stacks of 64 and 10 count as 74 items across 2 stacks.
     */
    private void sellMenuContents(Player player, Inventory inventory) {
        double totalValue = 0.0D;
        int soldItems = 0;
        int soldStacks = 0;

        for (int slot = 0; slot <= SellMenuHolder.INPUT_END_SLOT; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (!sellPriceService.isSellable(itemStack)) {
                continue;
            }

            totalValue += sellPriceService.getStackPrice(itemStack);
            soldItems += itemStack.getAmount();
            soldStacks++;
            inventory.setItem(slot, null);
        }

        // With nothing sellable, no money moves and nothing is recorded, but the menu is still
        // refreshed.
        if (soldItems == 0) {
            player.sendMessage(MessageUtils.error("Add sellable items to the menu first."));
            updateMenu(inventory);
            return;
        }

        plugin.getEconomyManager().deposit(player.getUniqueId(), totalValue);

        // The same SellResult feeds both the history record and the chat message, so they always
        // report the same totals.
        SellResult result = new SellResult(totalValue, soldItems, soldStacks);
        plugin.getSellHistoryService().recordSale(player.getUniqueId(), result, "sell");
        player.sendMessage(MessageUtils.success(
                "Sold " + result.itemCount()
                        + " item(s) across " + result.stackCount()
                        + " stack(s) for " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalEarned()) + "."
        ));
        updateMenu(inventory);
    }

    /**
     * Places sourceItem's amount into the input slots and returns how many did not fit, without
     * changing the source. A first pass tops up similar existing stacks and a second fills empty
     * slots. For example, 70 items with one slot holding 60 (max 64) add 4 there, then put 64 and
     * 2 into empty slots while any are free.
     */
    private int addToMenu(Inventory inventory, ItemStack sourceItem) {
        ItemStack baseItem = stripPreviewData(sourceItem);
        int remaining = baseItem.getAmount();

        for (int slot = 0; slot <= SellMenuHolder.INPUT_END_SLOT && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing == null || existing.getType() == Material.AIR) {
                continue;
            }

            // Both sides are stripped because menu stacks carry preview lore that the source
            // lacks, and isSimilar would otherwise never match them.
            ItemStack cleanedExisting = stripPreviewData(existing);
            if (!cleanedExisting.isSimilar(baseItem)) {
                continue;
            }

            int maxStackSize = cleanedExisting.getMaxStackSize();
            int freeSpace = maxStackSize - cleanedExisting.getAmount();
            if (freeSpace <= 0) {
                continue;
            }

            int transferAmount = Math.min(freeSpace, remaining);
            cleanedExisting.setAmount(cleanedExisting.getAmount() + transferAmount);
            // Written back through applyPreviewData so the value lines reflect the new amount.
            inventory.setItem(slot, applyPreviewData(cleanedExisting));
            remaining -= transferAmount;
        }

        for (int slot = 0; slot <= SellMenuHolder.INPUT_END_SLOT && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing != null && existing.getType() != Material.AIR) {
                continue;
            }

            // Each empty slot receives at most one full stack, so a large remainder is split
            // across several slots.
            int transferAmount = Math.min(baseItem.getMaxStackSize(), remaining);
            ItemStack movedStack = baseItem.clone();
            movedStack.setAmount(transferAmount);
            inventory.setItem(slot, applyPreviewData(movedStack));
            remaining -= transferAmount;
        }

        return remaining;
    }

    /**
     * Re-applies preview lore to every sellable input stack so the value lines track current
     * prices and amounts, and totals those stacks for the summary and confirm items. Non-sellable
     * items in input slots are neither changed nor counted.
     */
    private void updateMenu(Inventory inventory) {
        double totalValue = 0.0D;
        int sellableStacks = 0;
        int sellableItems = 0;

        for (int slot = 0; slot <= SellMenuHolder.INPUT_END_SLOT; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (!sellPriceService.isSellable(itemStack)) {
                continue;
            }

            // Strip then apply rebuilds the lore from the saved original lines, so repeated
            // refreshes never pile up extra value lines.
            inventory.setItem(slot, applyPreviewData(stripPreviewData(itemStack)));
            totalValue += sellPriceService.getStackPrice(itemStack);
            sellableStacks++;
            sellableItems += itemStack.getAmount();
        }

        inventory.setItem(SellMenuHolder.INFO_SLOT, createMenuItem(
                Material.PAPER,
                Component.text("Sale Summary", NamedTextColor.YELLOW),
                detailLine("Items: ", String.valueOf(sellableItems)),
                detailLine("Stacks: ", String.valueOf(sellableStacks)),
                detailLine("Total: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(totalValue)),
                Component.text("Left-click or shift-click sellable items", NamedTextColor.DARK_GRAY),
                Component.text("from your inventory to add them.", NamedTextColor.DARK_GRAY)
        ));

        inventory.setItem(SellMenuHolder.CONFIRM_SLOT, createMenuItem(
                Material.EMERALD,
                Component.text("Sell Items", NamedTextColor.GREEN),
                Component.text("Click to sell everything in the menu.", NamedTextColor.GRAY),
                detailLine("Current value: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(totalValue))
        ));
    }

    /**
     * Returns a clone whose lore is the item's original lore followed by a per-item value line and
     * a stack value line. The original is saved only when the marker is absent, so an item that is
     * already previewed keeps its true original and never saves preview lines as lore. An item
     * without meta comes back as an unchanged clone.
     */
    private ItemStack applyPreviewData(ItemStack itemStack) {
        ItemStack previewItem = itemStack.clone();
        ItemMeta meta = previewItem.getItemMeta();
        if (meta == null) {
            return previewItem;
        }

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        if (!dataContainer.has(previewKey, PersistentDataType.BYTE)) {
            // Missing lore is saved as size 0, which stripPreviewData turns back into no lore.
            List<Component> originalLore = meta.lore() != null ? new ArrayList<>(meta.lore()) : Collections.emptyList();
            dataContainer.set(previewKey, PersistentDataType.BYTE, (byte) 1);
            dataContainer.set(originalLoreSizeKey, PersistentDataType.INTEGER, originalLore.size());

            for (int index = 0; index < originalLore.size(); index++) {
                dataContainer.set(
                        new NamespacedKey(plugin, originalLoreLineKey.getKey() + index),
                        PersistentDataType.STRING,
                        componentSerializer.serialize(originalLore.get(index))
                );
            }
        }

        // The lore is always rebuilt from the saved copy rather than from the item's current lore.
        List<Component> lore = new ArrayList<>(readStoredLore(dataContainer));
        lore.add(detailLine(
                "Value: ",
                plugin.getCurrencySymbol()
                        + MessageUtils.formatAmount(sellPriceService.getUnitPrice(previewItem).orElse(0.0D))
                        + " each"
        ));
        lore.add(detailLine(
                "Stack Value: ",
                plugin.getCurrencySymbol()
                        + MessageUtils.formatAmount(sellPriceService.getStackPrice(previewItem))
        ));
        meta.lore(lore);
        previewItem.setItemMeta(meta);
        return previewItem;
    }

    /**
     * Returns a clone with the original lore restored and every preview entry removed: the marker,
     * the size and each indexed line. Unmarked items come back as plain clones, and an original of
     * zero lines ends with lore set to null.
     */
    private ItemStack stripPreviewData(ItemStack itemStack) {
        ItemStack cleanedItem = itemStack.clone();
        ItemMeta meta = cleanedItem.getItemMeta();
        if (meta == null) {
            return cleanedItem;
        }

        PersistentDataContainer dataContainer = meta.getPersistentDataContainer();
        if (!dataContainer.has(previewKey, PersistentDataType.BYTE)) {
            return cleanedItem;
        }

        Integer originalLoreSize = dataContainer.get(originalLoreSizeKey, PersistentDataType.INTEGER);
        List<Component> restoredLore = new ArrayList<>();
        // A marked item without a size entry ends with no lore; a missing line is skipped, but its
        // key is still removed.
        if (originalLoreSize != null) {
            for (int index = 0; index < originalLoreSize; index++) {
                String line = dataContainer.get(
                        new NamespacedKey(plugin, originalLoreLineKey.getKey() + index),
                        PersistentDataType.STRING
                );
                if (line != null) {
                    restoredLore.add(componentSerializer.deserialize(line));
                }
                dataContainer.remove(new NamespacedKey(plugin, originalLoreLineKey.getKey() + index));
            }
        }

        dataContainer.remove(previewKey);
        dataContainer.remove(originalLoreSizeKey);
        meta.lore(restoredLore.isEmpty() ? null : restoredLore);
        cleanedItem.setItemMeta(meta);
        return cleanedItem;
    }

    /**
     * Reads the same indexed lines as stripPreviewData but leaves the container unchanged; a
     * missing or non-positive size gives an empty list.
     */
    private List<Component> readStoredLore(PersistentDataContainer dataContainer) {
        Integer originalLoreSize = dataContainer.get(originalLoreSizeKey, PersistentDataType.INTEGER);
        if (originalLoreSize == null || originalLoreSize <= 0) {
            return Collections.emptyList();
        }

        List<Component> originalLore = new ArrayList<>(originalLoreSize);
        for (int index = 0; index < originalLoreSize; index++) {
            String serializedLine = dataContainer.get(
                    new NamespacedKey(plugin, originalLoreLineKey.getKey() + index),
                    PersistentDataType.STRING
            );
            if (serializedLine != null) {
                originalLore.add(componentSerializer.deserialize(serializedLine));
            }
        }

        return originalLore;
    }

    private boolean isSupportedPlayerInventoryClick(ClickType clickType) {
        return clickType == ClickType.LEFT
                || clickType == ClickType.RIGHT
                || clickType == ClickType.SHIFT_LEFT
                || clickType == ClickType.SHIFT_RIGHT;
    }

    /**
     * Gray label followed by a white value, used for every summary and price line.
     */
    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * List.of rejects null elements, so every lore line passed here must be non-null; a material
     * without meta is returned as a bare stack.
     */
    private ItemStack createMenuItem(Material material, Component name, Component... loreLines) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        meta.lore(List.of(loreLines));
        itemStack.setItemMeta(meta);
        return itemStack;
    }
}
