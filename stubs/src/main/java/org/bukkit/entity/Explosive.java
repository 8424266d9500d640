// Stand-in of the Paper API (org.bukkit.entity.Explosive): only what GhostSMP calls.
package org.bukkit.entity;

public interface Explosive extends Entity {
    float getYield();

    void setYield(float yield);

    boolean isIncendiary();

    void setIsIncendiary(boolean isIncendiary);
}
