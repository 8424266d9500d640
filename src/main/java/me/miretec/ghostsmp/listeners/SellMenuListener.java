package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.sell.SellMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Hands sell menu events to SellMenuService. The service cancels every event it gets and its drag
 * and close handlers test nothing, so only events of a sell menu are passed on.
 */
public final class SellMenuListener implements Listener {

    private final GhostSMP plugin;

    public SellMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SellMenuHolder) {
            plugin.getSellMenuService().handleClick(event);
        }
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SellMenuHolder) {
            plugin.getSellMenuService().handleDrag(event);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory().getHolder() instanceof SellMenuHolder) {
            plugin.getSellMenuService().handleClose(event);
        }
    }
}
