// Stand-in of the Paper API (org.bukkit.inventory.meta.BlockStateMeta): only what GhostSMP calls.
package org.bukkit.inventory.meta;

import org.bukkit.block.BlockState;

public interface BlockStateMeta extends ItemMeta {
    boolean hasBlockState();

    BlockState getBlockState();

    void setBlockState(BlockState blockState);
}
