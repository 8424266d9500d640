/*
 * Swaps vanilla ender chests for the ender chest service's own inventory. A main-hand right-click
 * on an ender chest block opens that inventory for the clicking player and cancels the vanilla
 * one. Every inventory click, drag and close is forwarded to the service unfiltered, so the
 * service must tell its own inventories apart from all others.
 */
package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

public final class EnderChestListener implements Listener {

    private final GhostSMP plugin;

    public EnderChestListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Forwarded for every inventory on the server, with no holder check here.
        plugin.getEnderChestService().handleClick(event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.getEnderChestService().handleDrag(event);
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Only the closed inventory is handed over, not the player or the view.
        plugin.getEnderChestService().handleClose(event.getInventory());
    }

    /**
     * Opens the paged chest in place of the vanilla one. Crates placed on ender chests are left
     * to the crate listener, and the off-hand event is skipped so the chest opens once per click.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // The null check comes before getType, so a click without a block never dereferences null.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || event.getHand() != EquipmentSlot.HAND
                || block == null || block.getType() != Material.ENDER_CHEST
                || plugin.getCrateService().isCrate(block)) {
            return;
        }

        // Cancelling the event is what stops the vanilla ender chest from opening as well.
        event.setCancelled(true);
        // The clicking player fills both parameters.
        plugin.getEnderChestService().openEnderChest(event.getPlayer(), event.getPlayer());
    }
}
