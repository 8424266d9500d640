// Stand-in of the Paper API (org.bukkit.event.block.BlockDropItemEvent): only what GhostSMP calls.
package org.bukkit.event.block;

import java.util.List;

import org.bukkit.block.Block;
import org.bukkit.entity.Item;

public class BlockDropItemEvent extends BlockEvent {
    private final List<Item> items;

    public BlockDropItemEvent(Block block, List<Item> items) {
        super(block);
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }
}
