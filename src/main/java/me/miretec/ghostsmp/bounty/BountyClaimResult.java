/*
 * Outcome of a claim; on NOT_FOUND the entry is null and payout zero.
 */
package me.miretec.ghostsmp.bounty;

public record BountyClaimResult(Status status, BountyEntry bounty, double payout) {
    public enum Status {
        NOT_FOUND,
        SUCCESS
    }
}
