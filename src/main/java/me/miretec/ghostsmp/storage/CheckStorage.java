/*
 * Records outstanding checks as a map from check UUID to amount, stored flat under a checks
 * section in checks.yml. Adding a check saves at once, and removeCheck hands back the amount and
 * forgets the check, so a second removal of the same id yields null. All public methods
 * synchronize on the instance.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class CheckStorage {
    private final GhostSMP plugin;
    private final File file;
    private final Map<UUID, Double> checks = new LinkedHashMap<>();

    public CheckStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "checks.yml");
    }

    public synchronized void load() {
        checks.clear();
        ensureDataFolder();
        if (!file.exists()) {
            save();
            return;
        }

        YamlConfiguration configuration = new YamlConfiguration();
        try {
            configuration.load(file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load checks.yml", exception);
        }
        ConfigurationSection checkSection = configuration.getConfigurationSection("checks");
        if (checkSection == null) {
            return;
        }
        // Each key must be a UUID; non-UUID keys are logged and skipped, while zero or negative
        // amounts are skipped without logging.
        for (String key : checkSection.getKeys(false)) {
            try {
                UUID checkId = UUID.fromString(key);
                double amount = NumberUtils.normalizeAmount(checkSection.getDouble(key));
                if (amount <= 0.0D) {
                    continue;
                }
                checks.put(checkId, amount);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid check ID in checks.yml: " + key);
            }
        }
    }

    public synchronized void save() {
        // Checked here too so a direct call to save can create the folder before writing.
        ensureDataFolder();
        YamlConfiguration configuration = new YamlConfiguration();
        ConfigurationSection checkSection = configuration.createSection("checks");
        for (Map.Entry<UUID, Double> entry : checks.entrySet()) {
            checkSection.set(entry.getKey().toString(), NumberUtils.normalizeAmount(entry.getValue()));
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save checks.yml", exception);
        }
    }

    public synchronized void addCheck(UUID checkId, double amount) {
        // The amount is normalized before storing, and an existing check with the same id is
        // overwritten.
        checks.put(checkId, NumberUtils.normalizeAmount(amount));
        save();
    }

    /**
     * Returns null for an unknown id and skips the file write in that case.
     */
    public synchronized Double removeCheck(UUID checkId) {
        Double removed = checks.remove(checkId);
        if (removed != null) {
            save();
        }
        return removed;
    }

    /**
     * Throws IllegalStateException when the folder is missing and cannot be created.
     */
    private void ensureDataFolder() {
        if (!plugin.getDataFolder().exists() && !plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }
    }
}
