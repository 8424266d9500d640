/*
 * One catalogue entry; createStack makes a new stack of amount units of material per call.
 */
package me.miretec.ghostsmp.shop;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;

public record ShopItem(String id, Material material, int amount, double price, String displayName) {
    public ItemStack createStack() {
        return new ItemStack(material, amount);
    }
}
