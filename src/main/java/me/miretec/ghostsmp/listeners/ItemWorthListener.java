/*
 * Asks the item worth service to refresh items after events that can change what a player holds or
 * sees. Joins, clicks, drags and pickups by a player schedule the refresh for the next tick, so it
 * sees the result of the event. Opening an inventory refreshes at once. Item entities from block
 * drops and pickups are refreshed directly. With the player's own inventory, the open top
 * inventory is refreshed too, except for the plugin's sell and auction menus and the station-like
 * types listed in shouldRefreshTopInventory.
 */
package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.auction.AuctionMenuHolder;
import me.miretec.ghostsmp.sell.SellMenuHolder;

import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.inventory.Inventory;

public final class ItemWorthListener implements Listener {

    private final GhostSMP plugin;

    public ItemWorthListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        scheduleRefresh(event.getPlayer());
    }

    @EventHandler
    public void onInventoryOpen(InventoryOpenEvent event) {
        // Only players are handled, and any other HumanEntity is ignored.
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // On open, both the player's inventory and the opened one are refreshed immediately,
        // without waiting a tick.
        plugin.getItemWorthService().refreshPlayerInventory(player);
        refreshInventory(event.getInventory());
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        scheduleRefresh(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        scheduleRefresh(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onEntityPickupItem(EntityPickupItemEvent event) {
        Item item = event.getItem();
        // The item entity is refreshed whoever picks it up, before the check for a player.
        plugin.getItemWorthService().refreshItemEntity(item);

        if (!(event.getEntity() instanceof Player player)) {
            return;
        }

        scheduleRefresh(player);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockDropItem(BlockDropItemEvent event) {
        for (Item item : event.getItems()) {
            plugin.getItemWorthService().refreshItemEntity(item);
        }
    }

    private void scheduleRefresh(Player player) {
        // runTask defers the work to the next tick, after the join, click, drag or pickup has
        // taken effect.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            // The player may have left before the task runs, and then nothing is refreshed.
            if (!player.isOnline()) {
                return;
            }

            plugin.getItemWorthService().refreshPlayerInventory(player);
            // This uses whichever top inventory is open when the task runs; with nothing open it
            // is the CRAFTING view, which refreshInventory skips.
            refreshInventory(player.getOpenInventory().getTopInventory());
        });
    }

    private void refreshInventory(Inventory inventory) {
        // The plugin's own sell and auction menus are never refreshed, and a null inventory is
        // ignored.
        if (inventory == null
                || inventory.getHolder() instanceof SellMenuHolder
                || inventory.getHolder() instanceof AuctionMenuHolder
                || !shouldRefreshTopInventory(inventory.getType())) {
            return;
        }

        plugin.getItemWorthService().refreshInventory(inventory);
    }

    private boolean shouldRefreshTopInventory(InventoryType inventoryType) {
        // Crafting, trading, enchanting and similar station types return false and every other
        // type returns true; for example a chest is refreshed but an anvil is not.
        return switch (inventoryType) {
            case CRAFTING, WORKBENCH,
                    MERCHANT, ANVIL, SMITHING, ENCHANTING, CARTOGRAPHY, GRINDSTONE, STONECUTTER,
                    LOOM, BEACON -> false;
            default -> true;
        };
    }
}
