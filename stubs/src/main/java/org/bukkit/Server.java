// Stand-in of the Paper API (org.bukkit.Server): only what GhostSMP calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    int broadcast(Component message);

    Inventory createInventory(InventoryHolder owner, int size, Component title);

    Inventory createInventory(InventoryHolder owner, int size, String title);

    boolean dispatchCommand(CommandSender sender, String commandLine);

    BanList getBanList(BanList.Type type);

    ConsoleCommandSender getConsoleSender();

    int getCurrentTick();

    int getMaxPlayers();

    OfflinePlayer getOfflinePlayer(String name);

    OfflinePlayer getOfflinePlayer(UUID id);

    OfflinePlayer getOfflinePlayerIfCached(String name);

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);

    Player getPlayerExact(String name);

    List<Recipe> getRecipesFor(ItemStack result);

    BukkitScheduler getScheduler();

    double[] getTPS();

    World getWorld(String name);

    World getWorld(UUID uid);

    List<World> getWorlds();

    PluginManager getPluginManager();

    ServicesManager getServicesManager();
}
