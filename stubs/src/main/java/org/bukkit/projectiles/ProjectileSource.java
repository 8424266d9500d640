// Stand-in of the Paper API (org.bukkit.projectiles.ProjectileSource): only what GhostSMP calls.
package org.bukkit.projectiles;

import org.bukkit.entity.Projectile;

public interface ProjectileSource {
    <T extends Projectile> T launchProjectile(Class<? extends T> projectile);
}
