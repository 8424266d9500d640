// Stand-in of the Paper API (org.bukkit.block.BlockState): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface BlockState {
    Material getType();

    Location getLocation();

    default boolean update(boolean force) {
        return update(force, true);
    }

    boolean update(boolean force, boolean applyPhysics);
}
