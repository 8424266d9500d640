// Stand-in of the Paper API (org.bukkit.inventory.InventoryHolder): only what GhostSMP calls.
package org.bukkit.inventory;

public interface InventoryHolder {
    Inventory getInventory();
}
