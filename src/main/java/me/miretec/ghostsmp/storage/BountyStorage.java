/*
 * Holds one bounty per target player in memory and persists them to bounties.yml under a bounties
 * section keyed by target UUID. load rebuilds the map from the file, and addBounty and
 * removeBounty update it and rewrite the whole file. Every public method synchronizes on the
 * instance.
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
import me.miretec.ghostsmp.bounty.BountyEntry;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class BountyStorage {
    private final GhostSMP plugin;
    private final File file;
    /**
     * Insertion-ordered, so getBounties and the saved file list targets in the order they were
     * first read or added.
     */
    private final Map<UUID, BountyEntry> bounties = new LinkedHashMap<>();

    public BountyStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "bounties.yml");
    }

    public synchronized void load() {
        bounties.clear();
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }
        // A missing file is created by saving the still-empty map.
        if (!file.exists()) {
            save();
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            // Read or parse failures abort loading with an unchecked exception; the map stays
            // empty.
            throw new IllegalStateException("Could not load bounties.yml", exception);
        }

        ConfigurationSection bountySection = configuration.getConfigurationSection("bounties");
        if (bountySection == null) {
            return;
        }
        for (String targetIdKey : bountySection.getKeys(false)) {
            ConfigurationSection section = bountySection.getConfigurationSection(targetIdKey);
            if (section == null) {
                continue;
            }
            // A key that is not a UUID throws IllegalArgumentException here and is logged and
            // skipped.
            try {
                UUID targetId = UUID.fromString(targetIdKey);
                String targetName = section.getString("target-name", "Unknown");
                double amount = NumberUtils.normalizeAmount(section.getDouble("amount"));
                long updatedAt = section.getLong("updated-at");
                // Entries whose normalized amount is zero or negative are dropped without a
                // warning.
                if (amount <= 0.0D) {
                    continue;
                }
                bounties.put(targetId, new BountyEntry(targetId, targetName, amount, updatedAt));
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid bounty UUID: " + targetIdKey);
            }
        }
    }

    public synchronized void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection bountySection = configuration.createSection("bounties");
        for (BountyEntry bounty : bounties.values()) {
            ConfigurationSection section = bountySection.createSection(bounty.getTargetId().toString());
            section.set("target-name", bounty.getTargetName());
            section.set("amount", bounty.getAmount());
            section.set("updated-at", bounty.getUpdatedAt());
        }

        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save bounties.yml", exception);
        }
    }

    public synchronized List<BountyEntry> getBounties() {
        // Copies the values so callers get a list that does not change under them.
        return new ArrayList<>(bounties.values());
    }

    public synchronized BountyEntry getBounty(UUID targetId) {
        return bounties.get(targetId);
    }

    /**
     * A first bounty on a target is created with the current time as its timestamp; later calls
     * pass the name and amount to the existing entry's addAmount. The file is rewritten either
     * way, and the returned entry is the stored object itself, not a copy.
     */
    public synchronized BountyEntry addBounty(UUID targetId, String targetName, double amount) {
        BountyEntry bounty = bounties.get(targetId);
        if (bounty == null) {
            bounty = new BountyEntry(targetId, targetName, amount, System.currentTimeMillis());
            bounties.put(targetId, bounty);
        } else {
            bounty.addAmount(targetName, amount);
        }
        save();
        return bounty;
    }

    /**
     * Returns the removed entry or null; the file is only rewritten when something was removed.
     */
    public synchronized BountyEntry removeBounty(UUID targetId) {
        BountyEntry removed = bounties.remove(targetId);
        if (removed != null) {
            save();
        }
        return removed;
    }
}
