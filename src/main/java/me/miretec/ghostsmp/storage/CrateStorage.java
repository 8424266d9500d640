/*
 * Maps block positions to the crate type placed there and persists the mapping to crates.yml. load
 * rebuilds the map, dropping entries whose location or type cannot be resolved, and setCrate and
 * deleteCrate change it and rewrite the file. All public methods synchronize on the instance.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.crates.CrateLocation;
import me.miretec.ghostsmp.crates.CrateType;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CrateStorage {
    private final GhostSMP plugin;
    private final File file;
    /**
     * Lookups rely on CrateLocation's equals and hashCode, and one position holds at most one
     * crate type.
     */
    private final Map<CrateLocation, CrateType> crates = new LinkedHashMap<>();

    public CrateStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "crates.yml");
    }

    public synchronized void load() {
        crates.clear();
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }
        if (!file.exists()) {
            save();
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load crates.yml", exception);
        }

        ConfigurationSection cratesSection = configuration.getConfigurationSection("crates");
        if (cratesSection == null) {
            return;
        }

        // Section keys are only used to reach each entry; the location and type come from the
        // fields inside it.
        for (String crateKey : cratesSection.getKeys(false)) {
            ConfigurationSection crateSection = cratesSection.getConfigurationSection(crateKey);
            if (crateSection == null) {
                continue;
            }
            CrateLocation location = readLocation(crateSection);
            CrateType type = CrateType.findById(crateSection.getString("type", ""));
            // An unreadable world-id or an unknown type drops the entry silently.
            if (location == null || type == null) {
                continue;
            }
            crates.put(location, type);
        }
    }

    public synchronized void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection cratesSection = configuration.createSection("crates");
        // Keys are renumbered crate-1, crate-2 and onward on every save, so a key does not stay
        // tied to a given crate between writes.
        int index = 1;
        for (Map.Entry<CrateLocation, CrateType> entry : crates.entrySet()) {
            ConfigurationSection crateSection = cratesSection.createSection("crate-" + index++);
            CrateLocation location = entry.getKey();
            crateSection.set("world-id", location.worldId().toString());
            crateSection.set("world-name", location.worldName());
            crateSection.set("x", location.x());
            crateSection.set("y", location.y());
            crateSection.set("z", location.z());
            crateSection.set("type", entry.getValue().getId());
        }

        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save crates.yml", exception);
        }
    }

    public synchronized Map<CrateLocation, CrateType> getCrates() {
        // Returns a copy in insertion order, so callers can iterate while crates are added or
        // removed.
        return new LinkedHashMap<>(crates);
    }

    public synchronized CrateType getCrate(CrateLocation location) {
        return crates.get(location);
    }

    /**
     * Placing a crate at an occupied location replaces its type.
     */
    public synchronized void setCrate(CrateLocation location, CrateType type) {
        crates.put(location, type);
        save();
    }

    /**
     * Returns false and skips the write when nothing was at that location.
     */
    public synchronized boolean deleteCrate(CrateLocation location) {
        if (crates.remove(location) == null) {
            return false;
        }
        save();
        return true;
    }

    private CrateLocation readLocation(ConfigurationSection section) {
        try {
            // A world-id that is missing or not a UUID makes UUID.fromString throw, and the method
            // returns null; missing coordinates read as 0.
            UUID worldId = UUID.fromString(section.getString("world-id", ""));
            String worldName = section.getString("world-name", "");
            return new CrateLocation(worldId, worldName, section.getInt("x"), section.getInt("y"), section.getInt("z"));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
