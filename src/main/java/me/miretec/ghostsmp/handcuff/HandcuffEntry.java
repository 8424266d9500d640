/*
 * Holds one immutable handcuff record: who is cuffed, when, until when and why, with expiry
 * checked against a caller-supplied clock in milliseconds.
 */
package me.miretec.ghostsmp.handcuff;

import java.util.Objects;
import java.util.UUID;

public final class HandcuffEntry {
    /**
     * Sentinel for expiresAt meaning the cuff never expires; isForever compares against it and
     * isExpired skips it.
     */
    public static final long FOREVER_EXPIRES_AT = -1L;
    public static final String DEFAULT_REASON = "No reason provided.";

    private final UUID playerId;
    private final String playerName;
    private final long cuffedAt;
    private final long expiresAt;
    private final String reason;

    public HandcuffEntry(UUID playerId, String playerName, long cuffedAt, long expiresAt) {
        this(playerId, playerName, cuffedAt, expiresAt, DEFAULT_REASON);
    }

    /**
     * A null playerId throws NullPointerException, a null name becomes "Unknown", and the reason
     * is normalized before it is stored.
     */
    public HandcuffEntry(UUID playerId, String playerName, long cuffedAt, long expiresAt, String reason) {
        this.playerId = Objects.requireNonNull(playerId, "playerId");
        this.playerName = Objects.requireNonNullElse(playerName, "Unknown");
        this.cuffedAt = cuffedAt;
        this.expiresAt = expiresAt;
        this.reason = normalizeReason(reason);
    }

    public UUID getPlayerId() {
        return playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public long getCuffedAt() {
        return cuffedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public String getReason() {
        return reason;
    }

    public boolean isForever() {
        return expiresAt == FOREVER_EXPIRES_AT;
    }

    public boolean isExpired(long now) {
        // An entry whose expiresAt equals now already counts as expired, e.g. expiresAt 5000
        // checked at now 5000 returns true.
        return !isForever() && expiresAt <= now;
    }

    /**
     * Null or blank reasons fall back to DEFAULT_REASON; any other reason is trimmed.
     */
    private static String normalizeReason(String reason) {
        if (reason == null || reason.isBlank()) {
            return DEFAULT_REASON;
        }
        return reason.trim();
    }
}
