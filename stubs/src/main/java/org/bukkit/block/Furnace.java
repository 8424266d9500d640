// Stand-in of the Paper API (org.bukkit.block.Furnace): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Furnace extends TileState, InventoryHolder {
}
