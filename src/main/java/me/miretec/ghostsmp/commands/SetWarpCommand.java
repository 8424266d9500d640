/*
 * Handles the set-warp command. It checks the warp admin permission first, then that the sender is
 * a player, then that exactly one name is given. WarpService is left to validate and store the
 * warp at the player's location. A false result from setWarp becomes the name-rule message;
 * otherwise the confirmation shows the name in WarpService's normalized form.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Saves the player's current location as a named warp, moving any warp of that name. Needs the
 * same admin permission as /delwarp.
 */
public final class SetWarpCommand implements CommandExecutor, TabCompleter {

    /**
     * The same node is checked by /delwarp, per the class comment, so changing it here alone would
     * split the two commands' access.
     */
    private static final String PERMISSION = "ghostsmp.warp.admin";
    private final GhostSMP plugin;

    public SetWarpCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The permission check runs before the player check, so a sender without the permission
        // gets the permission message even from the console. The command's name is passed along
        // with the node.
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // A false return is read as a name that breaks the naming rule, and nothing else is
        // reported.
        if (!plugin.getWarpService().setWarp(player, args[0])) {
            player.sendMessage(MessageUtils.error("Warp names must be 1-24 letters, numbers, underscores, or dashes."));
            return true;
        }

        // The confirmation shows the name as normalizeName renders it, not as typed.
        player.sendMessage(MessageUtils.success("Set warp '" + plugin.getWarpService().normalizeName(args[0]) + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // A new warp's name is free text, so nothing is suggested.
        return Collections.emptyList();
    }
}
