// Stand-in server for GhostSMP's tests and console start: what a server keeps in its folder across restarts.
package standin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * server-data.yml beside plugins/: the players seen (profile, op, inventory, experience, location,
 * game mode), the name and address ban lists, and each world's spawn and the blocks set in it.
 */
final class ServerData {
    private ServerData() {
    }

    static File file(File workDir) {
        return new File(workDir, "server-data.yml");
    }

    /**
     * A real server keeps this state in separate files (player data files, ops.json,
     * banned-players.json, banned-ips.json and region files); here a single YAML file holds all of
     * it.
     */
    static void save(StandinServer server, File workDir) throws IOException {
        YamlConfiguration data = new YamlConfiguration();
        for (StandinOfflinePlayer profile : server.profiles.values()) {
            StandinPlayer player = profile.player;
            if (player == null) {
                continue;
            }
            ConfigurationSection section = data.createSection("players." + profile.getUniqueId());
            section.set("name", profile.getName());
            section.set("first-played", profile.firstPlayed);
            section.set("last-played", profile.lastPlayed);
            section.set("address", player.address);
            section.set("op", profile.op);
            section.set("game-mode", player.getGameMode().name());
            setLocation(section.createSection("location"), player.getLocation());
            section.set("level", player.getLevel());
            section.set("exp", (double) player.exp);
            section.set("total-experience", player.getTotalExperience());
            section.set("inventory", items(player.getInventory()));
        }
        List<Map<String, Object>> bans = new ArrayList<>();
        server.banLists.forEach((type, list) -> list.entries.forEach((target, entry) -> {
            Map<String, Object> ban = new LinkedHashMap<>();
            ban.put("type", type.name());
            ban.put("target", target);
            ban.put("reason", entry.reason());
            ban.put("source", entry.source());
            ban.put("expires", entry.expires() == null ? null : entry.expires().getTime());
            bans.add(ban);
        }));
        data.set("bans", bans);
        // Only each world's spawn and the blocks set in it are written; entities standing in the
        // world are not saved, though a real server stores them with its chunks.
        for (StandinWorld world : server.worlds.values()) {
            setLocation(data.createSection("worlds." + world.getName() + ".spawn"), world.getSpawnLocation());
            world.blocks.forEach((pos, type) -> {
                ConfigurationSection block = data.createSection("worlds." + world.getName() + ".blocks."
                        + pos.x() + "," + pos.y() + "," + pos.z());
                block.set("type", type.name());
                StandinWorld.Tile tile = world.tiles.get(pos);
                if (tile != null && type == Material.SPAWNER) {
                    block.set("spawns", tile.spawnedType.name());
                }
                if (tile != null && tile.inventory != null) {
                    block.set("items", items(tile.inventory));
                }
            });
        }
        data.save(file(workDir));
    }

    static void load(StandinServer server, File workDir) {
        YamlConfiguration data = YamlConfiguration.loadConfiguration(file(workDir));
        ConfigurationSection worlds = data.getConfigurationSection("worlds");
        for (String name : worlds == null ? List.<String>of() : worlds.getKeys(false)) {
            StandinWorld world = server.worlds.get(name);
            world.setSpawnLocation(location(server, worlds.getConfigurationSection(name + ".spawn")));
            ConfigurationSection blocks = worlds.getConfigurationSection(name + ".blocks");
            for (String at : blocks == null ? List.<String>of() : blocks.getKeys(false)) {
                ConfigurationSection block = blocks.getConfigurationSection(at);
                String[] xyz = at.split(",");
                int x = Integer.parseInt(xyz[0]);
                int y = Integer.parseInt(xyz[1]);
                int z = Integer.parseInt(xyz[2]);
                world.setTypeAt(x, y, z, Material.valueOf(block.getString("type")));
                if (block.getString("spawns") != null) {
                    world.tile(x, y, z).spawnedType = EntityType.valueOf(block.getString("spawns"));
                }
                if (block.getConfigurationSection("items") != null) {
                    setItems(world.tile(x, y, z).inventory, block.getConfigurationSection("items"));
                }
            }
        }
        for (Object entry : data.getList("bans", List.of())) {
            Map<?, ?> ban = (Map<?, ?>) entry;
            server.getBanList(BanList.Type.valueOf((String) ban.get("type"))).addBan((String) ban.get("target"),
                    (String) ban.get("reason"), ban.get("expires") instanceof Number expires ? new Date(expires.longValue()) : null,
                    (String) ban.get("source"));
        }
        ConfigurationSection players = data.getConfigurationSection("players");
        for (String id : players == null ? List.<String>of() : players.getKeys(false)) {
            ConfigurationSection section = players.getConfigurationSection(id);
            StandinOfflinePlayer profile = new StandinOfflinePlayer(server, UUID.fromString(id), section.getString("name"));
            profile.firstPlayed = section.getLong("first-played");
            profile.lastPlayed = section.getLong("last-played");
            profile.playedBefore = true;
            profile.op = section.getBoolean("op", false);
            StandinPlayer player = new StandinPlayer(server, profile, location(server, section.getConfigurationSection("location")));
            player.address = section.getString("address");
            player.setGameMode(GameMode.valueOf(section.getString("game-mode")));
            player.setLevel(section.getInt("level"));
            player.exp = (float) section.getDouble("exp");
            player.setTotalExperience(section.getInt("total-experience"));
            setItems(player.getInventory(), section.getConfigurationSection("inventory"));
            profile.player = player;
            server.profiles.put(profile.getUniqueId(), profile);
        }
    }

    // The non-empty slots, keyed by slot number.
    private static Map<String, ItemStack> items(Inventory inventory) {
        Map<String, ItemStack> items = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            if (inventory.getItem(slot) != null) {
                items.put(String.valueOf(slot), inventory.getItem(slot));
            }
        }
        return items;
    }

    private static void setItems(Inventory inventory, ConfigurationSection items) {
        for (String slot : items.getKeys(false)) {
            inventory.setItem(Integer.parseInt(slot), items.getItemStack(slot));
        }
    }

    private static void setLocation(ConfigurationSection section, Location location) {
        section.set("world", location.getWorld().getName());
        section.set("x", location.getX());
        section.set("y", location.getY());
        section.set("z", location.getZ());
        section.set("yaw", (double) location.getYaw());
        section.set("pitch", (double) location.getPitch());
    }

    private static Location location(StandinServer server, ConfigurationSection section) {
        return new Location(server.getWorld(section.getString("world")), section.getDouble("x"), section.getDouble("y"),
                section.getDouble("z"), (float) section.getDouble("yaw"), (float) section.getDouble("pitch"));
    }
}
