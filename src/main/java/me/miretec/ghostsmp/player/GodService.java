package me.miretec.ghostsmp.player;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Holds players in god mode in memory only, so a restart turns god mode off for everyone.
 */
public final class GodService {
    private final Set<UUID> godPlayers = new HashSet<>();

    /**
     * Returns the new state: true when god mode has just been switched on.
     */
    public boolean toggle(UUID playerId) {
        if (godPlayers.remove(playerId)) {
            return false;
        }
        godPlayers.add(playerId);
        return true;
    }

    public boolean isGodMode(UUID playerId) {
        return godPlayers.contains(playerId);
    }

    public void clear() {
        godPlayers.clear();
    }
}
