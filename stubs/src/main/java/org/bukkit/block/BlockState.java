// Stand-in of the Paper API (org.bukkit.block.BlockState): only what GhostSMP calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;

public interface BlockState {
    Material getType();

    Block getBlock();

    Location getLocation();

    World getWorld();

    boolean update();

    boolean update(boolean force);

    boolean update(boolean force, boolean applyPhysics);
}
