/*
 * Handles a command that switches the sending player's AFK state through AfkService and reports
 * which way it went. Non-player senders and any arguments are refused with a message before the
 * service is touched. Every path returns true, so Bukkit never prints the registered usage text.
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
 * Switches AFK on or off. AfkService pays AFK players while they stay, and moving ends it.
 */
public final class AfkCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public AfkCommand(GhostSMP plugin) {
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

        // toggleAfk's result picks the message: true gets the "now AFK" reply, false the "no
        // longer AFK" one.
        if (plugin.getAfkService().toggleAfk(player)) {
            player.sendMessage(MessageUtils.success("You are now AFK. Move to leave AFK."));
        } else {
            player.sendMessage(MessageUtils.info("You are no longer AFK."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so nothing is offered.
        return Collections.emptyList();
    }
}
