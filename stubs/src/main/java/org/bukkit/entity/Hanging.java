// Stand-in of the Paper API (org.bukkit.entity.Hanging): only what GhostSMP calls.
package org.bukkit.entity;

public interface Hanging extends Entity {
}
