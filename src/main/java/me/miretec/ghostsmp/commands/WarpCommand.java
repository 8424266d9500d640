/*
 * Handles the warp command. It looks up the named warp in WarpService, turns the stored
 * HomeLocation into a live Location, and hands that to TeleportService.startTeleport with a
 * success message. An unknown name or an unloaded world each stops the command before any teleport
 * begins.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.homes.HomeLocation;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Starts the teleport to a named warp. Any player may use it.
 */
public final class WarpCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public WarpCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        // Exactly one warp name is accepted; names with spaces cannot be reached.
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        HomeLocation warp = plugin.getWarpService().getWarp(args[0]);
        if (warp == null) {
            player.sendMessage(MessageUtils.error("That warp does not exist."));
            return true;
        }

        // resolveLocation gives null when the warp's world is not loaded, and checking here keeps
        // a null target away from startTeleport.
        Location target = plugin.getWarpService().resolveLocation(warp);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That warp's world is not loaded."));
            return true;
        }

        // The message shows the name after normalizeName, not as the player typed it.
        plugin.getTeleportService().startTeleport(
                player,
                target,
                "Teleported to warp '" + plugin.getWarpService().normalizeName(args[0]) + "'."
        );
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the first argument is completed.
        if (args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        // Only the input is lower-cased; the warp keys are matched as stored.
        return plugin.getWarpService().getWarps().keySet().stream()
                .filter(warpName -> warpName.startsWith(input))
                .toList();
    }
}
