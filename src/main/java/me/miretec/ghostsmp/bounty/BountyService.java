/*
 * Links bounty money to bounty storage. Placing a bounty withdraws from the placer before the
 * target's entry is credited, and a claim removes the entry before paying its full amount to the
 * killer. Each public method is synchronized on the service instance, so reads, additions and
 * claims through one instance never interleave.
 */
package me.miretec.ghostsmp.bounty;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.storage.BountyStorage;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.entity.Player;

public final class BountyService {

    private final BountyStorage storage;
    private final EconomyManager economyManager;

    public BountyService(BountyStorage storage, EconomyManager economyManager) {
        this.storage = storage;
        this.economyManager = economyManager;
    }

    public synchronized List<BountyEntry> getSortedBounties() {
        // Highest amount first; equal amounts are ordered by target name ignoring case.
        // Stream.toList returns a list that cannot be modified.
        return storage.getBounties().stream()
                .sorted(Comparator.comparingDouble(BountyEntry::getAmount).reversed()
                        .thenComparing(BountyEntry::getTargetName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    public synchronized BountyAddResult addBounty(Player placer, Player target, double amount) {
        // The normalized value is what is withdrawn, stored and reported, so all three agree.
        double normalizedAmount = NumberUtils.normalizeAmount(amount);
        // Withdrawal comes first; if it fails, storage is left untouched and no entry is returned.
        if (!economyManager.withdraw(placer.getUniqueId(), normalizedAmount)) {
            return new BountyAddResult(BountyAddResult.Status.INSUFFICIENT_FUNDS, null, normalizedAmount);
        }

        BountyEntry entry = storage.addBounty(target.getUniqueId(), target.getName(), normalizedAmount);
        return new BountyAddResult(BountyAddResult.Status.SUCCESS, entry, normalizedAmount);
    }

    public synchronized BountyClaimResult claimBounty(UUID targetId, Player killer) {
        // Removing before paying means a second claim on the same target finds nothing and returns
        // NOT_FOUND instead of paying twice.
        BountyEntry removed = storage.removeBounty(targetId);
        if (removed == null) {
            return new BountyClaimResult(BountyClaimResult.Status.NOT_FOUND, null, 0.0D);
        }

        // The killer receives the entry's whole accumulated amount, and the same value is reported
        // as payout.
        double payout = removed.getAmount();
        economyManager.deposit(killer.getUniqueId(), payout);
        return new BountyClaimResult(BountyClaimResult.Status.SUCCESS, removed, payout);
    }
}
