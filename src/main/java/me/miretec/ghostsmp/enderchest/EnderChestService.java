/*
 * Serves each player's ender chest as a two-page, 90-slot menu. Opening first moves any vanilla
 * ender chest items into storage, then builds the requested page from stored contents plus a
 * control row. The click and drag handlers leave the 45 storage slots to normal item movement,
 * block the control row, and route shift-clicks from the player's inventory into storage slots.
 * Page buttons save the current page before switching. Each page maps to a 45-entry slice of the
 * stored array that starts at page times 45.
 */
package me.miretec.ghostsmp.enderchest;

import java.util.List;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.EnderChestStorage;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Paged ender chest backed by storage. The open menu holds copies, shared by all its viewers, which
 * are written back on page change and on close.
 */
public final class EnderChestService {
    private final GhostSMP plugin;
    private final EnderChestStorage storage;

    public EnderChestService(GhostSMP plugin, EnderChestStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public void openEnderChest(Player viewer, Player owner) {
        openEnderChest(viewer, owner, 0);
    }

    public void handleClick(InventoryClickEvent event) {
        // Events whose top inventory has any other holder are left alone.
        if (!(event.getView().getTopInventory().getHolder() instanceof EnderChestMenuHolder holder)) {
            return;
        }

        Inventory top = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Double-click collection can draw matching items out of any slot in the view, control row
        // included, so it is cancelled before any slot checks.
        if (event.getClick() == ClickType.DOUBLE_CLICK) {
            event.setCancelled(true);
            return;
        }

        // Raw slots at or above the top size belong to the player's own inventory; only
        // shift-clicks there are intercepted, and other clicks pass through.
        if (rawSlot >= top.getSize()) {
            if (event.isShiftClick()) {
                moveShiftClickedItemToStorage(event, top);
            }
            return;
        }

        // Negative raw slots, such as clicks outside the window, return without cancelling.
        if (rawSlot < 0 || rawSlot >= top.getSize()) {
            return;
        }

        // Storage slots keep normal behaviour; any click that gets past this check is in the
        // control row and is cancelled.
        if (holder.isStorageSlot(rawSlot)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        // Saving first writes this page's edits into storage, which openStoredPage then reads; the
        // page checks keep navigation between 0 and 1.
        if (rawSlot == EnderChestMenuHolder.PREVIOUS_SLOT && holder.getPage() > 0) {
            savePage(top, holder);
            openStoredPage(player, holder, holder.getPage() - 1);
            return;
        }

        if (rawSlot == EnderChestMenuHolder.NEXT_SLOT && holder.getPage() < 1) {
            savePage(top, holder);
            openStoredPage(player, holder, holder.getPage() + 1);
            return;
        }

        if (rawSlot == EnderChestMenuHolder.CLOSE_SLOT) {
            player.closeInventory();
        }
    }

    private void moveShiftClickedItemToStorage(InventoryClickEvent event, Inventory top) {
        // The default shift-move is cancelled so only addToStorageSlots picks the target, and it
        // writes only to slots 0-44.
        event.setCancelled(true);

        Inventory clickedInventory = event.getClickedInventory();
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedInventory == null || clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // A clone is placed into storage; what did not fit goes back into the clicked slot, or the
        // slot is cleared when all of it fit.
        ItemStack remaining = clickedItem.clone();
        addToStorageSlots(top, remaining);

        if (remaining.getAmount() <= 0) {
            clickedInventory.setItem(event.getSlot(), null);
        } else {
            clickedInventory.setItem(event.getSlot(), remaining);
        }
    }

    private void addToStorageSlots(Inventory top, ItemStack remaining) {
        // The first pass tops up similar stacks and the second fills empty slots, both within
        // slots 0-44. Moving 40 stone with 60 in slot 3 adds 4 there and leaves 36 for the first
        // empty slot. remaining is changed in place, so the caller sees what did not fit.
        for (int slot = 0; slot < EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE && remaining.getAmount() > 0; slot++) {
            ItemStack current = top.getItem(slot);
            if (current == null || current.getType() == Material.AIR || !current.isSimilar(remaining)) {
                continue;
            }

            int space = current.getMaxStackSize() - current.getAmount();
            if (space <= 0) {
                continue;
            }

            int transfer = Math.min(space, remaining.getAmount());
            current.setAmount(current.getAmount() + transfer);
            remaining.setAmount(remaining.getAmount() - transfer);
        }

        for (int slot = 0; slot < EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE && remaining.getAmount() > 0; slot++) {
            ItemStack current = top.getItem(slot);
            if (current != null && current.getType() != Material.AIR) {
                continue;
            }

            // Each empty slot gets at most one full stack of the item's max size, so an oversized
            // stack spreads over several slots.
            int transfer = Math.min(remaining.getMaxStackSize(), remaining.getAmount());
            ItemStack placed = remaining.clone();
            placed.setAmount(transfer);
            top.setItem(slot, placed);
            remaining.setAmount(remaining.getAmount() - transfer);
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof EnderChestMenuHolder holder)) {
            return;
        }

        int topSize = event.getView().getTopInventory().getSize();
        // Only top-inventory slots outside storage count, and one such slot cancels the whole
        // drag, including its parts over storage or the player's inventory.
        boolean touchedControlSlot = event.getRawSlots().stream().anyMatch(slot -> slot >= 0 && slot < topSize && !holder.isStorageSlot(slot));
        if (touchedControlSlot) {
            event.setCancelled(true);
        }
    }

    public void handleClose(Inventory inventory) {
        // Viewers of a page share one inventory, so each viewer's close saves the same current
        // contents.
        if (inventory.getHolder() instanceof EnderChestMenuHolder holder) {
            savePage(inventory, holder);
        }
    }

    private void openEnderChest(Player viewer, Player owner, int page) {
        // Migration runs before the stored page is read, so the first open already shows the
        // former vanilla items.
        migrateVanillaContents(owner);
        openStoredPage(viewer, owner.getUniqueId(), owner.getName(), page);
    }

    private void openStoredPage(Player viewer, EnderChestMenuHolder previousHolder, int page) {
        openStoredPage(viewer, previousHolder.getOwnerId(), previousHolder.getOwnerName(), page);
    }

    private void openStoredPage(Player viewer, UUID ownerId, String ownerName, int page) {
        // Clamped to 0 or 1: a request for page 5 opens page 1, and -1 opens page 0.
        int safePage = Math.max(0, Math.min(1, page));
        // A page that another viewer has open is shared, so that no close saves a stale copy.
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getOpenInventory().getTopInventory().getHolder() instanceof EnderChestMenuHolder open
                    && open.getOwnerId().equals(ownerId) && open.getPage() == safePage) {
                viewer.openInventory(open.getInventory());
                return;
            }
        }

