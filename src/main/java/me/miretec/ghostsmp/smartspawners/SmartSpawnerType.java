/*
 * Lists the mob types a smart spawner can produce, each tied to a Bukkit entity type, a display
 * name and a fixed list of drops. Lookups go either from an EntityType or from a free-form text
 * id, and both return null when nothing matches.
 */
package me.miretec.ghostsmp.smartspawners;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public enum SmartSpawnerType {
    /**
     * Each drop list is built with List.of, so it cannot be changed later and getDrops can hand it
     * out directly.
     */
    PIG(EntityType.PIG, "Pig", List.of(
            new SmartSpawnerDrop(Material.PORKCHOP, 3.0D)
    )),
    COW(EntityType.COW, "Cow", List.of(
            new SmartSpawnerDrop(Material.BEEF, 3.0D)
    )),
    ZOMBIE(EntityType.ZOMBIE, "Zombie", List.of(
            new SmartSpawnerDrop(Material.ROTTEN_FLESH, 4.0D)
    )),
    SPIDER(EntityType.SPIDER, "Spider", List.of(
            new SmartSpawnerDrop(Material.STRING, 3.0D),
            new SmartSpawnerDrop(Material.SPIDER_EYE, 1.0D)
    )),
    SKELETON(EntityType.SKELETON, "Skeleton", List.of(
            new SmartSpawnerDrop(Material.BONE, 5.0D),
            new SmartSpawnerDrop(Material.ARROW, 2.0D)
    )),
    CREEPER(EntityType.CREEPER, "Creeper", List.of(
            new SmartSpawnerDrop(Material.GUNPOWDER, 3.0D)
    )),
    ZOMBIFIED_PIGLIN(EntityType.ZOMBIFIED_PIGLIN, "Zombified Piglin", List.of(
            new SmartSpawnerDrop(Material.GOLD_NUGGET, 8.0D)
    )),
    BLAZE(EntityType.BLAZE, "Blaze", List.of(
            new SmartSpawnerDrop(Material.BLAZE_POWDER, 3.0D)
    )),
    IRON_GOLEM(EntityType.IRON_GOLEM, "Iron Golem", List.of(
            new SmartSpawnerDrop(Material.IRON_INGOT, 4.0D),
            new SmartSpawnerDrop(Material.POPPY, 0.5D)
    ));

    private final EntityType entityType;
    private final String displayName;
    private final List<SmartSpawnerDrop> drops;

    SmartSpawnerType(EntityType entityType, String displayName, List<SmartSpawnerDrop> drops) {
        this.entityType = entityType;
        this.displayName = displayName;
        this.drops = drops;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Appends a fixed suffix, so IRON_GOLEM yields "Iron Golem Spawner".
     */
    public String getSpawnerName() {
        return displayName + " Spawner";
    }

    public List<SmartSpawnerDrop> getDrops() {
        return drops;
    }

    /**
     * Scans the constants in declaration order and returns the first whose entity type is
     * identical, or null when none is, including for a null argument.
     */
    public static SmartSpawnerType findByEntityType(EntityType entityType) {
        return Arrays.stream(values())
                .filter(type -> type.entityType == entityType)
                .findFirst()
                .orElse(null);
    }

    public static SmartSpawnerType findById(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return null;
        }

        // Locale.ROOT keeps the upper-casing independent of the server locale; for example
        // "zombified-piglin" becomes ZOMBIFIED_PIGLIN, which is then matched against either the
        // constant name or the entity type name.
        String id = rawId.toUpperCase(Locale.ROOT).replace('-', '_');
        return Arrays.stream(values())
                .filter(type -> type.name().equals(id) || type.entityType.name().equals(id))
                .findFirst()
                .orElse(null);
    }
}
