/*
 * Handles the sell command by checking for a player sender with no arguments. That player is
 * passed to the sell menu service to open the menu. No pricing or inventory work happens in this
 * class.
 */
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
 * Opens the sell menu, where the player places items and sells them with one click.
 */
public final class SellCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public SellCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        // Extra arguments are turned away with a usage line, unlike /shop, which ignores them.
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Opening the menu is all this command does; what happens inside the menu is up to the
        // sell menu service.
        plugin.getSellMenuService().openMenu(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
