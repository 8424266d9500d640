// Stand-in of the Paper API (org.bukkit.potion.PotionEffect): only what GhostSMP calls.
package org.bukkit.potion;

import java.util.Objects;

/** Only the type is kept: the stand-in applies no effect, it records which ones a living entity has. */
public final class PotionEffect {
    public static final int INFINITE_DURATION = -1;

    private final PotionEffectType type;

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles) {
        this.type = Objects.requireNonNull(type, "effect type cannot be null");
    }

    public PotionEffectType getType() {
        return type;
    }
}
