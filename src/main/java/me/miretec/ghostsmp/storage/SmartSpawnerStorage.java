package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerData;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerLocation;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerType;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps placed smart spawners in smart-spawners.yml, one per block position. The data objects
 * handed out are the stored ones, not copies, so SmartSpawnerService changes them in place and
 * then only asks for a save.
 */
public final class SmartSpawnerStorage {
    private final GhostSMP plugin;
    private final File file;
    private final Map<SmartSpawnerLocation, SmartSpawnerData> spawners = new LinkedHashMap<>();

    public SmartSpawnerStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "smart-spawners.yml");
    }

    /**
     * A missing file is created empty, and unreadable YAML throws. Entries with a bad location or
     * an unknown type are dropped without a log entry, and so are drops with an unknown material.
     */
    public synchronized void load() {
        spawners.clear();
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
            throw new IllegalStateException("Could not load smart-spawners.yml", exception);
        }

        ConfigurationSection spawnersSection = configuration.getConfigurationSection("spawners");
        if (spawnersSection == null) {
            return;
        }

        for (String spawnerKey : spawnersSection.getKeys(false)) {
            ConfigurationSection spawnerSection = spawnersSection.getConfigurationSection(spawnerKey);
            if (spawnerSection == null) {
                continue;
            }
            SmartSpawnerLocation location = readLocation(spawnerSection);
            SmartSpawnerType type = SmartSpawnerType.findById(spawnerSection.getString("type", ""));
            if (location == null || type == null) {
                continue;
            }

            Map<Material, Long> drops = new EnumMap<>(Material.class);
            ConfigurationSection dropsSection = spawnerSection.getConfigurationSection("drops");
            if (dropsSection != null) {
                for (String materialName : dropsSection.getKeys(false)) {
                    Material material = Material.matchMaterial(materialName);
                    if (material != null) {
                        drops.put(material, dropsSection.getLong(materialName));
                    }
                }
            }

            // SmartSpawnerData itself raises a stack below 1 and drops amounts of 0 or less.
            spawners.put(location, new SmartSpawnerData(
                    location,
                    type,
                    spawnerSection.getLong("stack-size", 1L),
                    drops,
                    spawnerSection.getLong("stored-experience", 0L),
                    spawnerSection.getLong("last-generated-at", 0L),
                    spawnerSection.getBoolean("hopper-output-enabled", true)
            ));
        }
    }

    public synchronized void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection spawnersSection = configuration.createSection("spawners");
        // Keys are generated as spawner-1, spawner-2 and so on, renumbered on every save. Loading
        // does not depend on them.
        int index = 1;
        for (SmartSpawnerData data : spawners.values()) {
            ConfigurationSection spawnerSection = spawnersSection.createSection("spawner-" + index++);
            SmartSpawnerLocation location = data.getLocation();
            spawnerSection.set("world-id", location.worldId().toString());
            spawnerSection.set("world-name", location.worldName());
            spawnerSection.set("x", location.x());
            spawnerSection.set("y", location.y());
            spawnerSection.set("z", location.z());
            spawnerSection.set("type", data.getType().name());
            spawnerSection.set("stack-size", data.getStackSize());
            spawnerSection.set("stored-experience", data.getStoredExperience());
            spawnerSection.set("last-generated-at", data.getLastGeneratedAt());
            spawnerSection.set("hopper-output-enabled", data.isHopperOutputEnabled());
            ConfigurationSection dropsSection = spawnerSection.createSection("drops");
            data.getStoredDrops().forEach((material, amount) -> dropsSection.set(material.name(), amount));
        }

        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save smart-spawners.yml", exception);
        }
    }

    /**
     * Returns an ordered copy of the map, so callers can iterate without holding the lock. The
     * values are the live data objects.
     */
    public synchronized Map<SmartSpawnerLocation, SmartSpawnerData> getSpawners() {
        return new LinkedHashMap<>(spawners);
    }

    public synchronized SmartSpawnerData getSpawner(SmartSpawnerLocation location) {
        return spawners.get(location);
    }

    /**
     * Registering a spawner where one already exists replaces it.
     */
    public synchronized void setSpawner(SmartSpawnerData data) {
        spawners.put(data.getLocation(), data);
        save();
    }

    /**
     * Writes a spawner's changes. A spawner deleted in the meantime is not brought back.
     */
    public synchronized void saveSpawner(SmartSpawnerData data) {
        spawners.replace(data.getLocation(), data);
        save();
    }

    /**
     * Returns false, without writing the file, when no spawner was at that position.
     */
    public synchronized boolean deleteSpawner(SmartSpawnerLocation location) {
        if (spawners.remove(location) == null) {
            return false;
        }
        save();
        return true;
    }

    /**
     * Returns null when world-id is not a UUID. Missing coordinates read as 0, and a missing
     * world-name as an empty string.
     */
    private SmartSpawnerLocation readLocation(ConfigurationSection section) {
        try {
            UUID worldId = UUID.fromString(section.getString("world-id", ""));
            String worldName = section.getString("world-name", "");
            return new SmartSpawnerLocation(worldId, worldName, section.getInt("x"), section.getInt("y"), section.getInt("z"));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
