// Stand-in of the Paper API (org.bukkit.block.CreatureSpawner): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    int getDelay();

    void setDelay(int delay);

    int getMinSpawnDelay();

    void setMinSpawnDelay(int delay);

    int getMaxSpawnDelay();

    void setMaxSpawnDelay(int delay);

    int getRequiredPlayerRange();

    void setRequiredPlayerRange(int range);

    int getSpawnCount();

    void setSpawnCount(int count);
}
