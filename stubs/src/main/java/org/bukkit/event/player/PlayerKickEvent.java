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

    public void reason(Component kickReason) {
        this.reason = kickReason;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
