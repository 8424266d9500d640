package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Saves the player's current location as a home. With no name the home is called "home"; an
 * existing home of that name is overwritten.
 */
public final class SetHomeCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public SetHomeCommand(GhostSMP plugin) {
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

        String rawName = args.length == 1 ? args[0] : null;
        if (!plugin.getHomeService().setHome(player, rawName)) {
            player.sendMessage(MessageUtils.error("Home names must be 1-24 letters, numbers, underscores, or dashes."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Set home '" + plugin.getHomeService().normalizeName(rawName) + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A new home's name is free text, so nothing is suggested.
        return Collections.emptyList();
    }
}
