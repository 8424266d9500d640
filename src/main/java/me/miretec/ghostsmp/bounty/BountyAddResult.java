/*
 * Outcome of placing a bounty; the entry is null when funds fall short.
 */
package me.miretec.ghostsmp.bounty;

public record BountyAddResult(Status status, BountyEntry bounty, double addedAmount) {
    public enum Status {
        INSUFFICIENT_FUNDS,
        SUCCESS
    }
}
