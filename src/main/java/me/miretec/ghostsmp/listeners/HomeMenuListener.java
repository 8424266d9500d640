package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.homes.HomeMenuHolder;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

/**
 * Passes clicks and drags in the homes menu to HomeMenuService.
 */
public final class HomeMenuListener implements Listener {

    private final GhostSMP plugin;

    public HomeMenuListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * handleClick checks the holder itself, so every click is passed on.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        plugin.getHomeMenuService().handleClick(event);
    }

    /**
     * handleDrag cancels whatever it receives, so only drags in the homes menu reach it.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof HomeMenuHolder) {
            plugin.getHomeMenuService().handleDrag(event);
        }
    }
}
