/*
 * Hands the back service one location per player: the spot they left when teleporting, and the
 * spot where they died.
 */
package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

public final class BackLocationListener implements Listener {

    private final GhostSMP plugin;

    public BackLocationListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Because of ignoreCancelled, a cancelled teleport does not overwrite the stored location.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerTeleport(PlayerTeleportEvent event) {
        plugin.getBackService().setBackLocation(event.getPlayer(), event.getFrom());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        // The player's location at the moment of death is used.
        plugin.getBackService().setBackLocation(event.getPlayer(), event.getPlayer().getLocation());
    }
}
