/*
 * Outcome of a purchase attempt; NOT_FOUND carries no listing, and every other status carries one.
 */
package me.miretec.ghostsmp.auction;

public record AuctionPurchaseResult(Status status, AuctionListing listing) {

    public enum Status {
        SUCCESS,
        NOT_FOUND,
        EXPIRED,
        OWN_LISTING,
        INSUFFICIENT_FUNDS
    }
}
