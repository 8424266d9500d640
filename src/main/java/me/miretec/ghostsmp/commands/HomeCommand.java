/*
 * Sends a player to their homes. With no argument the homes menu opens through HomeMenuService,
 * and with one name HomeMenuService.teleportHome takes over. Non-players and more than one
 * argument are refused. Tab completion lists the player's home names from HomeService that start
 * with the typed text.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Opens the homes menu, or with a name starts the teleport to that home.
 */
public final class HomeCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public HomeCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [name]"));
            return true;
        }

        if (args.length == 0) {
            plugin.getHomeMenuService().openMenu(player, 0);
            return true;
        }

        // The menu service words every outcome, including a missing home.
        plugin.getHomeMenuService().teleportHome(player, args[0]);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Console and other non-player senders have no homes, so they get no suggestions; only the
        // first argument is completed.
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }

        // Home names are stored lowercased, so the lowercased input matches them.
        String input = args[0].toLowerCase(Locale.ROOT);
        return plugin.getHomeService().getHomes(player).keySet().stream()
                .filter(homeName -> homeName.startsWith(input))
                .toList();
    }
}
