/*
 * One sale: epoch-millisecond time, earnings, item and stack counts, source.
 */
package me.miretec.ghostsmp.sell;

public record SellHistoryEntry(long timestamp, double totalEarned, int itemCount, int stackCount, String source) {
}
