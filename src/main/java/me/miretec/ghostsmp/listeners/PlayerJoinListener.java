/*
 * When a player joins, their money balance and gem count are each read once and the results
 * discarded, so any loading these getters do happens at login.
 */
package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public final class PlayerJoinListener implements Listener {

    private final GhostSMP plugin;

    public PlayerJoinListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        plugin.getEconomyManager().getBalance(event.getPlayer().getUniqueId());
        plugin.getGemManager().getGems(event.getPlayer().getUniqueId());
    }
}
