/*
 * Keeps player balances in a hash map and writes them to balances.yml as top-level UUID keys with
 * amounts. load replaces the map from the file, and setBalance rewrites the whole file after each
 * change.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

public final class EconomyStorage {
    private final GhostSMP plugin;
    private final File file;
    /**
     * A HashMap, so the saved file's key order is not tied to when players were added.
     */
    private final Map<UUID, Double> balances = new HashMap<>();

    public EconomyStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "balances.yml");
    }

    public void load() {
        balances.clear();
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
            throw new IllegalStateException("Could not load balances.yml", exception);
        }

        // Every top-level key is treated as a player; non-UUID keys are logged and skipped, and
        // unlike the other stores a zero or negative balance is kept.
        for (String key : configuration.getKeys(false)) {
            try {
                UUID playerId = UUID.fromString(key);
                double balance = NumberUtils.normalizeAmount(configuration.getDouble(key));
                balances.put(playerId, balance);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Skipping invalid UUID entry in balances.yml: " + key);
            }
        }
    }

    public void save() {
        YamlConfiguration configuration = new YamlConfiguration();
        for (Map.Entry<UUID, Double> entry : balances.entrySet()) {
            configuration.set(entry.getKey().toString(), NumberUtils.normalizeAmount(entry.getValue()));
        }
        try {
            configuration.save(file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save balances.yml", exception);
        }
    }

    public Optional<Double> getBalance(UUID playerId) {
        // Empty means the player has no stored balance, which is distinct from a stored zero.
        return Optional.ofNullable(balances.get(playerId));
    }

    public Map<UUID, Double> getBalancesSnapshot() {
        // Returns an immutable copy, so later balance changes do not show in it.
        return Map.copyOf(balances);
    }

    public void setBalance(UUID playerId, double amount) {
        // Normalized before storing, and the file is rewritten on every call.
        balances.put(playerId, NumberUtils.normalizeAmount(amount));
        save();
    }
}
