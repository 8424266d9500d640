/*
 * Keeps one sell price per material in an EnumMap. loadPrices fills it from the sell-prices config
 * section, then gives every material that is both a block and an item, and has no configured
 * price, a generated price inside a configurable range. Generated prices depend only on the
 * material key and the range, so a reload reproduces them. An item counts as sellable only if its
 * type has an entry, and setUnitPrice updates both the map and the saved config.
 */
package me.miretec.ghostsmp.sell;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;

public final class SellPriceService {
    /**
     * XORed with each material key's hash to seed that material's generated price; changing it
     * changes every generated price.
     */
    private static final long BLOCK_PRICE_SEED = 7_640_891_576_956_012_809L;
    private static final double DEFAULT_BLOCK_MIN_PRICE = 0.25D;
    private static final double DEFAULT_BLOCK_MAX_PRICE = 25.0D;

    private final GhostSMP plugin;
    private final Map<Material, Double> sellPrices;

    public SellPriceService(GhostSMP plugin) {
        this.plugin = plugin;
        this.sellPrices = new EnumMap<>(Material.class);
    }

    public void loadPrices() {
        // Cleared first so entries removed from the config disappear on reload; configured prices
        // win because generation skips materials already in the map.
        sellPrices.clear();

        ConfigurationSection section = plugin.getConfig().getConfigurationSection("sell-prices");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Material material = Material.matchMaterial(key);
                if (material == null) {
                    plugin.getLogger().warning("Skipping invalid sell-prices material: " + key);
                    continue;
                }

                double price = section.getDouble(key);
                // Negative, infinite and NaN prices are skipped; zero is accepted, so a material
                // can be sellable for nothing.
                if (price < 0.0D || !Double.isFinite(price)) {
                    plugin.getLogger().warning("Skipping invalid sell price for " + key + ".");
                    continue;
                }

                sellPrices.put(material, NumberUtils.normalizeAmount(price));
            }
        } else {
            plugin.getLogger().warning("Missing sell-prices section in config.yml. Falling back to generated block prices.");
        }

        populateGeneratedBlockPrices();
    }

    public boolean isSellable(ItemStack itemStack) {
        return itemStack != null && itemStack.getType() != Material.AIR && sellPrices.containsKey(itemStack.getType());
    }

    public Optional<Double> getUnitPrice(ItemStack itemStack) {
        if (!isSellable(itemStack)) {
            return Optional.empty();
        }

        return Optional.of(sellPrices.get(itemStack.getType()));
    }

    /**
     * Multiplies the unit price by the amount and normalizes the product; null, air and unpriced
     * stacks give 0.0.
     */
    public double getStackPrice(ItemStack itemStack) {
        return getUnitPrice(itemStack)
                .map(price -> NumberUtils.normalizeAmount(price * itemStack.getAmount()))
                .orElse(0.0D);
    }

    public Optional<Double> getUnitPrice(Material material) {
        if (material == null || material == Material.AIR) {
            return Optional.empty();
        }

        return Optional.ofNullable(sellPrices.get(material));
    }

    /**
     * Stores the normalized price in the map and under sell-prices.<MATERIAL name> in the config,
     * saves the file, and returns the stored value.
     */
    public double setUnitPrice(Material material, double price) {
        double normalizedPrice = NumberUtils.normalizeAmount(price);
        sellPrices.put(material, normalizedPrice);
        plugin.getConfig().set("sell-prices." + material.name(), normalizedPrice);
        plugin.saveConfig();
        return normalizedPrice;
    }

    public Map<Material, Double> getSellPrices() {
        return Collections.unmodifiableMap(sellPrices);
    }

    private void populateGeneratedBlockPrices() {
        double minPrice = readConfiguredPrice("sell-price-generation.block-min", DEFAULT_BLOCK_MIN_PRICE);
        double maxPrice = readConfiguredPrice("sell-price-generation.block-max", DEFAULT_BLOCK_MAX_PRICE);
        // A reversed range is swapped, so block-min 30 and block-max 5 act as 5 to 30.
        if (maxPrice < minPrice) {
            double swap = minPrice;
            minPrice = maxPrice;
            maxPrice = swap;
        }

        for (Material material : Material.values()) {
            if (!shouldGenerateBlockPrice(material) || sellPrices.containsKey(material)) {
                continue;
            }

            sellPrices.put(material, generateBlockPrice(material, minPrice, maxPrice));
        }
    }

    private boolean shouldGenerateBlockPrice(Material material) {
        return material != Material.AIR
                && material.isBlock()
                && material.isItem();
    }

    /**
     * Equal bounds give that price directly. Otherwise a Random seeded from the material key picks
     * a point in [min, max), so with 0.25 and 25.0 a draw of 0.5 gives 0.25 + 24.75 × 0.5 = 12.625
     * before normalization.
     */
    private double generateBlockPrice(Material material, double minPrice, double maxPrice) {
        if (Double.compare(minPrice, maxPrice) == 0) {
            return NumberUtils.normalizeAmount(minPrice);
        }

        long seed = BLOCK_PRICE_SEED ^ material.getKey().toString().hashCode();
        double generatedPrice = minPrice + ((maxPrice - minPrice) * new Random(seed).nextDouble());
        return NumberUtils.normalizeAmount(generatedPrice);
    }

    /**
     * Falls back to the default for a missing key and for negative, infinite or NaN values.
     */
    private double readConfiguredPrice(String path, double defaultValue) {
        double configuredPrice = plugin.getConfig().getDouble(path, defaultValue);
        if (!Double.isFinite(configuredPrice) || configuredPrice < 0.0D) {
            return defaultValue;
        }

        return configuredPrice;
    }
}
