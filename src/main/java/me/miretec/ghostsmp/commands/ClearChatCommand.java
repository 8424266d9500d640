/*
 * Clears chat for every online player by sending each one a run of single-space messages, then
 * shows "Chat cleared." on their action bar. It requires the clear permission through the shared
 * helper and accepts no arguments. A sender that is not a player also gets a count of the players
 * affected.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class ClearChatCommand implements CommandExecutor, TabCompleter {

    /**
     * Each player receives this many messages, so the total sent is 256 times the online count,
     * e.g. 5120 for 20 players.
     */
    private static final int CLEAR_LINES = 256;
    private static final String BLANK_CHAT_LINE = " ";
    private static final Component CHAT_CLEARED_MESSAGE = Component.text("Chat cleared.");
    private static final String PERMISSION = "ghostsmp.chat.clear";

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /cc"));
            return true;
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            clearChat(player);
            player.sendActionBar(CHAT_CLEARED_MESSAGE);
        }

        // A player sender is not sent the count message; it already got the action bar in the loop
        // above.
        if (!(sender instanceof Player)) {
            sender.sendMessage(MessageUtils.success("Cleared chat for " + Bukkit.getOnlinePlayers().size() + " online players."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }

    // Pushes the previous messages out of view with blank lines.
    private void clearChat(Player player) {
        for (int line = 0; line < CLEAR_LINES; line++) {
            player.sendMessage(BLANK_CHAT_LINE);
        }
    }
}
