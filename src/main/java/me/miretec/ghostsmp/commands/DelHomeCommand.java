/*
 * Deletes a home of the sending player through HomeService and confirms with the name the service
 * normalised it to. At most one argument is taken. When none is given, null is passed on and
 * HomeService decides what that stands for. Tab completion lists the player's own home names that
 * start with the lowercased input.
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
 * Deletes one of the player's homes. With no name the home called "home" is deleted.
 */
public final class DelHomeCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public DelHomeCommand(GhostSMP plugin) {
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

        // Null stands for no name given. deleteHome and normalizeName both receive the same raw
        // value, so the message names the home that was deleted.
        String rawName = args.length == 1 ? args[0] : null;
        // An invalid name cannot belong to a home, so it gets the same message as a missing one.
        if (!plugin.getHomeService().deleteHome(player, rawName)) {
            player.sendMessage(MessageUtils.error("That home does not exist."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Deleted home '" + plugin.getHomeService().normalizeName(rawName) + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }

        // Only the input is lowercased, so this matching relies on the map keys already being
        // lowercase.
        String input = args[0].toLowerCase(Locale.ROOT);
        return plugin.getHomeService().getHomes(player).keySet().stream()
                .filter(homeName -> homeName.startsWith(input))
                .toList();
    }
}
