package me.miretec.ghostsmp.commands;

import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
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
 * Admin command to add, set or remove money. It targets a named player the server knows, or the
 * sender when no name is given.
 */
public final class EcoCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.eco.admin";
    private static final List<String> ACTIONS = List.of("add", "set", "remove");

    private final GhostSMP plugin;

    public EcoCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|remove> <amount> [player]"));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (!ACTIONS.contains(action)) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|remove> <amount> [player]"));
            return true;
        }

        // Only set takes zero, so a balance can be emptied; add and remove need more than zero.
        Double amount = "set".equals(action)
                ? NumberUtils.parseNonNegativeAmount(args[1])
                : NumberUtils.parsePositiveAmount(args[1]);
        if (amount == null) {
            sender.sendMessage(MessageUtils.error("Amount must be a valid positive number."));
            return true;
        }

        // A null target means a non-player sender gave no player name, or the name is unknown.
        OfflinePlayer target = resolveTarget(sender, args);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        EconomyManager economyManager = plugin.getEconomyManager();
        double oldBalance = economyManager.getBalance(target.getUniqueId());
        switch (action) {
            case "add" -> economyManager.deposit(target.getUniqueId(), amount);
            case "set" -> economyManager.setBalance(target.getUniqueId(), amount);
            default -> {
                if (!economyManager.withdraw(target.getUniqueId(), amount)) {
                    sender.sendMessage(MessageUtils.error(target.getName() + " does not have that much money."));
                    return true;
                }
            }
        }

        String change = plugin.getCurrencySymbol() + MessageUtils.formatAmount(oldBalance) + " -> "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(economyManager.getBalance(target.getUniqueId()));
        sender.sendMessage(MessageUtils.success("Balance for " + target.getName() + ": " + change + "."));

        // The sender already got the line above, so only another online target is told.
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null && !onlineTarget.equals(sender)) {
            onlineTarget.sendMessage(MessageUtils.info("Your balance was updated: " + change + "."));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            return List.of();
        }

        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            return ACTIONS.stream()
                    .filter(action -> action.startsWith(input))
                    .toList();
        }

        if (args.length == 3) {
            String input = args[2].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }

        return List.of();
    }

    /**
     * Uses the named player when given, otherwise the sender if it is a player. A named player must
     * be online or cached and have played before, because getBalance would open an account for
     * any id.
     */
    private OfflinePlayer resolveTarget(CommandSender sender, String[] args) {
        if (args.length < 3) {
            return sender instanceof Player player ? player : null;
        }

        return EssentialsCommand.resolveKnownPlayer(args[2]);
    }
}
