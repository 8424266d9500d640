/*
 * Holds one buy order: a single-item template, the price per item, and three counters, requested ≥
 * delivered ≥ collected ≥ 0. The constructor clamps the counters into that order. Status moves
 * from ACTIVE to COMPLETED when deliveries fill the request, to EXPIRED once its expiry time
 * passes, or to CANCELLED. Escrow amounts are derived from the counters and price rather than
 * stored. An expired order stays claimable for a further claim period, after which shouldPurge
 * reports it as removable.
 */
package me.miretec.ghostsmp.orders;

import java.util.Objects;
import java.util.UUID;

import me.miretec.ghostsmp.sell.ItemWorthService;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.inventory.ItemStack;

public final class OrderListing {
    /**
     * 100 hours in milliseconds, counted from creation.
     */
    public static final long EXPIRATION_MILLIS = 100L * 60L * 60L * 1000L;
    /**
     * 80 days in milliseconds, counted from the moment the order expired.
     */
    public static final long CLAIM_PERIOD_MILLIS = 80L * 24L * 60L * 60L * 1000L;

    private final String id;
    private final UUID buyerId;
    private final String buyerName;
    private final ItemStack itemStack;
    private final double pricePerItem;
    private final long createdAt;
    private final long expiresAt;

    private int requestedAmount;
    private int deliveredAmount;
    private int collectedAmount;
    private OrderStatus status;
    private long expiredAt;

    public OrderListing(
            String id,
            UUID buyerId,
            String buyerName,
            ItemStack itemStack,
            int requestedAmount,
            int deliveredAmount,
            int collectedAmount,
            double pricePerItem,
            long createdAt,
            OrderStatus status
    ) {
        // For new or legacy orders without a stored expiry: the expiry is derived from createdAt,
        // and expiredAt starts at 0 (not expired).
        this(id, buyerId, buyerName, itemStack, requestedAmount, deliveredAmount, collectedAmount, pricePerItem, createdAt, createdAt + EXPIRATION_MILLIS, status, 0L);
    }

    public OrderListing(
            String id,
            UUID buyerId,
            String buyerName,
            ItemStack itemStack,
            int requestedAmount,
            int deliveredAmount,
            int collectedAmount,
            double pricePerItem,
            long createdAt,
            long expiresAt,
            OrderStatus status,
            long expiredAt
    ) {
        this.id = Objects.requireNonNull(id, "id");
        this.buyerId = Objects.requireNonNull(buyerId, "buyerId");
        this.buyerName = Objects.requireNonNullElse(buyerName, "Unknown");
        this.itemStack = normalizeTemplate(itemStack);
        // The counters are clamped in order so that requested ≥ delivered ≥ collected holds. For
        // example, requested 0, delivered 5, collected 9 becomes 1, 1, 1.
        this.requestedAmount = Math.max(1, requestedAmount);
        this.deliveredAmount = Math.max(0, Math.min(deliveredAmount, this.requestedAmount));
        this.collectedAmount = Math.max(0, Math.min(collectedAmount, this.deliveredAmount));
        this.pricePerItem = NumberUtils.normalizeAmount(pricePerItem);
        this.createdAt = createdAt;
        // A missing or non-positive stored expiry falls back to the standard window after
        // creation.
        this.expiresAt = expiresAt > 0L ? expiresAt : createdAt + EXPIRATION_MILLIS;
        this.status = Objects.requireNonNullElse(status, OrderStatus.ACTIVE);
        // An order loaded as EXPIRED without a recorded expiry moment is treated as having expired
        // at its scheduled expiry, so its claim deadline can still be computed.
        this.expiredAt = this.status == OrderStatus.EXPIRED && expiredAt <= 0L ? this.expiresAt : Math.max(0L, expiredAt);
        // Run last so an ACTIVE order loaded with delivered equal to requested comes back as
        // COMPLETED.
        refreshCompletionStatus();
    }

    public String getId() {
        return id;
    }

