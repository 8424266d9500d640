// Stand-in of the Paper API (org.bukkit.entity.Fireball): only what GhostSMP calls.
package org.bukkit.entity;

public interface Fireball extends Projectile, Explosive {
}
