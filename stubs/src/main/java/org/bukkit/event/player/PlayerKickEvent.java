// Stand-in of the Paper API (org.bukkit.event.player.PlayerKickEvent): only what GhostSMP calls.
package org.bukkit.event.player;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerKickEvent extends PlayerEvent implements Cancellable {
    private Component reason;
    private boolean cancelled;

    public PlayerKickEvent(Player playerKicked, Component kickReason) {
        super(playerKicked);
        this.reason = kickReason;
    }

    public Component reason() {
        return reason;
    }

    @Override
    public boolean isCancelled() {
        // No setter here, so this is always false, unlike Paper.
        return cancelled;
    }
}
