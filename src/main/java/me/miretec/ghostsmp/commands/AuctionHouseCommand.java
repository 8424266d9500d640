/*
 * Opens the auction house main menu for the player who sends the command and leaves all menu work
 * to the plugin's auction menu service. Console and other non-player senders get an error instead,
 * since a menu needs a player to show it to.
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
 * Serves /ah and /auction. Both open the auction house main menu, and any arguments are ignored.
 */
public final class AuctionHouseCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public AuctionHouseCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        plugin.getAuctionMenuService().openMainMenu(player);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // No arguments are used, so nothing is offered for completion.
        return Collections.emptyList();
    }
}
