/*
 * Keeps order listings in memory keyed by their string id and persists them under the orders
 * section of orders.yml. load rebuilds the map by turning each section into an OrderListing
 * through readOrder, which fills in defaults and drops entries that fail its checks. addOrder,
 * saveOrder and removeOrder change the map and then rewrite the whole file through save, while
 * getOrders and getOrder only read. Status is written with name() and read back with valueOf, so
 * stored statuses round-trip.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.orders.OrderListing;
import me.miretec.ghostsmp.orders.OrderStatus;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class OrderStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Insertion order is kept, so getOrders lists orders in the order they were first added or
     * loaded.
     */
    private final Map<String, OrderListing> orders = new LinkedHashMap<>();

    public OrderStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "orders.yml");
    }

    public synchronized void load() {
        this.orders.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // A missing file is created by saving the empty map.
        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration section = new YamlConfiguration();
        try {
            section.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load orders.yml", exception);
        }

        ConfigurationSection root = section.getConfigurationSection("orders");
        if (root == null) {
            return;
        }

        // The section key becomes the listing's id, and save writes each listing back under getId.
        for (String id : root.getKeys(false)) {
            ConfigurationSection orderSection = root.getConfigurationSection(id);
            if (orderSection == null) {
                continue;
            }

            // A null result means the order was invalid or malformed, and it has already been
            // logged.
            OrderListing order = this.readOrder(id, orderSection);
            if (order != null) {
                this.orders.put(id, order);
            }
        }
    }

    public synchronized void save() {
        YamlConfiguration section = new YamlConfiguration();
        ConfigurationSection root = section.createSection("orders");

        // Every field that readOrder reads is written here. The item stack goes through Bukkit's
        // configuration serialization, and status is written by its enum name.
        for (OrderListing order : this.orders.values()) {
            ConfigurationSection orderSection = root.createSection(order.getId());
            orderSection.set("buyer-id", order.getBuyerId().toString());
            orderSection.set("buyer-name", order.getBuyerName());
            orderSection.set("item", order.getItemStack());
            orderSection.set("requested-amount", order.getRequestedAmount());
            orderSection.set("delivered-amount", order.getDeliveredAmount());
            orderSection.set("collected-amount", order.getCollectedAmount());
            orderSection.set("price-per-item", order.getPricePerItem());
            orderSection.set("created-at", order.getCreatedAt());
            orderSection.set("expires-at", order.getExpiresAt());
            orderSection.set("expired-at", order.getExpiredAt());
            orderSection.set("status", order.getStatus().name());
        }

        try {
            section.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save orders.yml", exception);
        }
    }

    /**
     * Returns a snapshot list, so changing it does not add or remove stored orders.
     */
    public synchronized List<OrderListing> getOrders() {
        return new ArrayList<>(this.orders.values());
    }

    public synchronized OrderListing getOrder(String id) {
        return this.orders.get(id);
    }

    /**
     * Puts the order by id, so an order whose id already exists replaces the old one, and the file
     * is rewritten.
     */
    public synchronized void addOrder(OrderListing order) {
        this.orders.put(order.getId(), order);
        this.save();
    }

    /**
     * Has the same effect as addOrder: the listing is stored under its id and the file is
     * rewritten.
     */
    public synchronized void saveOrder(OrderListing order) {
        this.orders.put(order.getId(), order);
        this.save();
    }

    /**
     * The file is rewritten only when an order with this id existed.
     */
    public synchronized OrderListing removeOrder(String id) {
        OrderListing order = this.orders.remove(id);
        if (order != null) {
            this.save();
        }
        return order;
    }

    /**
     * Builds one listing or returns null. A buyer-id that UUID.fromString rejects, or an
     * IllegalArgumentException from the listing constructor, is logged as malformed.
     */
    private OrderListing readOrder(String id, ConfigurationSection section) {
        try {
            UUID buyerId = UUID.fromString(section.getString("buyer-id", ""));
            String buyerName = section.getString("buyer-name", "Unknown");
            ItemStack item = section.getItemStack("item");
            int requestedAmount = section.getInt("requested-amount");
            int deliveredAmount = section.getInt("delivered-amount");
            int collectedAmount = section.getInt("collected-amount");
            double pricePerItem = NumberUtils.normalizeAmount(section.getDouble("price-per-item"));
            long createdAt = section.getLong("created-at");
            // Without expires-at, the order lasts 100 hours from creation: 100 × 60 × 60 × 1000 =
            // 360,000,000 ms, so createdAt 1,000 gives 360,001,000.
            long expiresAt = section.getLong("expires-at", createdAt + (100L * 60L * 60L * 1000L));
            // 0 stands for expired-at when the file has no value for it.
            long expiredAt = section.getLong("expired-at", 0L);
            OrderStatus status = this.parseStatus(section.getString("status"));

            // Orders with no real item, a requested amount of 0 or less, or a normalized price of
            // 0 or less are logged and skipped.
            if (item == null || item.getType().isAir() || requestedAmount <= 0 || pricePerItem <= 0D) {
                this.plugin.getLogger().warning("Skipping invalid order: " + id);
                return null;
            }

            return new OrderListing(id, buyerId, buyerName, item, requestedAmount, deliveredAmount, collectedAmount,
                    pricePerItem, createdAt, expiresAt, status, expiredAt);
        } catch (IllegalArgumentException exception) {
            this.plugin.getLogger().warning("Skipping malformed order: " + id);
            return null;
        }
    }

    /**
     * A missing status, or a name that is not an OrderStatus constant, falls back to ACTIVE.
     * valueOf matches names exactly, so a lowercase "active" also lands on the fallback.
     */
    private OrderStatus parseStatus(String input) {
        if (input == null) {
            return OrderStatus.ACTIVE;
        }

        try {
            return OrderStatus.valueOf(input);
        } catch (IllegalArgumentException ignored) {
            return OrderStatus.ACTIVE;
        }
    }
}
