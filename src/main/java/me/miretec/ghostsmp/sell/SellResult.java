/*
 * Holds one sale's earned total along with how many items and stacks were sold.
 */
package me.miretec.ghostsmp.sell;

public record SellResult(double totalEarned, int itemCount, int stackCount) {
}
