// Stand-in of the Paper API (org.bukkit.inventory.InventoryView): only what GhostSMP calls.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public interface InventoryView {
    Inventory getTopInventory();

    Inventory getBottomInventory();

    HumanEntity getPlayer();

    InventoryType getType();

    /** The inventory the raw slot lies in, null when outside the window. */
    Inventory getInventory(int rawSlot);

    int convertSlot(int rawSlot);

    int countSlots();

    String getTitle();
}
