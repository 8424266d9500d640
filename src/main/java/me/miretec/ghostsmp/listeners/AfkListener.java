package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

public final class AfkListener implements Listener {

    private final GhostSMP plugin;

    public AfkListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Only a change of position ends AFK. Turning the head changes yaw and pitch alone and is
     * ignored, and so are teleports, which come as their own event.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null || (from.getX() == to.getX() && from.getY() == to.getY() && from.getZ() == to.getZ())) {
            return;
        }

        // disableAfk returns false for players who were not AFK, and those get no message.
        if (plugin.getAfkService().disableAfk(event.getPlayer())) {
            event.getPlayer().sendMessage(MessageUtils.info("You are no longer AFK."));
        }
    }
}
