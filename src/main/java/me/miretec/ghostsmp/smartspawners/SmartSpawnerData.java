/*
 * Holds the changing state of one placed spawner: its stack size, stored drops per material,
 * stored experience, last generation time, hopper toggle and the leftover fractions of drops and
 * experience. The constructor clamps its input so that the stack is at least 1 and experience and
 * timestamp are at least 0. It also copies only non-null, positive drop entries. Drops are added
 * under a cap the caller supplies and are removed per material. Experience is always taken out all
 * at once.
 */
package me.miretec.ghostsmp.smartspawners;

import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Material;

/**
 * Mutable state for one placed smart spawner.
 *
 * Holds the stack size, a virtual map of generated drops and the stored
 * experience.
 */
public final class SmartSpawnerData {

    private final SmartSpawnerLocation location;
    private final SmartSpawnerType type;
    /**
     * An EnumMap that holds only positive amounts: the constructor skips empty entries, addDrop
     * adds only positive amounts, and removeDrop deletes a material once it reaches zero.
     */
    private final Map<Material, Long> storedDrops;

    private long stackSize;
    private long storedExperience;
    private long lastGeneratedAt;
    private boolean hopperOutputEnabled;
    // The part of each drop and of experience short of a whole one when the timestamp last moved,
    // carried into the next generation. It is kept in memory only.
    private Map<Material, Double> dropFractions = Map.of();
    private double experienceFraction;

    public SmartSpawnerData(
        SmartSpawnerLocation location,
        SmartSpawnerType type,
        long stackSize,
        Map<Material, Long> storedDrops,
        long storedExperience,
        long lastGeneratedAt,
        boolean hopperOutputEnabled
    ) {
        this.location = location;
        this.type = type;
        // A stack size of zero or below is stored as 1.
        this.stackSize = Math.max(1, stackSize);
        this.storedDrops = new EnumMap<>(Material.class);
        storedDrops.forEach((material, amount) -> {
            if (material != null && amount != null && amount > 0) {
                this.storedDrops.put(material, amount);
            }
        });
        this.storedExperience = Math.max(0, storedExperience);
        this.lastGeneratedAt = Math.max(0, lastGeneratedAt);
        this.hopperOutputEnabled = hopperOutputEnabled;
    }

    public SmartSpawnerLocation getLocation() {
        return location;
    }

    public SmartSpawnerType getType() {
        return type;
    }

    public long getStackSize() {
        return stackSize;
    }

    public void addStack(long amount) {
        // Negative amounts count as 0, so this never shrinks the stack. If the sum overflows to a
        // negative value, the outer max sets the stack to 1.
        this.stackSize = Math.max(1, this.stackSize + Math.max(0, amount));
    }

    public Map<Material, Long> getStoredDrops() {
        // Returns a copy, so changes to the result leave the stored drops untouched.
        return new EnumMap<>(storedDrops);
    }

    /**
     * Adds up every material; addDrop measures its cap against this total.
     */
    public long getStoredDropCount() {
        return storedDrops.values().stream().mapToLong(Long::longValue).sum();
    }

    public long getStoredAmount(Material material) {
        return storedDrops.getOrDefault(material, 0L);
    }

    /**
     * Adds to the virtual storage, enforcing the given cap on stored items.
     */
    public void addDrop(Material material, long amount, long maxStoredItems) {
        if (material == null || amount <= 0) {
            return;
        }

        // The cap covers all materials together. For example, with a cap of 100 and 90 stored,
        // adding 25 accepts 10 and silently drops the other 15.
        long remainingCapacity = maxStoredItems - getStoredDropCount();
        if (remainingCapacity <= 0) {
            return;
        }

        long acceptedAmount = Math.min(amount, remainingCapacity);
        storedDrops.merge(material, acceptedAmount, Long::sum);
    }

    public long removeDrop(Material material, long amount) {
        if (material == null || amount <= 0) {
            return 0;
        }

        long currentAmount = storedDrops.getOrDefault(material, 0L);
        // For example, with 5 stored and 8 asked for, it removes 5, deletes the entry and returns
        // 5. A missing material returns 0.
        long removedAmount = Math.min(currentAmount, amount);
        if (removedAmount <= 0) {
            return 0;
        }

        long remainingAmount = currentAmount - removedAmount;
        if (remainingAmount <= 0) {
            storedDrops.remove(material);
        } else {
            storedDrops.put(material, remainingAmount);
        }
        return removedAmount;
    }

    public void clearDrops() {
        storedDrops.clear();
    }

    public long getStoredExperience() {
        return storedExperience;
    }

    public void addExperience(long amount) {
        // Negative amounts add nothing, and a sum that overflows to a negative value is clamped to
        // 0.
        this.storedExperience = Math.max(0, storedExperience + Math.max(0, amount));
    }

    /**
     * Returns the whole stored amount and resets it to zero.
     */
    public long takeExperience() {
        long amount = storedExperience;
        storedExperience = 0;
        return amount;
    }

    public long getLastGeneratedAt() {
        return lastGeneratedAt;
    }

    public void setLastGeneratedAt(long lastGeneratedAt) {
        // A negative timestamp is stored as 0.
        this.lastGeneratedAt = Math.max(0, lastGeneratedAt);
    }

    public double getDropFraction(Material material) {
        // A material with no recorded fraction reads as 0.
        return dropFractions.getOrDefault(material, 0.0D);
    }

    public double getExperienceFraction() {
        return experienceFraction;
    }

    public void setFractions(Map<Material, Double> dropFractions, double experienceFraction) {
        // Replaces all earlier fractions at once, so a material left out of the new map reads back
        // as 0.
        this.dropFractions = dropFractions;
        this.experienceFraction = experienceFraction;
    }

    public boolean isHopperOutputEnabled() {
        return hopperOutputEnabled;
    }

    public void setHopperOutputEnabled(boolean hopperOutputEnabled) {
        this.hopperOutputEnabled = hopperOutputEnabled;
    }
}
