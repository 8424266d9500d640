// Stand-in of the Paper API (org.bukkit.enchantments.Enchantment): only what GhostSMP calls.
package org.bukkit.enchantments;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;

public abstract class Enchantment {
    private static final Map<NamespacedKey, Enchantment> BY_KEY = new LinkedHashMap<>();

    private static final Predicate<Material> HEAD = m -> m.name().endsWith("_HELMET");
    private static final Predicate<Material> CHEST = m -> m.name().endsWith("_CHESTPLATE");
    private static final Predicate<Material> LEGS = m -> m.name().endsWith("_LEGGINGS");
    private static final Predicate<Material> FEET = m -> m.name().endsWith("_BOOTS");
    private static final Predicate<Material> ARMOR = HEAD.or(CHEST).or(LEGS).or(FEET);
    private static final Predicate<Material> SWORD = m -> m.name().endsWith("_SWORD");
    private static final Predicate<Material> AXE = m -> m.name().endsWith("_AXE");
    private static final Predicate<Material> MINING = AXE.or(m -> m.name().endsWith("_PICKAXE")
            || m.name().endsWith("_SHOVEL") || m.name().endsWith("_HOE"));
    private static final Predicate<Material> DURABLE = m -> m.getMaxDurability() > 0;

    public static final Enchantment PROTECTION = register("protection", 4, ARMOR);
    public static final Enchantment FIRE_PROTECTION = register("fire_protection", 4, ARMOR);
    public static final Enchantment FEATHER_FALLING = register("feather_falling", 4, FEET);
    public static final Enchantment BLAST_PROTECTION = register("blast_protection", 4, ARMOR);
    public static final Enchantment PROJECTILE_PROTECTION = register("projectile_protection", 4, ARMOR);
    public static final Enchantment RESPIRATION = register("respiration", 3, HEAD);
    public static final Enchantment AQUA_AFFINITY = register("aqua_affinity", 1, HEAD);
    public static final Enchantment THORNS = register("thorns", 3, ARMOR);
    public static final Enchantment DEPTH_STRIDER = register("depth_strider", 3, FEET);
    public static final Enchantment FROST_WALKER = register("frost_walker", 2, FEET);
    /**
     * Vanilla also lets this curse onto carved pumpkins and mob heads, which this predicate leaves
     * out.
     */
    public static final Enchantment BINDING_CURSE = register("binding_curse", 1, ARMOR.or(m -> m == Material.ELYTRA));
    public static final Enchantment SOUL_SPEED = register("soul_speed", 3, FEET);
    public static final Enchantment SWIFT_SNEAK = register("swift_sneak", 3, LEGS);
    public static final Enchantment SHARPNESS = register("sharpness", 5, SWORD.or(AXE));
    /**
     * Vanilla also lets Smite, like Bane of Arthropods below, onto the mace, which these
     * predicates leave out.
     */
    public static final Enchantment SMITE = register("smite", 5, SWORD.or(AXE));
    public static final Enchantment BANE_OF_ARTHROPODS = register("bane_of_arthropods", 5, SWORD.or(AXE));
    public static final Enchantment KNOCKBACK = register("knockback", 2, SWORD);
    /**
     * Vanilla also allows Fire Aspect on the mace; here only swords pass.
     */
    public static final Enchantment FIRE_ASPECT = register("fire_aspect", 2, SWORD);
    public static final Enchantment LOOTING = register("looting", 3, SWORD);
    public static final Enchantment SWEEPING_EDGE = register("sweeping_edge", 3, SWORD);
    public static final Enchantment EFFICIENCY = register("efficiency", 5, MINING.or(m -> m == Material.SHEARS));
    public static final Enchantment SILK_TOUCH = register("silk_touch", 1, MINING);
    public static final Enchantment UNBREAKING = register("unbreaking", 3, DURABLE);
    public static final Enchantment FORTUNE = register("fortune", 3, MINING);
    public static final Enchantment POWER = register("power", 5, m -> m == Material.BOW);
    public static final Enchantment PUNCH = register("punch", 2, m -> m == Material.BOW);
    public static final Enchantment FLAME = register("flame", 1, m -> m == Material.BOW);
    public static final Enchantment INFINITY = register("infinity", 1, m -> m == Material.BOW);
    public static final Enchantment LUCK_OF_THE_SEA = register("luck_of_the_sea", 3, m -> m == Material.FISHING_ROD);
    public static final Enchantment LURE = register("lure", 3, m -> m == Material.FISHING_ROD);
    public static final Enchantment LOYALTY = register("loyalty", 3, m -> m == Material.TRIDENT);
    public static final Enchantment IMPALING = register("impaling", 5, m -> m == Material.TRIDENT);
    public static final Enchantment RIPTIDE = register("riptide", 3, m -> m == Material.TRIDENT);
    public static final Enchantment CHANNELING = register("channeling", 1, m -> m == Material.TRIDENT);
    public static final Enchantment MULTISHOT = register("multishot", 1, m -> m == Material.CROSSBOW);
    public static final Enchantment QUICK_CHARGE = register("quick_charge", 3, m -> m == Material.CROSSBOW);
    public static final Enchantment PIERCING = register("piercing", 4, m -> m == Material.CROSSBOW);
    public static final Enchantment DENSITY = register("density", 5, m -> m == Material.MACE);
    public static final Enchantment BREACH = register("breach", 4, m -> m == Material.MACE);
    public static final Enchantment WIND_BURST = register("wind_burst", 3, m -> m == Material.MACE);
    public static final Enchantment MENDING = register("mending", 1, DURABLE);
    /**
     * Vanilla also lets this curse onto carved pumpkins and mob heads, which this predicate leaves
     * out.
     */
    public static final Enchantment VANISHING_CURSE = register("vanishing_curse", 1, DURABLE.or(m -> m == Material.COMPASS));

    private final NamespacedKey key;
    private final int maxLevel;
    private final Predicate<Material> target;

    protected Enchantment(NamespacedKey key, int maxLevel, Predicate<Material> target) {
        this.key = key;
        this.maxLevel = maxLevel;
        this.target = target;
    }

    private static Enchantment register(String name, int maxLevel, Predicate<Material> target) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name), maxLevel, target) {
        };
        BY_KEY.put(enchantment.getKey(), enchantment);
        return enchantment;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    public int getStartLevel() {
        return 1;
    }

    /** As in vanilla: true for the items the enchantment is made for; books are not among them. */
    public boolean canEnchantItem(ItemStack item) {
        return target.test(item.getType());
    }

    public static Enchantment getByKey(NamespacedKey key) {
        return BY_KEY.get(key);
    }

    public static Enchantment[] values() {
        return BY_KEY.values().toArray(new Enchantment[0]);
    }
}
