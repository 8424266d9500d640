// Stand-in of the Paper API (org.bukkit.configuration.ConfigurationSection): only what GhostSMP calls.
package org.bukkit.configuration;

import java.util.Set;

import org.bukkit.inventory.ItemStack;

public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    void set(String path, Object value);

    ConfigurationSection createSection(String path);

    String getString(String path);

    String getString(String path, String def);

    int getInt(String path);

    boolean getBoolean(String path, boolean def);

    double getDouble(String path);

    long getLong(String path);

    long getLong(String path, long def);

    ItemStack getItemStack(String path);

    ConfigurationSection getConfigurationSection(String path);
}
