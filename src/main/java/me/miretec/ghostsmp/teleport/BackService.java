package me.miretec.ghostsmp.teleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Remembers where each player last teleported from or died, for /back. Held only in memory, so a
 * restart forgets every back location.
 */
public final class BackService {
    private final Map<UUID, Location> backLocations = new HashMap<>();

    /**
     * Stores a copy, so later changes to the caller's location do not move the saved one.
     */
    public void setBackLocation(Player player, Location location) {
        backLocations.put(player.getUniqueId(), location.clone());
    }

    /**
     * Returns null when the player has no back location yet.
     */
    public Location getBackLocation(Player player) {
        return backLocations.get(player.getUniqueId());
    }

    public void clear() {
        backLocations.clear();
    }
}
