package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Passes clicks, drags and closes to AuctionMenuService. Each of its handlers checks for an
 * AuctionMenuHolder itself, so every event is passed on.
 */
public final class AuctionMenuListener implements Listener {

    private final GhostSMP plugin;

    public AuctionMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getAuctionMenuService().handleClick(event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.getAuctionMenuService().handleDrag(event);
    }

    /**
     * Closing the create menu hands back an item left in its input slot.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        plugin.getAuctionMenuService().handleClose(event);
    }
}
