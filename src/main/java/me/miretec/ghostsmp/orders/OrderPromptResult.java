/*
 * Result of one step in order creation, with amount and total cost where known.
 */
package me.miretec.ghostsmp.orders;

public record OrderPromptResult(Status status, OrderListing order, int requestedAmount, double totalCost) {
    public enum Status {
        INVALID_AMOUNT,
        INVALID_PRICE,
        AMOUNT_ACCEPTED,
        INSUFFICIENT_FUNDS,
        CANCELLED,
        CREATED
    }
}
