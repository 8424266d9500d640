// Stand-in of the Paper API (org.bukkit.potion.PotionEffectType): only what GhostSMP calls.
package org.bukkit.potion;

public final class PotionEffectType {
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType();

    private PotionEffectType() {
    }
}
