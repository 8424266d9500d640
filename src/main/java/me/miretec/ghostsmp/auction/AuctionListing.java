/*
 * Represents one item offered for sale and its timing rules. A listing can be bought for 100 hours
 * after creation. After that it counts as expired and stays claimable for 80 days before it may be
 * purged. The item stack is cloned on the way in and on every read, so holders cannot change the
 * stored copy. Only expiredAt can change, and expire sets it once; 0 there means the expired flag
 * is not set.
 */
package me.miretec.ghostsmp.auction;

import java.util.Objects;
import java.util.UUID;

import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.inventory.ItemStack;

public final class AuctionListing {

    /**
     * 100 hours = 360,000,000 ms.
     */
    public static final long EXPIRATION_MILLIS = 100L * 60L * 60L * 1_000L;
    /**
     * 80 days = 6,912,000,000 ms, counted from expiry rather than creation.
     */
    public static final long CLAIM_PERIOD_MILLIS = 80L * 24L * 60L * 60L * 1_000L;

    private final String id;
    private final UUID sellerId;
    private final String sellerName;
    private final ItemStack itemStack;
    private final double price;
    private final long createdAt;
    private final long expiresAt;
    private long expiredAt;

    public AuctionListing(String id, UUID sellerId, String sellerName,
                          ItemStack itemStack, double price, long createdAt) {
        // A new listing takes its expiry from its creation time and has no expired flag.
        this(id, sellerId, sellerName, itemStack, price, createdAt, createdAt + EXPIRATION_MILLIS, 0L);
    }

    public AuctionListing(String id, UUID sellerId, String sellerName,
                          ItemStack itemStack, double price, long createdAt, long expiresAt, long expiredAt) {
        this.id = Objects.requireNonNull(id, "id");
        this.sellerId = Objects.requireNonNull(sellerId, "sellerId");
        this.sellerName = Objects.requireNonNullElse(sellerName, "Unknown");
        this.itemStack = Objects.requireNonNull(itemStack, "itemStack").clone();
        this.price = NumberUtils.normalizeAmount(price);
        this.createdAt = createdAt;
        // A stored value of 0 or less is recomputed; for example, createdAt 1,000 gives
        // 360,001,000.
        this.expiresAt = expiresAt > 0L ? expiresAt : createdAt + EXPIRATION_MILLIS;
        // Negative stored values become 0, the not-flagged marker.
        this.expiredAt = Math.max(0L, expiredAt);
    }

    public String getId() {
        return id;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }

    public double getPrice() {
        return price;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public long getExpiredAt() {
        return expiredAt;
    }

    public boolean isExpired(long now) {
        return expiredAt > 0L || now >= expiresAt;
    }

    public boolean hasExpiredFlag() {
        return expiredAt > 0L;
    }

    public long getClaimDeadline() {
        // Example: expiresAt 360,000,000 with no flag gives a deadline of 7,272,000,000.
        long effectiveExpiredAt = expiredAt > 0L ? expiredAt : expiresAt;
        return effectiveExpiredAt + CLAIM_PERIOD_MILLIS;
    }

    public boolean shouldPurge(long now) {
        return isExpired(now) && now >= getClaimDeadline();
    }

    public boolean expire(long now) {
        // Flags only once and only after the scheduled expiry; the return value tells callers
        // whether to persist the change.
        if (expiredAt > 0L || now < expiresAt) {
            return false;
        }

        // Records the scheduled expiry, not now, so a listing noticed late keeps the same claim
        // deadline.
        expiredAt = expiresAt;
        return true;
    }
}
