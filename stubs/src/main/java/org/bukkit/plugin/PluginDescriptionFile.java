// Stand-in of the Paper API (org.bukkit.plugin.PluginDescriptionFile): only what GhostSMP calls.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** plugin.yml: name, version, main, commands and permissions. */
public final class PluginDescriptionFile {
    private final String name;
    private final String version;
    private final String main;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final List<Permission> permissions = new ArrayList<>();

    public PluginDescriptionFile(InputStream stream) {
        Map<?, ?> map = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);

        // Bukkit reports a bad plugin.yml with InvalidDescriptionException, not
        // IllegalArgumentException.
        if (map == null || map.get("name") == null || map.get("main") == null) {
            throw new IllegalArgumentException("plugin.yml needs a name and a main class");
        }
        this.name = String.valueOf(map.get("name"));
        // A missing version is kept here as the string "null"; Bukkit rejects a plugin.yml with no
        // version.
        this.version = String.valueOf(map.get("version"));
        this.main = String.valueOf(map.get("main"));

        if (map.get("commands") instanceof Map<?, ?> commandMap) {
            commandMap.forEach((command, properties) -> {
                Map<String, Object> values = new LinkedHashMap<>();

                if (properties instanceof Map<?, ?> propertyMap) {
                    propertyMap.forEach((key, value) -> values.put(String.valueOf(key), value));
                }
                commands.put(String.valueOf(command), values);
            });
        }
        PermissionDefault defaultPermission = map.get("default-permission") == null ? Permission.DEFAULT_PERMISSION
                : PermissionDefault.getByName(String.valueOf(map.get("default-permission")));

        if (map.get("permissions") instanceof Map<?, ?> permissionMap) {
            permissionMap.forEach((node, properties) -> permissions.add(loadPermission(String.valueOf(node),
                    properties instanceof Map<?, ?> values ? values : Map.of(), defaultPermission)));
        }
    }

    private static Permission loadPermission(String node, Map<?, ?> values, PermissionDefault defaultPermission) {
        PermissionDefault value = values.get("default") == null ? null : PermissionDefault.getByName(String.valueOf(values.get("default")));
        Permission permission = new Permission(node, null, value == null ? defaultPermission : value);

        if (values.get("children") instanceof Map<?, ?> children) {
            children.forEach((child, granted) -> permission.getChildren().put(String.valueOf(child), !(granted instanceof Boolean b) || b));
        } else if (values.get("children") instanceof List<?> children) {
            children.forEach(child -> permission.getChildren().put(String.valueOf(child), true));
        }
        return permission;
    }

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getMain() {
        return main;
    }

    /** Each command's plugin.yml properties, in file order. */
    public Map<String, Map<String, Object>> getCommands() {
        return commands;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
