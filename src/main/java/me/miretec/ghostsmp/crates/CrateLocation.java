package me.miretec.ghostsmp.crates;

import java.util.UUID;

import org.bukkit.block.Block;

/**
 * A crate's block position. As a record it compares by every component, so CrateStorage finds a
 * crate again from any Block at the same spot.
 */
public record CrateLocation(UUID worldId, String worldName, int x, int y, int z) {

    public static CrateLocation fromBlock(Block block) {
        return new CrateLocation(block.getWorld().getUID(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * The world name and the coordinates, e.g. "world 10, 64, -5".
     */
    public String display() {
        return worldName + " " + x + ", " + y + ", " + z;
    }
}
