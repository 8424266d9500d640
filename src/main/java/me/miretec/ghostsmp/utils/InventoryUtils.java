/*
 * Puts an item into a player's inventory and drops any part that does not fit; null and air items
 * are ignored.
 */
package me.miretec.ghostsmp.utils;

import java.util.Map;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class InventoryUtils {
    private InventoryUtils() {
    }

    public static void giveOrDrop(Player player, ItemStack itemStack) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return;
        }

        // addItem returns the leftover stacks that found no room, and each is dropped at the
        // player's location.
        Map<Integer, ItemStack> overflow = player.getInventory().addItem(itemStack);
        overflow.values().forEach(remaining -> player.getWorld().dropItemNaturally(player.getLocation(), remaining));
    }
}
