/*
 * Holds in memory, per player id, the set of player ids that player ignores.
 */
package me.miretec.ghostsmp.player;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class IgnoreService {
    private final Map<UUID, Set<UUID>> ignoredPlayers = new HashMap<>();

    public boolean toggleIgnore(UUID playerId, UUID targetId) {
        Set<UUID> ignored = ignoredPlayers.computeIfAbsent(playerId, ignoredId -> new HashSet<>());
        // remove returns true only when the target was already ignored, so a second toggle undoes
        // the first; a set emptied this way is dropped so the map keeps no empty entries.
        if (ignored.remove(targetId)) {
            if (ignored.isEmpty()) {
                ignoredPlayers.remove(playerId);
            }
            return false;
        }

        ignored.add(targetId);
        return true;
    }

    public boolean isIgnoring(UUID playerId, UUID targetId) {
        return ignoredPlayers.getOrDefault(playerId, Set.of()).contains(targetId);
    }

    public void clear() {
        ignoredPlayers.clear();
    }
}
