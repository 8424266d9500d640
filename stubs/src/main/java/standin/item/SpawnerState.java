// Stand-in server part (standin.item.SpawnerState): item meta behind the Paper API stand-in, only what GhostSMP calls.
package standin.item;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/** The spawner state a spawner item's BlockStateMeta holds: tied to no block, so update() does nothing. */
public final class SpawnerState implements CreatureSpawner {
    private EntityType spawnedType;
    private int delay = 20;
    private int minSpawnDelay = 200;
    private int maxSpawnDelay = 800;
    private int requiredPlayerRange = 16;
    private int spawnCount = 4;

    public SpawnerState(EntityType spawnedType) {
        this.spawnedType = spawnedType;
    }

    @Override
    public EntityType getSpawnedType() {
        return spawnedType;
    }

    @Override
    public void setSpawnedType(EntityType type) {
        this.spawnedType = type;
    }

    @Override
    public int getDelay() {
        return delay;
    }

    @Override
    public void setDelay(int delay) {
        this.delay = delay;
    }

    @Override
    public int getMinSpawnDelay() {
        return minSpawnDelay;
    }

    @Override
    public void setMinSpawnDelay(int delay) {
        this.minSpawnDelay = delay;
    }

    @Override
    public int getMaxSpawnDelay() {
        return maxSpawnDelay;
    }

    @Override
    public void setMaxSpawnDelay(int delay) {
        this.maxSpawnDelay = delay;
    }

    @Override
    public int getRequiredPlayerRange() {
        return requiredPlayerRange;
    }

    @Override
    public void setRequiredPlayerRange(int range) {
        this.requiredPlayerRange = range;
    }

    @Override
    public int getSpawnCount() {
        return spawnCount;
    }

    @Override
    public void setSpawnCount(int count) {
        this.spawnCount = count;
    }

    @Override
    public Material getType() {
        return Material.SPAWNER;
    }

    @Override
    public Block getBlock() {
        return null;
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public World getWorld() {
        return null;
    }

    @Override
    public boolean update() {
        return false;
    }

    @Override
    public boolean update(boolean force) {
        return false;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        return false;
    }
}
