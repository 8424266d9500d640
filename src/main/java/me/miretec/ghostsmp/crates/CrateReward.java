/*
 * Immutable crate prize with a roll weight and either an item stack or a gem amount; each factory
 * sets the unused side to null or zero, so createItem returns null for gem prizes and givesGems
 * detects them.
 */
package me.miretec.ghostsmp.crates;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record CrateReward(int weight, Material material, int amount, long gems, String displayName) {

    public static CrateReward item(int weight, Material material, int amount, String displayName) {
        return new CrateReward(weight, material, amount, 0L, displayName);
    }

    public static CrateReward gems(int weight, long gems) {
        return new CrateReward(weight, null, 0, gems, gems + " gems");
    }

    public boolean givesGems() {
        return gems > 0L;
    }

    public ItemStack createItem() {
        if (material == null) {
            return null;
        }
        return new ItemStack(material, amount);
    }
}
