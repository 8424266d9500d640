// Stand-in of the Paper API (org.bukkit.inventory.InventoryView): only what GhostSMP calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();

    HumanEntity getPlayer();

    /** The inventory the raw slot lies in, null when outside the window. */
    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);
}
