// Stand-in of the Paper API (org.bukkit.block.BrewingStand): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.inventory.InventoryHolder;

public interface BrewingStand extends TileState, InventoryHolder {
}
