/*
 * Names the auction menu screens that AuctionMenuHolder attaches to its inventory.
 */
package me.miretec.ghostsmp.auction;

public enum AuctionView {
    MAIN,
    BROWSE,
    MY_ITEMS,
    HISTORY,
    CREATE
}
