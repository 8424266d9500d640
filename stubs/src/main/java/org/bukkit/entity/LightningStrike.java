// Stand-in of the Paper API (org.bukkit.entity.LightningStrike): only what GhostSMP calls.
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
