// Stand-in of the Paper API (org.bukkit.block.TileState): only what GhostSMP calls.
package org.bukkit.block;

public interface TileState extends BlockState {
}
