/*
 * Result of a delivery: the outcome, the order, the accepted item count and the seller's payout.
 */
package me.miretec.ghostsmp.orders;

public record OrderDeliveryResult(Status status, OrderListing order, int deliveredAmount, double payout) {
    public enum Status {
        NOT_FOUND,
        OWN_ORDER,
        NOTHING_NEEDED,
        SUCCESS
    }
}
