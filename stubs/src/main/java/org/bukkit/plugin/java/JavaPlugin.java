// Stand-in of the Paper API (org.bukkit.plugin.java.JavaPlugin): only what GhostSMP calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private static final Map<Class<?>, JavaPlugin> LOADED = new ConcurrentHashMap<>();

    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File configFile;
    private ClassLoader classLoader;
    private Logger logger;
    private FileConfiguration newConfig;
    private boolean isEnabled;

    /**
     * Called by the server's loader before onEnable: gives the plug-in its server, plugin.yml and
     * data folder, and makes one PluginCommand per plugin.yml command with its usage, description,
     * aliases and permission. The logger is a fresh one named after the plug-in (parent: the root logger).
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.classLoader = classLoader;
        // A plain Logger, so messages get no "[name]" prefix, unlike Bukkit's PluginLogger.
        this.logger = new Logger(description.getName(), null) {
        };
        this.logger.setParent(Logger.getLogger(""));
        this.newConfig = null;
        this.isEnabled = false;
        commands.clear();

        description.getCommands().forEach((name, properties) -> {
            PluginCommand command = new PluginCommand(name, this);

            if (properties.get("usage") != null) {
                command.setUsage(String.valueOf(properties.get("usage")));
            }
            if (properties.get("permission") != null) {
                command.setPermission(String.valueOf(properties.get("permission")));
            }
            if (properties.get("aliases") instanceof List<?> aliases) {
                List<String> names = new ArrayList<>();
                aliases.forEach(alias -> names.add(String.valueOf(alias)));
                command.setAliases(names);
            } else if (properties.get("aliases") != null) {
                command.setAliases(new ArrayList<>(List.of(String.valueOf(properties.get("aliases")))));
            }
            commands.put(name.toLowerCase(Locale.ROOT), command);
        });
        LOADED.put(getClass(), this);
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public FileConfiguration getConfig() {
        if (newConfig == null) {
            reloadConfig();
        }
        return newConfig;
    }

    /** Reads config.yml from the data folder, with the bundled config.yml as its defaults. */
    public void reloadConfig() {
        YamlConfiguration config = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");

        if (defaults != null) {
            config.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        newConfig = config;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    /** Copies the bundled config.yml into the data folder unless one is there already. */
    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream in = getResource("config.yml")) {
            if (in == null) {
                throw new IllegalArgumentException("The embedded resource 'config.yml' cannot be found");
            }
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config.yml to " + configFile, e);
        }
    }

    public InputStream getResource(String filename) {
        try {
            URL url = classLoader.getResource(filename);

            if (url == null) {
                return null;
            }
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public File getDataFolder() {
        return dataFolder;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public String getName() {
        return description.getName();
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    public Server getServer() {
        return server;
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /** Calls onEnable or onDisable when the state changes, as on a server. */
    public final void setEnabled(boolean enabled) {
        // setEnabled is public here; in Bukkit it is protected.
        if (isEnabled != enabled) {
            isEnabled = enabled;

            if (isEnabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /**
     * Finds the plug-in only by the exact class that went through init, so any other class throws
     * IllegalStateException. Bukkit instead resolves the plug-in through the class's plug-in class
     * loader.
     */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        JavaPlugin plugin = LOADED.get(clazz);

        if (plugin == null) {
            throw new IllegalStateException(clazz.getName() + " is not initialized");
        }
        return clazz.cast(plugin);
    }

    @Override
    public String toString() {
        return description == null ? getClass().getSimpleName() : description.getName() + " v" + description.getVersion();
    }
}