    public UUID getBuyerId() {
        return buyerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public ItemStack getItemStack() {
        // A clone is returned so callers cannot change the stored template.
        return itemStack.clone();
    }

    public int getRequestedAmount() {
        return requestedAmount;
    }

    public int getDeliveredAmount() {
        return deliveredAmount;
    }

    public int getCollectedAmount() {
        return collectedAmount;
    }

    public double getPricePerItem() {
        return pricePerItem;
    }

    public double getTotalEscrow() {
        return NumberUtils.normalizeAmount(requestedAmount * pricePerItem);
    }

    public double getRemainingEscrow() {
        // Only undelivered items are still held for the buyer. For example, requested 10,
        // delivered 3, price 2.0 gives (10 − 3) × 2.0 = 14.0.
        return NumberUtils.normalizeAmount(Math.max(0, requestedAmount - deliveredAmount) * pricePerItem);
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

    public long getClaimDeadline() {
        // Falls back to the scheduled expiry when no expiry moment is recorded.
        long effectiveExpiredAt = expiredAt > 0L ? expiredAt : expiresAt;
        return effectiveExpiredAt + CLAIM_PERIOD_MILLIS;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public int getRemainingAmount() {
        // Non-active orders accept no further deliveries, whatever their counters say.
        if (status != OrderStatus.ACTIVE) {
            return 0;
        }
        return Math.max(0, requestedAmount - deliveredAmount);
    }

    public int getUncollectedAmount() {
        return Math.max(0, deliveredAmount - collectedAmount);
    }

    public boolean isActive() {
        return status == OrderStatus.ACTIVE && getRemainingAmount() > 0;
    }

    public boolean isExpired(long now) {
        // An ACTIVE order past its expiry already counts as expired, even before expire() has
        // changed its status.
        return status == OrderStatus.EXPIRED || (status == OrderStatus.ACTIVE && now >= expiresAt);
    }

    public boolean shouldPurge(long now) {
        // Only expired orders are purged by time. Completed and cancelled orders never satisfy
        // this check.
        return isExpired(now) && now >= getClaimDeadline();
    }

    public boolean isMatching(ItemStack itemStack, ItemWorthService itemWorthService) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }
        // Both sides have amount 1, so stack size does not affect isSimilar. Both are given the
        // current worth lore first, since a player's items carry it and a template may not.
        ItemStack candidate = normalizeTemplate(itemStack);
        return itemWorthService.syncWorthLore(candidate).isSimilar(itemWorthService.syncWorthLore(this.itemStack));
    }

    public int addDelivered(int amount) {
        if (!isActive() || amount <= 0) {
            return 0;
        }
        // Accepts at most what is still missing. With requested 64 and delivered 60, an offer of
        // 10 accepts 4 and the order becomes COMPLETED.
        int acceptedAmount = Math.min(amount, getRemainingAmount());
        deliveredAmount += acceptedAmount;
        refreshCompletionStatus();
        return acceptedAmount;
    }

    public int addCollected(int amount) {
        if (amount <= 0) {
            return 0;
        }
        // Capped at delivered minus collected, so collecting more than was delivered is
        // impossible.
        int collected = Math.min(amount, getUncollectedAmount());
        collectedAmount += collected;
        return collected;
    }

    public void cancel() {
        status = OrderStatus.CANCELLED;
    }

    public boolean expire(long now) {
        if (status == OrderStatus.ACTIVE && deliveredAmount < requestedAmount && now >= expiresAt) {
            status = OrderStatus.EXPIRED;
            // The scheduled expiry, not now, is recorded, so the claim window does not stretch
            // when expiry is detected late.
            expiredAt = expiresAt;
            return true;
        }
        return false;
    }

    private void refreshCompletionStatus() {
        if (status == OrderStatus.ACTIVE && deliveredAmount >= requestedAmount) {
            status = OrderStatus.COMPLETED;
            // A completed order has no expiry moment, so a stale value cannot feed the
            // claim-deadline calculation.
            expiredAt = 0L;
        }
    }

    private ItemStack normalizeTemplate(ItemStack sourceItem) {
        // The clone and amount of 1 make the stored template independent of the caller's stack and
        // let similarity checks ignore stack size.
        ItemStack normalizedItem = Objects.requireNonNull(sourceItem, "itemStack").clone();
        normalizedItem.setAmount(1);
        return normalizedItem;
    }
}
