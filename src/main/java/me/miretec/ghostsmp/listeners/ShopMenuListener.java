package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.shop.ShopMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Passes clicks and drags in the shop menus to ShopMenuService.
 */
public final class ShopMenuListener implements Listener {

    private final GhostSMP plugin;

    public ShopMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * handleClick checks the holder itself, so every click is passed on.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getShopMenuService().handleClick(event);
    }

    /**
     * handleDrag does not check the holder, so only drags in a shop menu reach it.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof ShopMenuHolder) {
            plugin.getShopMenuService().handleDrag(event);
        }
    }
}
