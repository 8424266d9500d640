// Stand-in of the Paper API (org.bukkit.entity.Entity): only what GhostSMP calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    UUID getUniqueId();

    String getName();

    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    boolean teleport(Entity destination);

    void remove();

    boolean isDead();

    boolean isValid();

    int getFireTicks();

    void setFireTicks(int ticks);
}
