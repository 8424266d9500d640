/*
 * Handles the tp-accept command for a player who gives no arguments. It calls TpaService.accept
 * and speaks only when the returned status is NO_REQUEST.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.teleport.TpaService;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Accepts the teleport request waiting for the player. TpaService words every other outcome.
 */
public final class TpAcceptCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public TpAcceptCommand(GhostSMP plugin) {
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

        // Only the NO_REQUEST status gets a message here. Other statuses end silently on this
        // side, with any messages left to TpaService.
        if (plugin.getTpaService().accept(player) == TpaService.AcceptStatus.NO_REQUEST) {
            player.sendMessage(MessageUtils.error("You have no pending teleport request."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
