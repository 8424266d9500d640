/*
 * Cancels chat from muted players and tells them how long the mute has left, using the mute
 * service for both the check and the remaining-time text.
 */
package me.miretec.ghostsmp.listeners;

import io.papermc.paper.event.player.AsyncChatEvent;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class MuteListener implements Listener {

    private final GhostSMP plugin;

    public MuteListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Chat that an earlier handler has already cancelled is skipped, so no mute notice is sent for
     * it.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        if (!plugin.getMuteService().isMuted(event.getPlayer().getUniqueId())) {
            return;
        }

        event.setCancelled(true);
        event.getPlayer().sendMessage(MessageUtils.error("You are muted for " + plugin.getMuteService().getRemainingText(event.getPlayer().getUniqueId()) + "."));
    }
}
