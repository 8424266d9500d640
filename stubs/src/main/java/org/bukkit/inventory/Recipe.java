// Stand-in of the Paper API (org.bukkit.inventory.Recipe): only what GhostSMP calls.
package org.bukkit.inventory;

public interface Recipe {
    ItemStack getResult();
}
