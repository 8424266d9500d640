// Stand-in of the Paper API (org.bukkit.block.Hopper): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface Hopper extends TileState, InventoryHolder {
}
