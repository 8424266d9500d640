/*
 * Tracks mutes in memory by player UUID, each with a stored name and an expiry time in epoch
 * milliseconds. Expired entries are dropped lazily, not on a timer: isMuted removes the one entry
 * it checks, and the name lookup sweeps them all first. A permanent mute uses the largest long as
 * its expiry, and every expiry test skips that value. The map is a plain HashMap with no
 * synchronization.
 */
package me.miretec.ghostsmp.moderation;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.utils.DurationUtils;

public final class MuteService {
    /**
     * Expiry marker for permanent mutes; expiry checks skip it, so it never counts as passed.
     */
    private static final long FOREVER_EXPIRES_AT = Long.MAX_VALUE;

    private final Map<UUID, MuteEntry> mutedPlayers = new HashMap<>();

    public void mute(UUID playerId, String playerName, DurationUtils.ParsedDuration duration) {
        // A timed mute ends at now plus the duration, so 5 minutes gives now + 300000. Muting an
        // already muted player replaces the entry, so the newest duration wins.
        long expiresAt = duration.forever() ? FOREVER_EXPIRES_AT : System.currentTimeMillis() + duration.durationMillis();
        mutedPlayers.put(playerId, new MuteEntry(playerName, expiresAt));
    }

    public boolean isMuted(UUID playerId) {
        MuteEntry entry = mutedPlayers.get(playerId);
        if (entry == null) {
            return false;
        }
        // An entry whose expiry is at or before now is removed here, so later lookups hit the null
        // branch.
        if (entry.expiresAt() != FOREVER_EXPIRES_AT && entry.expiresAt() <= System.currentTimeMillis()) {
            mutedPlayers.remove(playerId);
            return false;
        }
        return true;
    }

    public boolean unmute(UUID playerId) {
        // Because this goes through isMuted, an already expired entry is cleared and reported as
        // false rather than as a successful unmute.
        if (!isMuted(playerId)) {
            return false;
        }
        mutedPlayers.remove(playerId);
        return true;
    }

    public List<String> getMutedPlayerNames(String input) {
        // Purging first keeps names of lapsed mutes out of the suggestions.
        purgeExpiredEntries();
        String lowerInput = input.toLowerCase(Locale.ROOT);
        // Matching is a case-insensitive prefix test in the root locale. Distinct collapses
        // repeated names, since several UUIDs may carry the same stored name.
        return mutedPlayers.values().stream()
                .map(MuteEntry::playerName)
                .filter(playerName -> playerName.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .distinct()
                .toList();
    }

    public String getRemainingText(UUID playerId) {
        MuteEntry entry = mutedPlayers.get(playerId);
        if (entry == null) {
            return "not muted";
        }
        if (entry.expiresAt() == FOREVER_EXPIRES_AT) {
            return "forever";
        }
        // Expiry is not rechecked here, so an entry that lapsed but was not yet purged is clamped
        // to zero remaining rather than going negative.
        return DurationUtils.formatDurationMillis(Math.max(0, entry.expiresAt() - System.currentTimeMillis()));
    }

    public void clear() {
        mutedPlayers.clear();
    }

    private void purgeExpiredEntries() {
        long now = System.currentTimeMillis();
        mutedPlayers.entrySet().removeIf(entry -> entry.getValue().expiresAt() != FOREVER_EXPIRES_AT && entry.getValue().expiresAt() <= now);
    }

    private record MuteEntry(String playerName, long expiresAt) {
    }
}
