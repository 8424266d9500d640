/*
 * Result of a cancel attempt: the outcome, the order, and any refund.
 */
package me.miretec.ghostsmp.orders;

public record OrderCancelResult(Status status, OrderListing order, double refund) {
    public enum Status {
        NOT_FOUND,
        NOT_OWNER,
        NOT_ACTIVE,
        SUCCESS
    }
}
