// Stand-in of the Paper API (org.bukkit.block.CreatureSpawner): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.entity.EntityType;

public interface CreatureSpawner extends TileState {
    EntityType getSpawnedType();

    void setSpawnedType(EntityType type);

    // The stand-in spawns no mobs, so it keeps none of these settings.
    default void setDelay(int delay) {
    }

    default void setMinSpawnDelay(int delay) {
    }

    default void setMaxSpawnDelay(int delay) {
    }

    default void setRequiredPlayerRange(int range) {
    }
}
