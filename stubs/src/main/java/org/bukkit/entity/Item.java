// Stand-in of the Paper API (org.bukkit.entity.Item): only what GhostSMP calls.
package org.bukkit.entity;

import org.bukkit.inventory.ItemStack;

public interface Item extends Entity {
    ItemStack getItemStack();

    void setItemStack(ItemStack stack);
}
