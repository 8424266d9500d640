/*
 * Keeps the warps in an insertion-ordered map and mirrors it to warps.yml. load fills the map from
 * the file and must run before the getters, which otherwise see no warps. setWarp and deleteWarp
 * change the map and then rewrite the whole file through save. Every public method is synchronized
 * on the instance, so a change and its save happen under one lock. Each warp is a HomeLocation
 * holding a world id, a world name, coordinates, yaw and pitch.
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

/**
 * Stores the server's named warps in warps.yml under "warps.<name>". Like homes, names become
 * YAML path keys, and jails are kept here as warps too.
 */
public final class WarpStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Keys are the names exactly as given, so lookups are case-sensitive.
     */
    private final Map<String, HomeLocation> warps = new LinkedHashMap<>();

    public WarpStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "warps.yml");
    }

    public synchronized void load() {
        // Cleared first, so calling load again drops warps that are no longer in the file.
        this.warps.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // On a first run, save writes a file that holds only an empty warps section.
        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration yaml = new YamlConfiguration();
        try {
            yaml.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load warps.yml", exception);
        }

        ConfigurationSection root = yaml.getConfigurationSection("warps");
        // A file without a warps section leaves the map empty.
        if (root == null) {
            return;
        }

        for (String warpName : root.getKeys(false)) {
            ConfigurationSection warpSection = root.getConfigurationSection(warpName);
            // A name whose value is not a section, such as a bare scalar, is skipped.
            if (warpSection == null) {
                continue;
            }

            HomeLocation warp = this.readWarp(warpSection);
            // Warps with a missing or invalid world-id are dropped without a warning.
            if (warp != null) {
                this.warps.put(warpName, warp);
            }
        }
    }

    public synchronized void save() {
        // Built fresh from the map each time, so the file holds exactly the warps in memory and
        // nothing else.
        YamlConfiguration yaml = new YamlConfiguration();
        ConfigurationSection root = yaml.createSection("warps");

        for (Map.Entry<String, HomeLocation> warpEntry : this.warps.entrySet()) {
            ConfigurationSection warpSection = root.createSection(warpEntry.getKey());
            HomeLocation warp = warpEntry.getValue();
            warpSection.set("world-id", warp.worldId().toString());
            warpSection.set("world-name", warp.worldName());
            warpSection.set("x", warp.x());
            warpSection.set("y", warp.y());
            warpSection.set("z", warp.z());
            warpSection.set("yaw", warp.yaw());
            warpSection.set("pitch", warp.pitch());
        }

        try {
            yaml.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save warps.yml", exception);
        }
    }

    public synchronized Map<String, HomeLocation> getWarps() {
        // Returns a copy in the order the warps were first set.
        return new LinkedHashMap<>(this.warps);
    }

    public synchronized HomeLocation getWarp(String name) {
        // Returns null when no warp has that name.
        return this.warps.get(name);
    }

    public synchronized void setWarp(String name, HomeLocation location) {
        // Setting an existing name moves that warp and keeps its position in the order.
        this.warps.put(name, location);
        this.save();
    }

    /**
     * Returns false without touching the file when the name is unknown.
     */
    public synchronized boolean deleteWarp(String name) {
        if (this.warps.remove(name) == null) {
            return false;
        }

        this.save();
        return true;
    }

    private HomeLocation readWarp(ConfigurationSection section) {
        try {
            UUID worldId = UUID.fromString(section.getString("world-id", ""));
            String worldName = section.getString("world-name", "");
            // A missing coordinate or angle reads as 0.
            double x = section.getDouble("x");
            double y = section.getDouble("y");
            double z = section.getDouble("z");
            // The config API gives doubles, so the angles are cast back to float; a saved 90.0
            // comes back as 90.0f.
            float yaw = (float) section.getDouble("yaw");
            float pitch = (float) section.getDouble("pitch");
            return new HomeLocation(worldId, worldName, x, y, z, yaw, pitch);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
