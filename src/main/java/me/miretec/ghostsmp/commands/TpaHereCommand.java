/*
 * Handles /tpahere. After the same player and argument checks as /tpa, it calls
 * requestTeleportHere instead of requestTeleport. It then passes the status to
 * TpaCommand.reportRequest with a target line saying the sender wants the target to come to them,
 * so auto-accept and all error replies behave as for /tpa.
 */
package me.miretec.ghostsmp.commands;

import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.teleport.TpaService;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Asks another player to teleport to the sender. Replies are worded as for /tpa.
 */
public final class TpaHereCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public TpaHereCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        // An offline or misspelled name gives null and stops here, before the service is asked.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // Only this call and the target line below separate this command from /tpa.
        TpaService.RequestStatus status = plugin.getTpaService().requestTeleportHere(player, target);
        TpaCommand.reportRequest(plugin, player, target, status, player.getName() + " wants you to teleport to them.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggests the other online players whose names start with the typed text.
        return TpaCommand.completePlayers(sender, args);
    }
}
