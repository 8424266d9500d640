package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageEvent;

public final class GodListener implements Listener {

    private final GhostSMP plugin;

    public GodListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Covers every cause of damage, attacks included, since attacks arrive as a subclass of this
     * event.
     */
    @EventHandler(ignoreCancelled = true)
    public void onEntityDamage(EntityDamageEvent event) {
        if (event.getEntity() instanceof Player player && plugin.getGodService().isGodMode(player.getUniqueId())) {
            event.setCancelled(true);
        }
    }
}
