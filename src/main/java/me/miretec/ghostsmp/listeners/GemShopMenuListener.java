package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.gems.GemShopMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Passes clicks and drags in the gem shop to GemShopMenuService.
 */
public final class GemShopMenuListener implements Listener {

    private final GhostSMP plugin;

    public GemShopMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * handleClick checks the holder itself, so every click is passed on.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getGemShopMenuService().handleClick(event);
    }

    /**
     * handleDrag cancels whatever it receives, so only drags in the gem shop reach it.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof GemShopMenuHolder) {
            plugin.getGemShopMenuService().handleDrag(event);
        }
    }
}
