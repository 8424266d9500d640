/*
 * Wraps a GemStorage with balance rules. Non-positive deposit, remove and withdraw amounts are
 * ignored, and set and remove clamp the stored balance at zero. withdraw only deducts when the
 * whole amount is available.
 */
package me.miretec.ghostsmp.gems;

import java.util.UUID;

import me.miretec.ghostsmp.storage.GemStorage;

public final class GemManager {
  private final GemStorage storage;

  public GemManager(GemStorage storage) {
    this.storage = storage;
  }

  public long getGems(UUID playerId) {
    return storage.getGems(playerId);
  }

  public void deposit(UUID playerId, long amount) {
    if (amount <= 0L) {
      return;
    }

    // Math.addExact throws ArithmeticException instead of wrapping, so a deposit that would pass
    // Long.MAX_VALUE stores nothing.
    storage.setGems(playerId, Math.addExact(getGems(playerId), amount));
  }

  public void set(UUID playerId, long amount) {
    storage.setGems(playerId, Math.max(0L, amount));
  }

  public void remove(UUID playerId, long amount) {
    if (amount <= 0L) {
      return;
    }

    storage.setGems(playerId, Math.max(0L, getGems(playerId) - amount));
  }

  public boolean withdraw(UUID playerId, long amount) {
    if (amount <= 0L) {
      return false;
    }

    long currentGems = getGems(playerId);
    // Unlike remove, a short balance leaves storage untouched and returns false.
    if (amount > currentGems) {
      return false;
    }

    storage.setGems(playerId, currentGems - amount);
    return true;
  }
}
