// Stand-in server part (standin.item.SpawnerState): item meta behind the Paper API stand-in, only what GhostSMP calls.
package standin.item;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.EntityType;

/** The spawner state a spawner item's BlockStateMeta holds: tied to no block, so update() does nothing. */
public final class SpawnerState implements CreatureSpawner {
    private EntityType spawnedType;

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
    public Material getType() {
        return Material.SPAWNER;
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public boolean update(boolean force, boolean applyPhysics) {
        return false;
    }
}
