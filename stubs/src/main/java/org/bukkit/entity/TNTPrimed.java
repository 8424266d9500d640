// Stand-in of the Paper API (org.bukkit.entity.TNTPrimed): only what GhostSMP calls.
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
    // The stand-in sets off no explosions, so it keeps no fuse.
    default void setFuseTicks(int fuseTicks) {
    }
}
