package me.miretec.ghostsmp.smartspawners;

import java.util.UUID;

import org.bukkit.block.Block;

/**
 * A smart spawner's block position. As a record it compares by every component, so
 * SmartSpawnerStorage finds a spawner again from any Block at the same spot.
 */
public record SmartSpawnerLocation(UUID worldId, String worldName, int x, int y, int z) {

    public static SmartSpawnerLocation fromBlock(Block block) {
        return new SmartSpawnerLocation(block.getWorld().getUID(), block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * The world name and the coordinates, e.g. "world 10, 64, -5".
     */
    public String display() {
        return worldName + " " + x + ", " + y + ", " + z;
    }
}
