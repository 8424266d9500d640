/*
 * Outcome of price input for a pending listing; only CREATED carries a listing.
 */
package me.miretec.ghostsmp.auction;

public record AuctionPromptResult(Status status, AuctionListing listing) {

    public enum Status {
        INVALID,
        CANCELLED,
        CREATED
    }
}
