// Stand-in of the Paper API (org.bukkit.entity.TNTPrimed): only what GhostSMP calls.
package org.bukkit.entity;

public interface TNTPrimed extends Explosive {
    int getFuseTicks();

    void setFuseTicks(int fuseTicks);
}
