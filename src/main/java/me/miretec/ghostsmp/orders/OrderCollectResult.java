/*
 * Result of a collect attempt: the outcome, the order, the items handed over, and any money
 * refunded.
 */
package me.miretec.ghostsmp.orders;

public record OrderCollectResult(Status status, OrderListing order, int collectedAmount, double refund) {
    public OrderCollectResult(Status status, OrderListing order, int collectedAmount) {
        // Shorthand for results that carry no refund.
        this(status, order, collectedAmount, 0.0D);
    }

    public enum Status {
        NOT_FOUND,
        NOT_OWNER,
        NOTHING_TO_COLLECT,
        SUCCESS
    }
}
