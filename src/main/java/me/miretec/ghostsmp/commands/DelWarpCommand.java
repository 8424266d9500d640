/*
 * Deletes a named warp for senders holding the warp admin permission, and completes the first
 * argument from existing warp names. The typed name goes through the warp service's normalizeName
 * before deletion, and the normalized form is what the confirmation shows. Any sender may run it,
 * since no location is needed.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class DelWarpCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.warp.admin";
    private final GhostSMP plugin;

    public DelWarpCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // Normalizing first means both the delete and the confirmation message use the normalized
        // name, not the raw argument.
        String warpName = plugin.getWarpService().normalizeName(args[0]);
        if (!plugin.getWarpService().deleteWarp(warpName)) {
            sender.sendMessage(MessageUtils.error("That warp does not exist."));
            return true;
        }

        sender.sendMessage(MessageUtils.success("Deleted warp '" + warpName + "'."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Nothing is suggested without permission or past the first argument.
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION) || args.length != 1) {
            return Collections.emptyList();
        }

        // The input is lower-cased but warp keys are compared as they are, so a key only matches
        // when its prefix equals the lower-cased input.
        String input = args[0].toLowerCase(Locale.ROOT);
        return plugin.getWarpService().getWarps().keySet().stream()
                .filter(warpName -> warpName.startsWith(input))
                .toList();
    }
}
