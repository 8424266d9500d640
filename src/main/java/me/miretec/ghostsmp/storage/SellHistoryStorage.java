/*
 * Keeps each player's sale records in memory and mirrors them to a YAML file in the plugin data
 * folder. Every method is synchronized on the instance. load rebuilds the map from disk, creating
 * the folder and an empty file on first use. setHistory replaces one player's list and rewrites
 * the whole file, while getHistory hands out copies. Read and write failures surface as
 * IllegalStateException. Until load runs, the map starts empty, so lookups return no history.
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
import me.miretec.ghostsmp.sell.SellHistoryEntry;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps each player's sale records in sell-history.yml under "history.<uuid>.<index>". Lists are
 * stored in the order the service hands them over, newest first.
 */
public final class SellHistoryStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Insertion order means players are written in the order they were loaded or first set.
     */
    private final Map<UUID, List<SellHistoryEntry>> history = new LinkedHashMap<>();

    public SellHistoryStorage(GhostSMP plugin) {
        this.plugin = plugin;
        // Only the path is fixed here; nothing is read until load.
        this.file = new File(plugin.getDataFolder(), "sell-history.yml");
    }

    public synchronized void load() {
        // Clearing first makes load a full replace, so players absent from the file end up with no
        // history.
        this.history.clear();

        // mkdirs is attempted only when the folder is missing, and its failure aborts the load.
        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        if (!this.file.exists()) {
            // After the clear the map is empty, so the first run writes a file holding just an
            // empty history section.
            this.save();
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            // A malformed file aborts the load, leaving the map empty.
            throw new IllegalStateException("Could not load sell-history.yml", exception);
        }

        ConfigurationSection root = yaml.getConfigurationSection("history");
        if (root == null) {
            // A file with no history section loads as no history for anyone.
            return;
        }

        for (String rawUuid : root.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException exception) {
                // Skipped keys are gone for good, since save writes only what is in the map.
                this.plugin.getLogger().warning("Skipping invalid sell history UUID: " + rawUuid);
                continue;
            }

            ConfigurationSection playerSection = root.getConfigurationSection(rawUuid);
            if (playerSection == null) {
                // A value under a UUID key that is not a section is ignored.
                continue;
            }

            // Index keys only keep the order; they are written afresh on every save.
            List<SellHistoryEntry> entries = new ArrayList<>();
            // Keys come back in file order, and that order becomes the list order.
            for (String index : playerSection.getKeys(false)) {
                ConfigurationSection entrySection = playerSection.getConfigurationSection(index);
                if (entrySection == null) {
                    continue;
                }

                // Missing fields read as 0 for numbers and "sell" for the source.
                entries.add(new SellHistoryEntry(
                        entrySection.getLong("timestamp"),
                        entrySection.getDouble("total-earned"),
                        entrySection.getInt("item-count"),
                        entrySection.getInt("stack-count"),
                        entrySection.getString("source", "sell")
                ));
            }
            // A player section whose entries are all invalid still stores an empty list, written
            // back as an empty section.
            this.history.put(uuid, entries);
        }
    }

    public synchronized void save() {
        // A fresh document is built on every save, so the file holds exactly the map's contents.
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("history");
        for (Map.Entry<UUID, List<SellHistoryEntry>> entry : this.history.entrySet()) {
            ConfigurationSection playerSection = root.createSection(entry.getKey().toString());
            int index = 0;
            for (SellHistoryEntry sale : entry.getValue()) {
                // Indexes restart at 0 for each player: three sales become keys "0", "1" and "2".
                ConfigurationSection entrySection = playerSection.createSection(String.valueOf(index++));
                entrySection.set("timestamp", sale.timestamp());
                entrySection.set("total-earned", sale.totalEarned());
                entrySection.set("item-count", sale.itemCount());
                entrySection.set("stack-count", sale.stackCount());
                entrySection.set("source", sale.source());
            }
        }

        try {
            yaml.save(this.file);
        } catch (IOException exception) {
            // The map keeps its data when the write fails, so memory and file can differ
            // afterwards.
            throw new IllegalStateException("Could not save sell-history.yml", exception);
        }
    }

    /**
     * Returns a copy, empty for players with no history. Looking a player up never adds them.
     */
    public synchronized List<SellHistoryEntry> getHistory(UUID uuid) {
        // getOrDefault never puts the player into the map, so an unknown player is not saved as an
        // empty section.
        return new ArrayList<>(this.history.getOrDefault(uuid, List.of()));
    }

    public synchronized void setHistory(UUID uuid, List<SellHistoryEntry> entries) {
        // A copy is stored, and every call rewrites the file.
        this.history.put(uuid, new ArrayList<>(entries));
        // If this save throws, the new list stays in memory even though the file was not updated.
        this.save();
    }
}
