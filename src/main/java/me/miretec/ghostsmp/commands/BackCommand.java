/*
 * Looks up the sender's stored back location in BackService and hands it to TeleportService, which
 * carries out the teleport and shows the given success text. Only a player with no arguments gets
 * that far. A missing location is reported instead of teleporting.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Location;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Starts the teleport back to where the player last teleported from or died.
 */
public final class BackCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public BackCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        // Extra arguments are refused rather than ignored, so a mistyped /back does not teleport.
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // A null result means the service holds no earlier location for this player.
        Location backLocation = plugin.getBackService().getBackLocation(player);
        if (backLocation == null) {
            player.sendMessage(MessageUtils.error("You have no previous location to return to."));
            return true;
        }

        // The teleport back is itself recorded, so a second /back returns to where this one began.
        plugin.getTeleportService().startTeleport(player, backLocation, "Returned to your previous location.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so nothing is offered.
        return Collections.emptyList();
    }
}
