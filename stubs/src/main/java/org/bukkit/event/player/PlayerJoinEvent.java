// Stand-in of the Paper API (org.bukkit.event.player.PlayerJoinEvent): only what GhostSMP calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerJoinEvent extends PlayerEvent {
    public PlayerJoinEvent(Player playerJoined) {
        super(playerJoined);
    }
}
