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
 * Starts the teleport to the top of the highest block above the player.
 */
public final class TopCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public TopCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // As /jump does, the destination is centred on top of the block and the player keeps the
        // way they are facing.
        Location location = player.getLocation();
        Location targetLocation = location.getWorld().getHighestBlockAt(location).getLocation().add(0.5D, 1.0D, 0.5D);
        targetLocation.setYaw(location.getYaw());
        targetLocation.setPitch(location.getPitch());
        plugin.getTeleportService().startTeleport(player, targetLocation, "Teleported to the top.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
