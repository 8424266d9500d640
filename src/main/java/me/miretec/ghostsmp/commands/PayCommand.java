/*
 * Lets a player pay a positive amount to another known player through EconomyManager.transfer.
 * Checks run in this order: player sender, exactly two arguments, known target, not the sender
 * themself, then a valid positive amount. The first check that fails is reported and nothing is
 * moved. On success the payer is told, and the recipient too, but only when online.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Moves money from the sender to another player the server already knows, online or not.
 */
public final class PayCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public PayCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length != 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <amount>"));
            return true;
        }

        // Resolving before parsing the amount means a bad name is reported even when the amount is
        // also wrong.
        OfflinePlayer target = EssentialsCommand.resolveKnownPlayer(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        // The comparison is by UUID, so it does not depend on how the name was typed.
        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You cannot pay yourself."));
            return true;
        }

        // Null means the text was not a valid amount above zero, for example "0" or "abc".
        Double amount = NumberUtils.parsePositiveAmount(args[1]);
        if (amount == null) {
            player.sendMessage(MessageUtils.error("Amount must be a valid positive number."));
            return true;
        }

        // The withdrawal comes first inside transfer, so a refusal leaves both balances as they
        // were.
        if (!plugin.getEconomyManager().transfer(player.getUniqueId(), target.getUniqueId(), amount)) {
            player.sendMessage(MessageUtils.error("You do not have enough money."));
            return true;
        }

        // The same formatted text goes into both messages, so payer and recipient see the same
        // amount.
        String formattedAmount = plugin.getCurrencySymbol() + MessageUtils.formatAmount(amount);
        player.sendMessage(MessageUtils.success("Paid " + formattedAmount + " to " + target.getName() + "."));
        Player onlineTarget = target.getPlayer();
        // getPlayer returns null for an offline recipient, who then gets no message.
        if (onlineTarget != null) {
            onlineTarget.sendMessage(MessageUtils.info("You received " + formattedAmount + " from " + player.getName() + "."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        // Only online players are suggested, though known offline players can still be paid by
        // typing their full name.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }
}
