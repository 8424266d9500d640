/*
 * Keeps each player's ender chest slots in memory, keyed by player UUID, and mirrors them to
 * ender-chests.yml in the plugin data folder. load fills the map from the file, and setContents
 * replaces one player's array and then rewrites the whole file through save. Every array held in
 * the map has EnderChestMenuHolder.TOTAL_STORAGE_SLOTS entries, with null for empty slots, and air
 * and null stacks are dropped both on the way in and on the way out. All public methods are
 * synchronized on the instance, so loads, saves and lookups do not interleave.
 */
package me.miretec.ghostsmp.storage;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.enderchest.EnderChestMenuHolder;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;

public final class EnderChestStorage {

    private final GhostSMP plugin;
    private final File file;
    /**
     * Insertion order is kept, so save writes players in the order they were first loaded or set.
     */
    private final Map<UUID, ItemStack[]> contents = new LinkedHashMap<>();

    public EnderChestStorage(GhostSMP plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "ender-chests.yml");
    }

    /**
     * Everything in memory is discarded first, so calling this again reloads from disk rather than
     * merging.
     */
    public synchronized void load() {
        this.contents.clear();

        if (!this.plugin.getDataFolder().exists() && !this.plugin.getDataFolder().mkdirs()) {
            throw new IllegalStateException("Could not create plugin data folder.");
        }

        // A missing file is created by saving the empty map, which leaves an empty ender-chests
        // section, and nothing is read.
        if (!this.file.exists()) {
            this.save();
            return;
        }

        YamlConfiguration section = new YamlConfiguration();
        try {
            section.load(this.file);
        } catch (IOException | InvalidConfigurationException exception) {
            throw new IllegalStateException("Could not load ender-chests.yml", exception);
        }

        // Without the top-level ender-chests section the map stays empty.
        ConfigurationSection chests = section.getConfigurationSection("ender-chests");
        if (chests == null) {
            return;
        }

        // Each key under ender-chests is a player UUID. A key that cannot be parsed is logged and
        // skipped, and the other players still load.
        for (String rawUuid : chests.getKeys(false)) {
            UUID uuid;
            try {
                uuid = UUID.fromString(rawUuid);
            } catch (IllegalArgumentException exception) {
                this.plugin.getLogger().warning("Skipping invalid ender chest UUID: " + rawUuid);
                continue;
            }

            ConfigurationSection playerSection = chests.getConfigurationSection(rawUuid);
            if (playerSection == null) {
                continue;
            }

            // Slot keys are decimal indexes such as "0" or "12", as written by save. Slots that
            // are absent from the file stay null.
            ItemStack[] playerContents = new ItemStack[EnderChestMenuHolder.TOTAL_STORAGE_SLOTS];
            for (String rawSlot : playerSection.getKeys(false)) {
                int slot;
                try {
                    slot = Integer.parseInt(rawSlot);
                } catch (NumberFormatException exception) {
                    this.plugin.getLogger().warning("Skipping invalid ender chest slot: " + rawSlot);
                    continue;
                }

                // A key like "-1", or one at or beyond the array length, would index outside the
                // array, so it is logged and skipped.
                if (slot < 0 || slot >= playerContents.length) {
                    this.plugin.getLogger().warning("Skipping out-of-range ender chest slot: " + rawSlot);
                    continue;
                }

                ItemStack stack = playerSection.getItemStack(rawSlot);
                // Air entries are not stored, which keeps the rule that empty slots are null.
                if (stack != null && stack.getType() != Material.AIR) {
                    playerContents[slot] = stack;
                }
            }

            // A player whose section held no valid slots still gets an all-null array, so
            // hasContents reports true for them.
            this.contents.put(uuid, playerContents);
        }
    }

    /**
     * Builds a fresh document from the whole map and overwrites the file. A failed write becomes
     * an IllegalStateException.
     */
    public synchronized void save() {
        YamlConfiguration section = new YamlConfiguration();
        ConfigurationSection chests = section.createSection("ender-chests");

        for (Map.Entry<UUID, ItemStack[]> entry : this.contents.entrySet()) {
            ConfigurationSection playerSection = chests.createSection(entry.getKey().toString());
            ItemStack[] playerContents = entry.getValue();
            // Only occupied slots are written, each under its index as a string key.
            for (int slot = 0; slot < playerContents.length; slot++) {
                ItemStack stack = playerContents[slot];
                if (stack == null || stack.getType() == Material.AIR) {
                    continue;
                }

                playerSection.set(String.valueOf(slot), stack);
            }
        }

        try {
            section.save(this.file);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save ender-chests.yml", exception);
        }
    }

    /**
     * Returns true once the player has any entry, even one with every slot empty.
     */
    public synchronized boolean hasContents(UUID uuid) {
        return this.contents.containsKey(uuid);
    }

    /**
     * Always returns a copy. Unknown players get a new empty array, and known players get an array
     * of cloned stacks, so callers can change the result without touching stored data.
     */
    public synchronized ItemStack[] getContents(UUID uuid) {
        ItemStack[] playerContents = this.contents.get(uuid);
        if (playerContents == null) {
            return new ItemStack[EnderChestMenuHolder.TOTAL_STORAGE_SLOTS];
        }

        return this.cloneContents(playerContents);
    }

    /**
     * Stores a cleaned copy of the given array and persists it at once. itemStacks must not be
     * null.
     */
    public synchronized void setContents(UUID uuid, ItemStack[] itemStacks) {
        this.contents.put(uuid, this.normalizeContents(itemStacks));
        this.save();
    }

    /**
     * Copies at most TOTAL_STORAGE_SLOTS stacks: a longer input is cut off and a shorter one is
     * padded with null. Each kept stack is cloned, so later changes by the caller do not reach the
     * map.
     */
    private ItemStack[] normalizeContents(ItemStack[] itemStacks) {
        ItemStack[] normalized = new ItemStack[EnderChestMenuHolder.TOTAL_STORAGE_SLOTS];
        int length = Math.min(itemStacks.length, normalized.length);
        for (int index = 0; index < length; index++) {
            ItemStack stack = itemStacks[index];
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            normalized[index] = stack.clone();
        }
        return normalized;
    }

    /**
     * Applies the same copy rules as normalizeContents and is used on the way out by getContents.
     */
    private ItemStack[] cloneContents(ItemStack[] itemStacks) {
        ItemStack[] cloned = new ItemStack[EnderChestMenuHolder.TOTAL_STORAGE_SLOTS];
        int length = Math.min(itemStacks.length, cloned.length);
        for (int index = 0; index < length; index++) {
            ItemStack stack = itemStacks[index];
            if (stack == null || stack.getType() == Material.AIR) {
                continue;
            }

            cloned[index] = stack.clone();
        }
        return cloned;
    }
}
