/*
 * Keeps each player's named homes, mapping UUID to home name to HomeLocation, and persists them
 * under the homes section of homes.yml. load rebuilds both levels of the map from disk and parses
 * each home through readHome, while setHome and deleteHome change the maps and then rewrite the
 * whole file. Each home is stored as world id, world name, coordinates, yaw and pitch, and
 * readHome reads back those same keys.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.homes.HomeLocation;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class HomeStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Both levels keep insertion order, so homes are listed and saved in the order they were first
     * added.
     */
    private final Map<UUID, Map<String, HomeLocation>> homes = new LinkedHashMap<>();

    public HomeStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "homes.yml");
    }

    public synchronized void load() {
        this.homes.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // A missing file is created by saving the empty map.
        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load homes.yml", exception);
        }

        ConfigurationSection root = yaml.getConfigurationSection("homes");
        if (root == null) {
            return;
        }

        // A key that is not a UUID is logged and skipped, and the other players still load.
        for (String rawUuid : root.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Skipping invalid homes UUID: " + rawUuid);
                continue;
            }

            ConfigurationSection playerSection = root.getConfigurationSection(rawUuid);
            if (playerSection == null) {
                continue;
            }

            Map<String, HomeLocation> playerHomes = new LinkedHashMap<>();
            // Home names are the keys under the player's section and keep their order. Homes that
            // readHome cannot parse are dropped silently.
            for (String homeName : playerSection.getKeys(false)) {
                ConfigurationSection homeSection = playerSection.getConfigurationSection(homeName);
                if (homeSection == null) {
                    continue;
                }

                HomeLocation home = this.readHome(homeSection);
                if (home != null) {
                    playerHomes.put(homeName, home);
                }
            }

            // A player is added even when none of their homes parsed, which leaves an empty map.
            this.homes.put(uuid, playerHomes);
        }
    }

    public synchronized void save() {
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("homes");

        for (Map.Entry<UUID, Map<String, HomeLocation>> playerEntry : this.homes.entrySet()) {
            ConfigurationSection playerSection = root.createSection(playerEntry.getKey().toString());
            for (Map.Entry<String, HomeLocation> homeEntry : playerEntry.getValue().entrySet()) {
                // The home name is used as a YAML key exactly as given.
                ConfigurationSection homeSection = playerSection.createSection(homeEntry.getKey());
                HomeLocation home = homeEntry.getValue();
                // The world id is stored as text so that readHome can parse it back with
                // UUID.fromString.
                homeSection.set("world-id", home.worldId().toString());
                homeSection.set("world-name", home.worldName());
                homeSection.set("x", home.x());
                homeSection.set("y", home.y());
                homeSection.set("z", home.z());
                homeSection.set("yaw", home.yaw());
                homeSection.set("pitch", home.pitch());
            }
        }

        try {
            yaml.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save homes.yml", exception);
        }
    }

    /**
     * Returns a new map on each call, so callers may change it without altering stored homes.
     * Unknown players get an empty map.
     */
    public synchronized Map<String, HomeLocation> getHomes(UUID uuid) {
        return new LinkedHashMap<>(this.homes.getOrDefault(uuid, Map.of()));
    }

    /**
     * Returns null when either the player or the home name is unknown.
     */
    public synchronized HomeLocation getHome(UUID uuid, String name) {
        return this.homes.getOrDefault(uuid, Map.of()).get(name);
    }

    public synchronized void setHome(UUID uuid, String name, HomeLocation location) {
        // The player's map is created on first use, and saving under an existing name replaces
        // that home.
        this.homes.computeIfAbsent(uuid, ignored -> new LinkedHashMap<>()).put(name, location);
        this.save();
    }

    /**
     * Returns false and writes nothing when the player has no home by that name.
     */
    public synchronized boolean deleteHome(UUID uuid, String name) {
        Map<String, HomeLocation> playerHomes = this.homes.get(uuid);
        if (playerHomes == null || playerHomes.remove(name) == null) {
            return false;
        }

        // Removing the player's map once their last home is deleted keeps save from writing an
        // empty player section.
        if (playerHomes.isEmpty()) {
            this.homes.remove(uuid);
        }

        this.save();
        return true;
    }

    /**
     * Returns null, so the home is dropped, whenever UUID.fromString rejects the stored world-id.
     * Missing numbers read as 0, and yaw and pitch are read as doubles and narrowed to float.
     */
    private HomeLocation readHome(ConfigurationSection section) {
        try {
            UUID worldId = UUID.fromString(section.getString("world-id", ""));
            String worldName = section.getString("world-name", "");
            double x = section.getDouble("x");
            double y = section.getDouble("y");
            double z = section.getDouble("z");
            float yaw = (float) section.getDouble("yaw");
            float pitch = (float) section.getDouble("pitch");
            return new HomeLocation(worldId, worldName, x, y, z, yaw, pitch);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
