/*
 * Outcome of a cancel attempt; listing is null for NOT_FOUND.
 */
package me.miretec.ghostsmp.auction;

public record AuctionCancelResult(Status status, AuctionListing listing) {

    public enum Status {
        SUCCESS,
        NOT_FOUND,
        NOT_OWNER
    }
}
