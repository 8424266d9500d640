// Stand-in of the Paper API (org.bukkit.event.player.PlayerQuitEvent): only what GhostSMP calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    public PlayerQuitEvent(Player who) {
        super(who);
    }
}
