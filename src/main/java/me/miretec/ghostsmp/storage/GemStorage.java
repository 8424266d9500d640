/*
 * Holds each player's gem balance in memory, keyed by UUID, and persists it to gems.yml as
 * top-level entries mapping a UUID to a number. load reads the file, creating it if it is absent,
 * and setGems rewrites the whole file after every change. Balances are kept at zero or above on
 * read, on write and on set.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class GemStorage {

    private final GhostSMP plugin;
    private final File file;
    private final Map<UUID, Long> gems = new HashMap<>();

    public GemStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "gems.yml");
    }

    public synchronized void load() {
        this.gems.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration section = new YamlConfiguration();
        try {
            section.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load gems.yml", exception);
        }

        // Keys are read straight from the top level, one per player. A key that is not a UUID is
        // logged and skipped.
        for (String rawUuid : section.getKeys(false)) {
            try {
                UUID uuid = UUID.fromString(rawUuid);
                // A negative stored number is clamped, so -5 loads as 0.
                long amount = Math.max(0L, section.getLong(rawUuid));
                this.gems.put(uuid, amount);
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Skipping invalid UUID entry in gems.yml: " + rawUuid);
            }
        }
    }

    public synchronized void save() {
        YamlConfiguration section = new YamlConfiguration();
        for (Map.Entry<UUID, Long> entry : this.gems.entrySet()) {
            section.set(entry.getKey().toString(), Math.max(0L, entry.getValue()));
        }

        try {
            section.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save gems.yml", exception);
        }
    }

    public synchronized long getGems(UUID uuid) {
        // A player with no entry has 0 gems.
        return this.gems.getOrDefault(uuid, 0L);
    }

    /**
     * setGems(uuid, -3) stores 0, and the file is rewritten on each call.
     */
    public synchronized void setGems(UUID uuid, long amount) {
        this.gems.put(uuid, Math.max(0L, amount));
        this.save();
    }
}
