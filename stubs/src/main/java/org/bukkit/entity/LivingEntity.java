// Stand-in of the Paper API (org.bukkit.entity.LivingEntity): only what GhostSMP calls.
package org.bukkit.entity;

import org.bukkit.block.Block;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public interface LivingEntity extends Entity, ProjectileSource {
    double getHealth();

    void setHealth(double health);

    double getMaxHealth();

    Block getTargetBlockExact(int maxDistance);

    // The stand-in moves no entities, so it keeps no collision setting.
    default void setCollidable(boolean collidable) {
    }

    Player getKiller();

    boolean addPotionEffect(PotionEffect effect);

    void removePotionEffect(PotionEffectType type);

    boolean hasPotionEffect(PotionEffectType type);
}
