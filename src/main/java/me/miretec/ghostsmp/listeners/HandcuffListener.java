package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Keeps a handcuffed player from doing anything but moving and chatting. The handlers run at
 * LOWEST, so the listeners after them see the event already cancelled. They do not skip cancelled
 * events, because the server hands in clicks at the air already cancelled.
 */
public final class HandcuffListener implements Listener {

    private final GhostSMP plugin;

    public HandcuffListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * isHandcuffed releases an entry that ran out while the player was away, so only a cuff still
     * in force is announced.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (plugin.getHandcuffService().isHandcuffed(event.getPlayer().getUniqueId())) {
            plugin.getHandcuffService().sendHandcuffNotice(event.getPlayer());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryOpen(InventoryOpenEvent event) {
        if (event.getPlayer() instanceof Player player && isHandcuffed(player)) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (isHandcuffed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockBreak(BlockBreakEvent event) {
        if (isHandcuffed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (isHandcuffed(event.getPlayer())) {
            event.setCancelled(true);
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof Player player && isHandcuffed(player)) {
            event.setCancelled(true);
        }
    }

    private boolean isHandcuffed(Player player) {
        return plugin.getHandcuffService().isHandcuffed(player.getUniqueId());
    }
}
