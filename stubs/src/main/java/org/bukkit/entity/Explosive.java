// Stand-in of the Paper API (org.bukkit.entity.Explosive): only what GhostSMP calls.
package org.bukkit.entity;

public interface Explosive extends Entity {
    // The stand-in sets off no explosions, so it keeps neither setting.
    default void setYield(float yield) {
    }

    default void setIsIncendiary(boolean isIncendiary) {
    }
}
