/*
 * Keeps player money balances in EconomyStorage and creates an account at the configured starting
 * balance on first read. Every stored value passes through NumberUtils.normalizeAmount. withdraw,
 * deposit, transfer and applyLoan all start from getBalance, so a player with no stored balance is
 * created before the change is applied.
 */
package me.miretec.ghostsmp.economy;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.EconomyStorage;
import me.miretec.ghostsmp.utils.NumberUtils;

public final class EconomyManager {
    private final GhostSMP plugin;
    private final EconomyStorage storage;

    public EconomyManager(GhostSMP plugin, EconomyStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    public double getBalance(UUID playerId) {
        // Reading an unknown player writes the starting balance to storage, so the first call has
        // a side effect.
        return storage.getBalance(playerId).orElseGet(() -> {
            double startingBalance = NumberUtils.normalizeAmount(plugin.getStartingBalance());
            storage.setBalance(playerId, startingBalance);
            return startingBalance;
        });
    }

    public void setBalance(UUID playerId, double amount) {
        // Negative amounts become zero before normalizing.
        storage.setBalance(playerId, NumberUtils.normalizeAmount(Math.max(0.0D, amount)));
    }

    public void applyLoan(UUID playerId, double amount) {
        // Unlike setBalance, this subtracts with no floor at zero, so a loan can leave the balance
        // negative.
        double updated = getBalance(playerId) - NumberUtils.normalizeAmount(amount);
        storage.setBalance(playerId, NumberUtils.normalizeAmount(updated));
    }

    public void deposit(UUID playerId, double amount) {
        double updated = getBalance(playerId) + NumberUtils.normalizeAmount(amount);
        storage.setBalance(playerId, NumberUtils.normalizeAmount(updated));
    }

    public boolean withdraw(UUID playerId, double amount) {
        double normalized = NumberUtils.normalizeAmount(amount);
        double current = getBalance(playerId);
        // Amounts above the balance are refused and nothing changes; an amount equal to the
        // balance is allowed and leaves zero.
        if (normalized > current) {
            return false;
        }

        storage.setBalance(playerId, NumberUtils.normalizeAmount(current - normalized));
        return true;
    }

    public boolean transfer(UUID from, UUID to, double amount) {
        double normalized = NumberUtils.normalizeAmount(amount);
        // The withdrawal decides success, and the deposit runs only after money has left the
        // sender.
        if (!withdraw(from, normalized)) {
            return false;
        }

        deposit(to, normalized);
        return true;
    }

    public List<BalanceEntry> getRichestBalances() {
        return storage.getBalancesSnapshot().entrySet().stream()
            .map(entry -> new BalanceEntry(entry.getKey(), entry.getValue()))
            .sorted(Comparator.comparingDouble(BalanceEntry::balance).reversed().thenComparing(entry -> entry.playerId().toString()))
            .toList();
    }

    public record BalanceEntry(UUID playerId, double balance) {
    }
}
