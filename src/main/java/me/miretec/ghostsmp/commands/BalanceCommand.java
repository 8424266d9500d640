/*
 * Reports a balance from the economy manager, prefixed with the plugin's currency symbol. With no
 * argument the sender's own balance is shown, which needs a player sender. With one name any
 * sender, console included, may look up a player that EssentialsCommand.resolveKnownPlayer
 * recognises. Tab completion offers matching online player names.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Shows the sender's balance, or that of another player the server already knows.
 */
public final class BalanceCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public BalanceCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        if (args.length == 0) {
            // Only the own-balance path needs a player sender; the console may still name someone.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(MessageUtils.error("Only players can use this command."));
                return true;
            }

            sender.sendMessage(MessageUtils.info("Balance: " + formatBalance(player)));
            return true;
        }

        // getBalance creates an account for any id it is given, so unknown names are refused
        // before it is called.
        OfflinePlayer target = EssentialsCommand.resolveKnownPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        sender.sendMessage(MessageUtils.info(target.getName() + "'s balance: " + formatBalance(target)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        // Matching ignores case on both sides: with input "St", a player named "Steve" is offered
        // because "steve" starts with "st".
        String input = args[0].toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }

    /**
     * Builds the text as the currency symbol followed by MessageUtils.formatAmount of the stored
     * balance, so the number's layout is left wholly to formatAmount.
     */
    private String formatBalance(OfflinePlayer player) {
        return plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(plugin.getEconomyManager().getBalance(player.getUniqueId()));
    }
}
