/*
 * Holds the mutable bounty record for one target, keyed by a UUID that never changes. Adding money
 * can replace the stored name, grows the amount and stamps the current time, so updatedAt always
 * reflects the latest addition.
 */
package me.miretec.ghostsmp.bounty;

import java.util.Objects;
import java.util.UUID;

import me.miretec.ghostsmp.utils.NumberUtils;

public final class BountyEntry {

    private final UUID targetId;
    private String targetName;
    private double amount;
    private long updatedAt;

    public BountyEntry(UUID targetId, String targetName, double amount, long updatedAt) {
        this.targetId = Objects.requireNonNull(targetId, "targetId");
        // A missing name falls back to the literal "Unknown" instead of being stored as null.
        this.targetName = Objects.requireNonNullElse(targetName, "Unknown");
        // Negative amounts are clamped to zero before normalizing, so a new entry never starts
        // below zero.
        this.amount = NumberUtils.normalizeAmount(Math.max(0.0D, amount));
        this.updatedAt = updatedAt;
    }

    public UUID getTargetId() {
        return targetId;
    }

    public String getTargetName() {
        return targetName;
    }

    public double getAmount() {
        return amount;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void addAmount(String targetName, double addedAmount) {
        // A null name keeps the previously stored name rather than overwriting it.
        this.targetName = Objects.requireNonNullElse(targetName, this.targetName);
        this.amount = NumberUtils.normalizeAmount(this.amount + addedAmount);
        this.updatedAt = System.currentTimeMillis();
    }
}
