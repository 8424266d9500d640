// Stand-in of the Paper API (org.bukkit.Material): only what GhostSMP calls.
package org.bukkit;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Each constant carries a spec of flag letters: b block, s solid, a air, n no item form, e edible,
 * 1 stacks to 1, 6 stacks to 16; damageable items also carry their durability (and stack to 1).
 */
public enum Material {
    AIR("ba"), CAVE_AIR("ban"), VOID_AIR("ban"), WATER("bn"), LAVA("bn"), FIRE("bn"),
    STONE("bs"), COBBLESTONE("bs"), MOSSY_COBBLESTONE("bs"), DIRT("bs"), GRASS_BLOCK("bs"), SAND("bs"), RED_SAND("bs"),
    GRAVEL("bs"), CLAY("bs"), BEDROCK("bs"), OBSIDIAN("bs"), CRYING_OBSIDIAN("bs"), NETHERRACK("bs"), SOUL_SAND("bs"),
    SOUL_SOIL("bs"), END_STONE("bs"), GLOWSTONE("bs"), DEEPSLATE("bs"), COBBLED_DEEPSLATE("bs"), ANDESITE("bs"),
    DIORITE("bs"), GRANITE("bs"), TUFF("bs"), CALCITE("bs"), SANDSTONE("bs"), BRICKS("bs"), STONE_BRICKS("bs"),
    SNOW_BLOCK("bs"), ICE("bs"), PACKED_ICE("bs"), BLUE_ICE("bs"), MAGMA_BLOCK("bs"), NETHER_BRICKS("bs"), BASALT("bs"),
    BLACKSTONE("bs"), PRISMARINE("bs"), SPONGE("bs"), TERRACOTTA("bs"), GLASS("bs"), GLASS_PANE("bs"),
    OAK_LOG("bs"), SPRUCE_LOG("bs"), BIRCH_LOG("bs"), JUNGLE_LOG("bs"), ACACIA_LOG("bs"), DARK_OAK_LOG("bs"),
    OAK_PLANKS("bs"), SPRUCE_PLANKS("bs"), BIRCH_PLANKS("bs"), JUNGLE_PLANKS("bs"), ACACIA_PLANKS("bs"),
    DARK_OAK_PLANKS("bs"), OAK_LEAVES("bs"), SPRUCE_LEAVES("bs"), JUNGLE_LEAVES("bs"),
    COAL_ORE("bs"), DEEPSLATE_COAL_ORE("bs"), IRON_ORE("bs"), DEEPSLATE_IRON_ORE("bs"), GOLD_ORE("bs"),
    DEEPSLATE_GOLD_ORE("bs"), NETHER_GOLD_ORE("bs"), COPPER_ORE("bs"), DEEPSLATE_COPPER_ORE("bs"), DIAMOND_ORE("bs"),
    DEEPSLATE_DIAMOND_ORE("bs"), EMERALD_ORE("bs"), DEEPSLATE_EMERALD_ORE("bs"), LAPIS_ORE("bs"),
    DEEPSLATE_LAPIS_ORE("bs"), REDSTONE_ORE("bs"), DEEPSLATE_REDSTONE_ORE("bs"), NETHER_QUARTZ_ORE("bs"),
    ANCIENT_DEBRIS("bs"),
    COAL_BLOCK("bs"), IRON_BLOCK("bs"), GOLD_BLOCK("bs"), COPPER_BLOCK("bs"), DIAMOND_BLOCK("bs"), EMERALD_BLOCK("bs"),
    LAPIS_BLOCK("bs"), REDSTONE_BLOCK("bs"), NETHERITE_BLOCK("bs"), QUARTZ_BLOCK("bs"), RAW_IRON_BLOCK("bs"),
    RAW_GOLD_BLOCK("bs"), RAW_COPPER_BLOCK("bs"), AMETHYST_BLOCK("bs"), BONE_BLOCK("bs"), HAY_BLOCK("bs"),
    SLIME_BLOCK("bs"), HONEYCOMB_BLOCK("bs"), DRIED_KELP_BLOCK("bs"), PURPUR_BLOCK("bs"), MELON("bs"), PUMPKIN("bs"),
    CHEST("bs"), TRAPPED_CHEST("bs"), ENDER_CHEST("bs"), BARREL("bs"), SHULKER_BOX("bs1"), HOPPER("bs"), SPAWNER("bs"),
    FURNACE("bs"), CRAFTING_TABLE("bs"), ENCHANTING_TABLE("bs"), ANVIL("bs"), GRINDSTONE("bs"), RESPAWN_ANCHOR("bs"),
    BEACON("bs"), TNT("bs"), BARRIER("bs"), RED_BED("bs1"), CAKE("bs1"), PLAYER_HEAD("bs"),
    TORCH("b"), END_ROD("b"), POPPY("b"), DANDELION("b"), TRIPWIRE_HOOK("b"), AMETHYST_CLUSTER("b"), SUGAR_CANE("b"),
    WHEAT("b"), NETHER_WART("b"), OAK_SIGN("b6"), OAK_WALL_SIGN("bn"), CARROTS("bn"), POTATOES("bn"),
    WHITE_WOOL("bs"), ORANGE_WOOL("bs"), MAGENTA_WOOL("bs"), LIGHT_BLUE_WOOL("bs"), YELLOW_WOOL("bs"), LIME_WOOL("bs"),
    PINK_WOOL("bs"), GRAY_WOOL("bs"), LIGHT_GRAY_WOOL("bs"), CYAN_WOOL("bs"), PURPLE_WOOL("bs"), BLUE_WOOL("bs"),
    BROWN_WOOL("bs"), GREEN_WOOL("bs"), RED_WOOL("bs"), BLACK_WOOL("bs"),
    WHITE_CONCRETE("bs"), ORANGE_CONCRETE("bs"), MAGENTA_CONCRETE("bs"), LIGHT_BLUE_CONCRETE("bs"),
    YELLOW_CONCRETE("bs"), LIME_CONCRETE("bs"), PINK_CONCRETE("bs"), GRAY_CONCRETE("bs"), LIGHT_GRAY_CONCRETE("bs"),
    CYAN_CONCRETE("bs"), PURPLE_CONCRETE("bs"), BLUE_CONCRETE("bs"), BROWN_CONCRETE("bs"), GREEN_CONCRETE("bs"),
    RED_CONCRETE("bs"), BLACK_CONCRETE("bs"),
    WHITE_STAINED_GLASS_PANE("bs"), ORANGE_STAINED_GLASS_PANE("bs"), MAGENTA_STAINED_GLASS_PANE("bs"),
    LIGHT_BLUE_STAINED_GLASS_PANE("bs"), YELLOW_STAINED_GLASS_PANE("bs"), LIME_STAINED_GLASS_PANE("bs"),
    PINK_STAINED_GLASS_PANE("bs"), GRAY_STAINED_GLASS_PANE("bs"), LIGHT_GRAY_STAINED_GLASS_PANE("bs"),
    CYAN_STAINED_GLASS_PANE("bs"), PURPLE_STAINED_GLASS_PANE("bs"), BLUE_STAINED_GLASS_PANE("bs"),
    BROWN_STAINED_GLASS_PANE("bs"), GREEN_STAINED_GLASS_PANE("bs"), RED_STAINED_GLASS_PANE("bs"),
    BLACK_STAINED_GLASS_PANE("bs"),
    WHITE_DYE(""), ORANGE_DYE(""), MAGENTA_DYE(""), LIGHT_BLUE_DYE(""), YELLOW_DYE(""), LIME_DYE(""), PINK_DYE(""),
    GRAY_DYE(""), LIGHT_GRAY_DYE(""), CYAN_DYE(""), PURPLE_DYE(""), BLUE_DYE(""), BROWN_DYE(""), GREEN_DYE(""),
    RED_DYE(""), BLACK_DYE(""),
    COAL(""), CHARCOAL(""), IRON_INGOT(""), GOLD_INGOT(""), COPPER_INGOT(""), NETHERITE_INGOT(""), NETHERITE_SCRAP(""),
    DIAMOND(""), EMERALD(""), LAPIS_LAZULI(""), REDSTONE(""), QUARTZ(""), RAW_IRON(""), RAW_GOLD(""), RAW_COPPER(""),
    IRON_NUGGET(""), GOLD_NUGGET(""), AMETHYST_SHARD(""), BONE(""), BONE_MEAL(""), STRING(""), GUNPOWDER(""),
    ARROW(""), BLAZE_ROD(""), BLAZE_POWDER(""), ENDER_PEARL("6"), ENDER_EYE(""), SLIME_BALL(""), MAGMA_CREAM(""),
    LEATHER(""), FEATHER(""), GHAST_TEAR(""), SHULKER_SHELL(""), PHANTOM_MEMBRANE(""), PRISMARINE_SHARD(""),
    PRISMARINE_CRYSTALS(""), INK_SAC(""), EGG("6"), SNOWBALL("6"), STICK(""), FLINT(""), HONEYCOMB(""),
    DRAGON_BREATH(""), END_CRYSTAL(""), NETHER_STAR(""), TOTEM_OF_UNDYING("1"), PAPER(""), BOOK(""),
    WRITABLE_BOOK("1"), WRITTEN_BOOK("6"), ENCHANTED_BOOK("1"), NAME_TAG(""), EXPERIENCE_BOTTLE(""), COMPASS(""),
    CLOCK(""), BUCKET("6"), WATER_BUCKET("1"), LAVA_BUCKET("1"), MILK_BUCKET("1"), SADDLE("1"), FIREWORK_ROCKET(""),
    APPLE("e"), BREAD("e"), CARROT("e"), POTATO("e"), BAKED_POTATO("e"), BEEF("e"), COOKED_BEEF("e"), PORKCHOP("e"),
    COOKED_PORKCHOP("e"), CHICKEN("e"), COOKED_CHICKEN("e"), MUTTON("e"), COOKED_MUTTON("e"), RABBIT("e"),
    COOKED_RABBIT("e"), COD("e"), COOKED_COD("e"), SALMON("e"), COOKED_SALMON("e"), ROTTEN_FLESH("e"),
    SPIDER_EYE("e"), GOLDEN_APPLE("e"), ENCHANTED_GOLDEN_APPLE("e"), GOLDEN_CARROT("e"), MELON_SLICE("e"),
    PUMPKIN_PIE("e"), COOKIE("e"), DRIED_KELP("e"), CHORUS_FRUIT("e"), SWEET_BERRIES("e"), BEETROOT("e"),
    MUSHROOM_STEW("e1"), HONEY_BOTTLE("e6"),
    WOODEN_SWORD(59), WOODEN_PICKAXE(59), WOODEN_AXE(59), WOODEN_SHOVEL(59), WOODEN_HOE(59),
    STONE_SWORD(131), STONE_PICKAXE(131), STONE_AXE(131), STONE_SHOVEL(131), STONE_HOE(131),
    IRON_SWORD(250), IRON_PICKAXE(250), IRON_AXE(250), IRON_SHOVEL(250), IRON_HOE(250),
    GOLDEN_SWORD(32), GOLDEN_PICKAXE(32), GOLDEN_AXE(32), GOLDEN_SHOVEL(32), GOLDEN_HOE(32),
    DIAMOND_SWORD(1561), DIAMOND_PICKAXE(1561), DIAMOND_AXE(1561), DIAMOND_SHOVEL(1561), DIAMOND_HOE(1561),
    NETHERITE_SWORD(2031), NETHERITE_PICKAXE(2031), NETHERITE_AXE(2031), NETHERITE_SHOVEL(2031), NETHERITE_HOE(2031),
    BOW(384), CROSSBOW(465), TRIDENT(250), MACE(500), SHIELD(336), FISHING_ROD(64), SHEARS(238), FLINT_AND_STEEL(64),
    ELYTRA(432), TURTLE_HELMET(275),
    LEATHER_HELMET(55), LEATHER_CHESTPLATE(80), LEATHER_LEGGINGS(75), LEATHER_BOOTS(65),
    CHAINMAIL_HELMET(165), CHAINMAIL_CHESTPLATE(240), CHAINMAIL_LEGGINGS(225), CHAINMAIL_BOOTS(195),
    IRON_HELMET(165), IRON_CHESTPLATE(240), IRON_LEGGINGS(225), IRON_BOOTS(195),
    GOLDEN_HELMET(77), GOLDEN_CHESTPLATE(112), GOLDEN_LEGGINGS(105), GOLDEN_BOOTS(91),
    DIAMOND_HELMET(363), DIAMOND_CHESTPLATE(528), DIAMOND_LEGGINGS(495), DIAMOND_BOOTS(429),
    NETHERITE_HELMET(407), NETHERITE_CHESTPLATE(592), NETHERITE_LEGGINGS(555), NETHERITE_BOOTS(481);

