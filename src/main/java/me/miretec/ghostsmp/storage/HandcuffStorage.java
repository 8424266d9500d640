/*
 * Stores one HandcuffEntry per player UUID and persists the entries under the players section of
 * handcuffs.yml. load rebuilds the map from disk, creating the file when it is absent, while
 * setEntry and removeEntry change the map and then rewrite the whole file. Each player is read and
 * written with the same five keys: player-name, cuffed-at, expires-at and reason under the UUID
 * section.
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
import me.miretec.ghostsmp.handcuff.HandcuffEntry;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class HandcuffStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Keyed by each entry's player id, with insertion order kept for save and getEntries.
     */
    private final Map<UUID, HandcuffEntry> entries = new LinkedHashMap<>();

    public HandcuffStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "handcuffs.yml");
    }

    public synchronized void load() {
        this.entries.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // A missing file is written out empty and nothing is read.
        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration section = new YamlConfiguration();
        try {
            section.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load handcuffs.yml", exception);
        }

        ConfigurationSection root = section.getConfigurationSection("players");
        if (root == null) {
            return;
        }

        for (String rawUuid : root.getKeys(false)) {
            // A key whose value is a plain value rather than a section is skipped without a
            // warning.
            ConfigurationSection entrySection = root.getConfigurationSection(rawUuid);
            if (entrySection == null) {
                continue;
            }

            // Missing fields take defaults: name "Unknown", cuffed-at 0, expires-at
            // HandcuffEntry.FOREVER_EXPIRES_AT and a stock reason. A bad UUID key, or an
            // IllegalArgumentException while building the entry, skips only that player.
            try {
                UUID uuid = UUID.fromString(rawUuid);
                String playerName = entrySection.getString("player-name", "Unknown");
                long cuffedAt = entrySection.getLong("cuffed-at");
                long expiresAt = entrySection.getLong("expires-at", HandcuffEntry.FOREVER_EXPIRES_AT);
                String reason = entrySection.getString("reason", "No reason provided.");
                this.entries.put(uuid, new HandcuffEntry(uuid, playerName, cuffedAt, expiresAt, reason));
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Skipping malformed handcuff entry: " + rawUuid);
            }
        }
    }

    /**
     * Writes every entry under its player id and overwrites the file. An IOException becomes an
     * IllegalStateException.
     */
    public synchronized void save() {
        YamlConfiguration section = new YamlConfiguration();
        ConfigurationSection root = section.createSection("players");

        for (HandcuffEntry entry : this.entries.values()) {
            ConfigurationSection entrySection = root.createSection(entry.getPlayerId().toString());
            entrySection.set("player-name", entry.getPlayerName());
            entrySection.set("cuffed-at", entry.getCuffedAt());
            entrySection.set("expires-at", entry.getExpiresAt());
            entrySection.set("reason", entry.getReason());
        }

        try {
            section.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save handcuffs.yml", exception);
        }
    }

    /**
     * Returns null for a player without an entry.
     */
    public synchronized HandcuffEntry getEntry(UUID uuid) {
        return this.entries.get(uuid);
    }

    /**
     * Replaces any entry already held for the same player id.
     */
    public synchronized void setEntry(HandcuffEntry entry) {
        this.entries.put(entry.getPlayerId(), entry);
        this.save();
    }

    /**
     * The file is rewritten only when something was removed. The removed entry is returned, or
     * null if there was none.
     */
    public synchronized HandcuffEntry removeEntry(UUID uuid) {
        HandcuffEntry removed = this.entries.remove(uuid);
        if (removed != null) {
            this.save();
        }
        return removed;
    }

    /**
     * Returns a snapshot list, so callers can iterate over it while entries are added or removed.
     */
    public synchronized List<HandcuffEntry> getEntries() {
        return new ArrayList<>(this.entries.values());
    }
}
