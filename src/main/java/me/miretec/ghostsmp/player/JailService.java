/*
 * Tracks jailed player ids in an in-memory set, where jailing the same player twice has no extra
 * effect.
 */
package me.miretec.ghostsmp.player;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class JailService {
    private final Set<UUID> jailedPlayers = new HashSet<>();

    public void jail(UUID playerId) {
        jailedPlayers.add(playerId);
    }

    /**
     * Returns false when the player was not jailed, so callers can tell a real release from a
     * no-op.
     */
    public boolean unjail(UUID playerId) {
        return jailedPlayers.remove(playerId);
    }

    public boolean isJailed(UUID playerId) {
        return jailedPlayers.contains(playerId);
    }

    public void clear() {
        jailedPlayers.clear();
    }
}
