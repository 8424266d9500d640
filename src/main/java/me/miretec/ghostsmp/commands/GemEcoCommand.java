/*
 * Lets admins add, set or remove a player's gems by a positive whole amount. The target is a named
 * player who has joined before or, with no name, the sending player. Argument count, action and
 * amount are all checked before the gem manager is touched. The balance is read before and after
 * the change, both are reported to the sender, and an online target other than the sender is told
 * too. Tab completion offers the actions for the first argument and online player names for the
 * third.
 */
package me.miretec.ghostsmp.commands;

import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class GemEcoCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.gemeco.admin";
    /**
     * The same list validates the action and supplies its completions.
     */
    private static final List<String> ACTIONS = List.of("add", "set", "remove");

    private final GhostSMP plugin;

    public GemEcoCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        // Two or three arguments: "add 50" targets the sender, "add 50 <player>" targets that
        // player.
        if (args.length < 2 || args.length > 3) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|remove> <amount> [player]"));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (!ACTIONS.contains(action)) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|remove> <amount> [player]"));
            return true;
        }

        Long amount = parseAmount(args[1]);
        if (amount == null) {
            sender.sendMessage(MessageUtils.error("Amount must be a positive whole number."));
            return true;
        }

        // A null target means a non-player sender gave no player name, or the named player has
        // never joined.
        OfflinePlayer target = resolveTarget(sender, args);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        // The old balance is read before the change so the message can show it next to the new
        // one.
        long oldBalance = plugin.getGemManager().getGems(target.getUniqueId());
        switch (action) {
            case "add" -> plugin.getGemManager().deposit(target.getUniqueId(), amount);
            case "set" -> plugin.getGemManager().set(target.getUniqueId(), amount);
            case "remove" -> plugin.getGemManager().remove(target.getUniqueId(), amount);
            // The ACTIONS check above keeps this branch from being reached; it would return
            // without any message.
            default -> {
                return true;
            }
        }

        // The new balance is read back from the manager rather than worked out from the amount, so
        // it shows what the manager stored.
        long newBalance = plugin.getGemManager().getGems(target.getUniqueId());
        sender.sendMessage(MessageUtils.success("Gems for " + target.getName()
                + ": " + oldBalance + " -> " + newBalance + "."));

        // The sender already saw the success line, so a self-target is not messaged twice.
        if (target instanceof Player onlineTarget && !onlineTarget.equals(sender)) {
            onlineTarget.sendMessage(MessageUtils.info("Your gems were updated: "
                    + oldBalance + " -> " + newBalance + "."));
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

        // The second argument, the amount, gets no suggestions.
        if (args.length == 3) {
            String input = args[2].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }

        return List.of();
    }

    // Uses the named player when given, otherwise the sender if it is a player.
    private OfflinePlayer resolveTarget(CommandSender sender, String[] args) {
        if (args.length == 3) {
            // Delegates name lookup to EssentialsCommand.resolveKnownPlayer.
            return EssentialsCommand.resolveKnownPlayer(args[2]);
        }
        if (sender instanceof Player player) {
            return player;
        }
        return null;
    }

    /**
     * Accepts only whole numbers above zero: "15" gives 15, while "0", "-3", "2.5" and values
     * beyond the long range all give null.
     */
    private Long parseAmount(String rawAmount) {
        try {
            long amount = Long.parseLong(rawAmount);
            return amount > 0 ? amount : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