    private static final Map<String, Material> BY_NAME = new HashMap<>();

    static {
        for (Material material : values()) {
            BY_NAME.put(material.name(), material);
        }
    }

    private final String spec;
    private final short durability;

    Material(String spec) {
        this.spec = spec;
        this.durability = 0;
    }

    Material(int durability) {
        this.spec = "1";
        this.durability = (short) durability;
    }

    public boolean isBlock() {
        return spec.indexOf('b') >= 0;
    }

    public boolean isItem() {
        return spec.indexOf('n') < 0;
    }

    public boolean isAir() {
        return spec.indexOf('a') >= 0;
    }

    public boolean isSolid() {
        return spec.indexOf('s') >= 0;
    }

    public boolean isEdible() {
        return spec.indexOf('e') >= 0;
    }

    public int getMaxStackSize() {
        return spec.indexOf('1') >= 0 ? 1 : spec.indexOf('6') >= 0 ? 16 : 64;
    }

    public short getMaxDurability() {
        return durability;
    }

    public NamespacedKey getKey() {
        return NamespacedKey.minecraft(name().toLowerCase(Locale.ROOT));
    }

    public static Material getMaterial(String name) {
        return BY_NAME.get(name);
    }

    /** Takes "stone", "STONE", "minecraft:stone" or "Stone Bricks"; null when unknown. */
    public static Material matchMaterial(String name) {
        String filtered = name;

        // The prefix test here ignores case, so "MINECRAFT:stone" still matches STONE; Bukkit's
        // check is case-sensitive, so there the colon stays until \W strips it and
        // "MINECRAFTSTONE" matches nothing. A null name throws NullPointerException here, where
        // Bukkit rejects it first with IllegalArgumentException.
        if (filtered.toLowerCase(Locale.ROOT).startsWith(NamespacedKey.MINECRAFT + ":")) {
            filtered = filtered.substring(NamespacedKey.MINECRAFT.length() + 1);
        }
        // Runs of spaces and dashes both become a single underscore, so "stone-bricks" gives
        // STONE_BRICKS; Bukkit replaces only whitespace and lets \W delete the dash, so there the
        // same name becomes "STONEBRICKS" and returns null.
        filtered = filtered.toUpperCase(Locale.ROOT).replaceAll("[\\s-]+", "_").replaceAll("\\W", "");
        return BY_NAME.get(filtered);
    }
}
