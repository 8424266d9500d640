package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.orders.OrderMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Passes clicks, drags and closes in the order menus to OrderMenuService.
 */
public final class OrderMenuListener implements Listener {

    private final GhostSMP plugin;

    public OrderMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * handleClick checks the holder itself, so every click is passed on.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getOrderMenuService().handleClick(event);
    }

    /**
     * handleDrag cancels whatever it receives, so only drags in an order menu reach it.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof OrderMenuHolder) {
            plugin.getOrderMenuService().handleDrag(event);
        }
    }

    /**
     * Closing a delivery menu hands back the items placed in it.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        plugin.getOrderMenuService().handleClose(event);
    }
}
