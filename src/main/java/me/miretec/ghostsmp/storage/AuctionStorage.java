/*
 * Keeps active auction listings and per-seller sale history in memory and mirrors both to
 * auctions.yml in the plugin data folder. load rebuilds the two maps from the file, and every
 * mutating method changes a map and then rewrites the whole file through save. All public methods
 * synchronize on the instance, so reads, changes and file rewrites do not interleave between
 * threads. Entries that fail validation while loading are dropped rather than stopping the load.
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
import me.miretec.ghostsmp.auction.AuctionListing;
import me.miretec.ghostsmp.auction.AuctionSaleRecord;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class AuctionStorage {
    private final GhostSMP plugin;
    private final File file;
    /**
     * Keyed by listing id; the linked map keeps the order in which listings were read or added,
     * which is also the order they are written back.
     */
    private final Map<String, AuctionListing> activeListings = new LinkedHashMap<>();
    /**
     * Each seller maps to their records in the order added; save writes them under keys 0, 1, 2
     * and so on, so the index keys are rebuilt on every write.
     */
    private final Map<UUID, List<AuctionSaleRecord>> saleHistory = new LinkedHashMap<>();

    public AuctionStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "auctions.yml");
    }

    public synchronized void load() {
        // Clearing first means a reload replaces, rather than merges with, what was in memory.
        activeListings.clear();
        saleHistory.clear();

        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // With no file yet, save writes empty active-listings and sale-history sections, so the
        // file exists for the next start.
        if (!file.exists()) {
            save();
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // A file that cannot be read or parsed aborts the load with an unchecked exception,
            // leaving both maps empty.
            throw new IllegalStateException("Could not load auctions.yml", exception);
        }

        ConfigurationSection activeSection = configuration.getConfigurationSection("active-listings");
        if (activeSection != null) {
            for (String listingId : activeSection.getKeys(false)) {
                ConfigurationSection listingSection = activeSection.getConfigurationSection(listingId);
                if (listingSection == null) {
                    continue;
                }

                // readListing returns null for an invalid entry, which is then left out.
                AuctionListing listing = readListing(listingId, listingSection);
                if (listing != null) {
                    activeListings.put(listingId, listing);
                }
            }
        }

        ConfigurationSection historySection = configuration.getConfigurationSection("sale-history");
        if (historySection != null) {
            for (String sellerIdKey : historySection.getKeys(false)) {
                UUID sellerId;
                try {
                    // Seller keys must parse as UUIDs; others are logged and skipped along with
                    // all their records.
                    sellerId = UUID.fromString(sellerIdKey);
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Skipping invalid sale-history UUID: " + sellerIdKey);
                    continue;
                }

                ConfigurationSection sellerSection = historySection.getConfigurationSection(sellerIdKey);
                if (sellerSection == null) {
                    continue;
                }

                List<AuctionSaleRecord> records = new ArrayList<>();
                for (String recordKey : sellerSection.getKeys(false)) {
                    ConfigurationSection recordSection = sellerSection.getConfigurationSection(recordKey);
                    if (recordSection == null) {
                        continue;
                    }

                    AuctionSaleRecord record = readSaleRecord(sellerId, recordSection);
                    if (record != null) {
                        records.add(record);
                    }
                }
                // A seller is stored even if none of their records survived, giving an empty list.
                saleHistory.put(sellerId, records);
            }
        }
    }

    /**
     * Builds a fresh YAML document from the current maps and overwrites the file, so anything only
     * present in the old file is dropped. An IOException surfaces as IllegalStateException, and
     * the in-memory change made by the caller is kept regardless.
     */
    public synchronized void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection activeSection = configuration.createSection("active-listings");
        for (AuctionListing listing : activeListings.values()) {
            ConfigurationSection listingSection = activeSection.createSection(listing.getId());
            listingSection.set("seller-id", listing.getSellerId().toString());
            listingSection.set("seller-name", listing.getSellerName());
            listingSection.set("price", listing.getPrice());
            listingSection.set("created-at", listing.getCreatedAt());
            listingSection.set("expires-at", listing.getExpiresAt());
            listingSection.set("expired-at", listing.getExpiredAt());
            // The ItemStack is passed to Bukkit's configuration serialization as a whole object.
            listingSection.set("item", listing.getItemStack());
        }

        ConfigurationSection historySection = configuration.createSection("sale-history");
        for (Map.Entry<UUID, List<AuctionSaleRecord>> entry : saleHistory.entrySet()) {
            ConfigurationSection sellerSection = historySection.createSection(entry.getKey().toString());
            int index = 0;
            for (AuctionSaleRecord record : entry.getValue()) {
                ConfigurationSection recordSection = sellerSection.createSection(String.valueOf(index++));
                recordSection.set("seller-name", record.getSellerName());
                recordSection.set("buyer-id", record.getBuyerId().toString());
                recordSection.set("buyer-name", record.getBuyerName());
                recordSection.set("price", record.getPrice());
                recordSection.set("sold-at", record.getSoldAt());
                recordSection.set("item", record.getItemStack());
            }
        }

        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save auctions.yml", exception);
        }
    }

    public synchronized List<AuctionListing> getActiveListings() {
        // Returns a new list, so callers can iterate while the map changes; the listing objects
        // inside are shared with the store.
        return new ArrayList<>(activeListings.values());
    }

    public synchronized AuctionListing getListing(String listingId) {
        return activeListings.get(listingId);
    }

    /**
     * Both this and saveListing put by id, replacing any listing already stored under that id,
     * then save.
     */
    public synchronized void addListing(AuctionListing listing) {
        activeListings.put(listing.getId(), listing);
        save();
    }

    public synchronized void saveListing(AuctionListing listing) {
        activeListings.put(listing.getId(), listing);
        save();
    }

    /**
     * Returns the removed listing, or null when the id was unknown, in which case the file is not
     * rewritten.
     */
    public synchronized AuctionListing removeListing(String listingId) {
        AuctionListing removed = activeListings.remove(listingId);
        if (removed != null) {
            save();
        }
        return removed;
    }

    public synchronized List<AuctionSaleRecord> getSaleHistory(UUID sellerId) {
        // Unknown sellers get an empty list; the copy keeps callers from changing the stored
        // history.
        return new ArrayList<>(saleHistory.getOrDefault(sellerId, List.of()));
    }

    public synchronized void addSaleRecord(AuctionSaleRecord record) {
        // Creates the seller's list on their first sale, then appends and saves.
        saleHistory.computeIfAbsent(record.getSellerId(), ignored -> new ArrayList<>()).add(record);
        save();
    }

    /**
     * A seller-id that is missing or not a UUID makes UUID.fromString throw
     * IllegalArgumentException, which is caught and logged as malformed. A price at or below zero
     * after normalizing, or a missing or air item, is logged as invalid. Either way null is
     * returned.
     */
    private AuctionListing readListing(String listingId, ConfigurationSection section) {
        try {
            UUID sellerId = UUID.fromString(section.getString("seller-id", ""));
            String sellerName = section.getString("seller-name", "Unknown");
            double price = NumberUtils.normalizeAmount(section.getDouble("price"));
            long createdAt = section.getLong("created-at");
            // Listings saved without an expiry default to 100 hours after creation
            long expiresAt = section.getLong("expires-at", createdAt + 360000000L);
            long expiredAt = section.getLong("expired-at", 0L);
            ItemStack itemStack = section.getItemStack("item");
            if (price <= 0.0D || itemStack == null || itemStack.getType().isAir()) {
                plugin.getLogger().warning("Skipping invalid auction listing: " + listingId);
                return null;
            }
            return new AuctionListing(listingId, sellerId, sellerName, itemStack, price, createdAt, expiresAt, expiredAt);
        } catch (IllegalArgumentException exception) {
            plugin.getLogger().warning("Skipping malformed auction listing: " + listingId);
            return null;
        }
    }

    /**
     * Mirrors readListing but takes the seller from the enclosing key and drops bad records
     * silently, without logging.
     */
    private AuctionSaleRecord readSaleRecord(UUID sellerId, ConfigurationSection section) {
        try {
            UUID buyerId = UUID.fromString(section.getString("buyer-id", ""));
            String sellerName = section.getString("seller-name", "Unknown");
            String buyerName = section.getString("buyer-name", "Unknown");
            double price = NumberUtils.normalizeAmount(section.getDouble("price"));
            long soldAt = section.getLong("sold-at");
            ItemStack itemStack = section.getItemStack("item");
            if (price <= 0.0D || itemStack == null || itemStack.getType().isAir()) {
                return null;
            }
            return new AuctionSaleRecord(sellerId, sellerName, buyerId, buyerName, itemStack, price, soldAt);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
