/*
 * Defines the fixed shop catalogue: five categories, each with a menu title, a description, an
 * icon material, a text colour and an ordered list of items for sale. ShopMenuService reads these
 * to build its buttons. It uses the constant order for main-menu slots and the item list order for
 * category-menu slots. A purchase is resolved by looking up an item id inside the category of the
 * open menu, so the same id can appear in several categories on different terms. Each category
 * button stores the constant's name(), which is parsed back with valueOf when the button is
 * clicked.
 */
package me.miretec.ghostsmp.shop;

import java.util.List;
import java.util.Optional;

import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;

/**
 * There may be at most as many constants as ShopMenuService's MAIN_CATEGORY_SLOTS has entries
 * (five), because openMainMenu indexes that array by each constant's position and a sixth would
 * run past its end; declaration order also fixes the order of the buttons.
 */
public enum ShopCategory {
    /**
     * Each ShopItem is sold as one fixed stack per click at the listed price, so here 16 Ender
     * Pearls cost 80.0 together, not each.
     */
    END(
            "End Shop",
            "End dimension blocks and drops.",
            Material.ENDER_EYE,
            NamedTextColor.LIGHT_PURPLE,
            List.of(
                    new ShopItem("ender_pearl", Material.ENDER_PEARL, 16, 80.0, "Ender Pearl"),
                    new ShopItem("end_stone", Material.END_STONE, 64, 32.0, "End Stone"),
                    new ShopItem("chorus_fruit", Material.CHORUS_FRUIT, 16, 40.0, "Chorus Fruit"),
                    new ShopItem("purpur_block", Material.PURPUR_BLOCK, 64, 45.0, "Purpur Block"),
                    new ShopItem("end_rod", Material.END_ROD, 16, 96.0, "End Rod"),
                    new ShopItem("dragon_breath", Material.DRAGON_BREATH, 1, 250.0, "Dragon Breath"),
                    new ShopItem("shulker_shell", Material.SHULKER_SHELL, 1, 500.0, "Shulker Shell")
            )
    ),
    NETHER(
            "Nether Shop",
            "Nether blocks, brewing drops, and materials.",
            Material.NETHERRACK,
            NamedTextColor.RED,
            List.of(
                    new ShopItem("netherrack", Material.NETHERRACK, 64, 1000.0, "Netherrack"),
                    new ShopItem("nether_wart", Material.NETHER_WART, 16, 1000.0, "Nether Wart"),
                    new ShopItem("soul_sand", Material.SOUL_SAND, 32, 50.0, "Soul Sand"),
                    new ShopItem("glowstone", Material.GLOWSTONE, 32, 1000.0, "Glowstone"),
                    new ShopItem("quartz", Material.QUARTZ, 32, 70.0, "Nether Quartz"),
                    new ShopItem("blaze_rod", Material.BLAZE_ROD, 8, 120.0, "Blaze Rod"),
                    new ShopItem("magma_cream", Material.MAGMA_CREAM, 8, 80.0, "Magma Cream")
            )
    ),
    OVERWORLD(
            "Overworld Shop",
            "Basic overworld blocks, ores, and resources.",
            Material.GRASS_BLOCK,
            NamedTextColor.GREEN,
            List.of(
                    new ShopItem("oak_log", Material.OAK_LOG, 64, 1000.0, "Oak Log"),
                    new ShopItem("cobblestone", Material.COBBLESTONE, 64, 1000.0, "Cobblestone"),
                    new ShopItem("dirt", Material.DIRT, 64, 1000.0, "Dirt"),
                    new ShopItem("iron_ingot", Material.IRON_INGOT, 16, 160.0, "Iron Ingot"),
                    new ShopItem("gold_ingot", Material.GOLD_INGOT, 16, 180.0, "Gold Ingot"),
                    new ShopItem("diamond", Material.DIAMOND, 4, 400.0, "Diamond"),
                    new ShopItem("redstone", Material.REDSTONE, 32, 70.0, "Redstone"),
                    new ShopItem("lapis_lazuli", Material.LAPIS_LAZULI, 32, 70.0, "Lapis Lazuli"),
                    new ShopItem("emerald", Material.EMERALD, 8, 320.0, "Emerald")
            )
    ),
    /**
     * Glowstone and Ender Pearl reuse ids from other categories; since lookup is per category,
     * CPVP's glowstone sells 16 for 1000.0 while the Nether one sells 32 for 1000.0.
     */
    CPVP(
            "CPVP Shop",
            "Crystal PvP supplies and combat items.",
            Material.END_CRYSTAL,
            NamedTextColor.GOLD,
            List.of(
                    new ShopItem("end_crystal", Material.END_CRYSTAL, 4, 600.0, "End Crystal"),
                    new ShopItem("obsidian", Material.OBSIDIAN, 32, 256.0, "Obsidian"),
                    new ShopItem("respawn_anchor", Material.RESPAWN_ANCHOR, 4, 500.0, "Respawn Anchor"),
                    new ShopItem("glowstone", Material.GLOWSTONE, 16, 1000.0, "Glowstone"),
                    new ShopItem("ender_pearl", Material.ENDER_PEARL, 16, 80.0, "Ender Pearl"),
                    new ShopItem("totem", Material.TOTEM_OF_UNDYING, 1, 1200.0, "Totem of Undying"),
                    new ShopItem("golden_apple", Material.GOLDEN_APPLE, 8, 400.0, "Golden Apple"),
                    new ShopItem("experience_bottle", Material.EXPERIENCE_BOTTLE, 32, 160.0, "Bottle o' Enchanting")
            )
    ),
    FOOD(
            "Food Shop",
            "Food, crops, and quick supplies.",
            Material.COOKED_BEEF,
            NamedTextColor.YELLOW,
            List.of(
                    new ShopItem("cooked_beef", Material.COOKED_BEEF, 16, 40.0, "Steak"),
                    new ShopItem("cooked_porkchop", Material.COOKED_PORKCHOP, 16, 40.0, "Cooked Porkchop"),
                    new ShopItem("golden_carrot", Material.GOLDEN_CARROT, 16, 80.0, "Golden Carrot"),
                    new ShopItem("bread", Material.BREAD, 16, 24.0, "Bread"),
                    new ShopItem("apple", Material.APPLE, 16, 32.0, "Apple"),
                    new ShopItem("carrot", Material.CARROT, 32, 32.0, "Carrot"),
                    new ShopItem("potato", Material.POTATO, 32, 32.0, "Potato"),
                    new ShopItem("pumpkin_pie", Material.PUMPKIN_PIE, 8, 48.0, "Pumpkin Pie"),
                    new ShopItem("cake", Material.CAKE, 1, 60.0, "Cake")
            )
    );

    private final String title;
    private final String description;
    private final Material icon;
    private final NamedTextColor color;
    /**
     * List order decides slots in the category menu: index 0 goes to slot 0, and only the first 45
     * entries are shown.
     */
    private final List<ShopItem> items;

    ShopCategory(String title, String description, Material icon, NamedTextColor color, List<ShopItem> items) {
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.color = color;
        this.items = items;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Material getIcon() {
        return icon;
    }

    public NamedTextColor getColor() {
        return color;
    }

    /**
     * The lists are built with List.of, so callers get an unmodifiable list.
     */
    public List<ShopItem> getItems() {
        return items;
    }

    /**
     * Scans the list in order and returns the first item whose id equals itemId, or empty when
     * none does; a null itemId matches nothing, since equals(null) is false, and a duplicate id
     * inside one category would leave the later entry unreachable.
     */
    public Optional<ShopItem> findItem(String itemId) {
        return items.stream().filter(item -> item.id().equals(itemId)).findFirst();
    }
}
