// Stand-in of the Paper API (org.bukkit.entity.Entity): only what GhostSMP calls.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    EntityType getType();

    Location getLocation();

    World getWorld();

    boolean teleport(Location location);

    void remove();

    int getFireTicks();

    void setFireTicks(int ticks);
}