        EnderChestMenuHolder holder = new EnderChestMenuHolder(ownerId, ownerName, safePage);
        Inventory inventory = holder.getInventory();

        ItemStack[] contents = storage.getContents(ownerId);
        // Page 1 starts at index 45 and covers stored entries 45-89; null and air entries leave
        // the slot empty.
        int start = safePage * EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE;
        for (int slot = 0; slot < EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE; slot++) {
            ItemStack stored = contents[start + slot];
            if (stored != null && stored.getType() != Material.AIR) {
                // Clones keep menu edits out of the stored array until savePage writes them back.
                inventory.setItem(slot, stored.clone());
            }
        }

        populateControls(inventory, safePage);
        viewer.openInventory(inventory);
    }

    private void savePage(Inventory inventory, EnderChestMenuHolder holder) {
        // Only this page's 45-entry slice is overwritten, so the other page's entries stay as
        // storage returned them; empty and air slots are stored as null.
        ItemStack[] contents = storage.getContents(holder.getOwnerId());
        int start = holder.getPage() * EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE;
        for (int slot = 0; slot < EnderChestMenuHolder.STORAGE_SLOTS_PER_PAGE; slot++) {
            ItemStack item = inventory.getItem(slot);
            contents[start + slot] = item == null || item.getType() == Material.AIR ? null : item.clone();
        }
        storage.setContents(holder.getOwnerId(), contents);
    }

    private void migrateVanillaContents(Player owner) {
        // Once storage reports contents for the owner, later opens skip migration.
        if (storage.hasContents(owner.getUniqueId())) {
            return;
        }

        ItemStack[] contents = new ItemStack[EnderChestMenuHolder.TOTAL_STORAGE_SLOTS];
        Inventory vanilla = owner.getEnderChest();
        // Bounded by both sizes so the copy cannot run past the 90-entry array. Each copied item
        // is removed from the vanilla chest so it is not held in both places.
        for (int slot = 0; slot < vanilla.getSize() && slot < contents.length; slot++) {
            ItemStack item = vanilla.getItem(slot);
            if (item != null && item.getType() != Material.AIR) {
                contents[slot] = item.clone();
                vanilla.setItem(slot, null);
            }
        }
        storage.setContents(owner.getUniqueId(), contents);
    }

    private void populateControls(Inventory inventory, int page) {
        ItemStack filler = createMenuItem(Material.GRAY_STAINED_GLASS_PANE, Component.text(" ", NamedTextColor.DARK_GRAY));
        // Slots 45-53 are first filled with a blank pane, then four control items replace theirs,
        // leaving 46-48, 51 and 52 as filler.
        for (int slot = EnderChestMenuHolder.PREVIOUS_SLOT; slot < EnderChestMenuHolder.INVENTORY_SIZE; slot++) {
            inventory.setItem(slot, filler);
        }

        // On page 0 this slot shows a gray dye, and handleClick ignores it there because it acts
        // only when page > 0; the next button does the same on page 1.
        inventory.setItem(EnderChestMenuHolder.PREVIOUS_SLOT, page > 0
            ? createMenuItem(Material.ARROW, Component.text("Previous Page", NamedTextColor.YELLOW))
            : createMenuItem(Material.GRAY_DYE, Component.text("First Page", NamedTextColor.DARK_GRAY)));

        inventory.setItem(EnderChestMenuHolder.PAGE_INFO_SLOT, createMenuItem(
            Material.ENDER_EYE,
            Component.text("Page " + (page + 1) + " of 2", NamedTextColor.LIGHT_PURPLE),
            Component.text("10 storage rows total.", NamedTextColor.GRAY)));

        inventory.setItem(EnderChestMenuHolder.CLOSE_SLOT, createMenuItem(
            Material.BARRIER,
            Component.text("Close", NamedTextColor.RED)));

        inventory.setItem(EnderChestMenuHolder.NEXT_SLOT, page < 1
            ? createMenuItem(Material.ARROW, Component.text("Next Page", NamedTextColor.YELLOW))
            : createMenuItem(Material.GRAY_DYE, Component.text("Last Page", NamedTextColor.DARK_GRAY)));
    }

    /**
     * A stack without meta is returned unnamed; with no lore arguments the lore is set to an empty
     * list.
     */
    private ItemStack createMenuItem(Material material, Component name, Component... lore) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        meta.lore(List.of(lore));
        itemStack.setItemMeta(meta);
        return itemStack;
    }
}
