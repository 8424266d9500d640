/*
 * Lets a sender with moderation permission handcuff a player by name for a parsed duration or
 * forever, with an optional reason. The name is resolved through
 * EssentialsCommand.resolveKnownPlayer and the duration through DurationUtils. HandcuffService
 * then gets either the online Player or, for an offline one, its UUID and name. Checks run in the
 * order permission, argument count, player, duration, so the first failure found is the one
 * reported. Tab completion offers online names for the first argument and fixed duration examples
 * for the second.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handcuffs a player for a time or forever. Offline players the server has seen can be cuffed
 * too, and get the notice when they next join.
 */
public final class HandcuffCommand implements CommandExecutor, TabCompleter {

    /**
     * Checked through CommandPermissionUtils together with the command name, both for running and
     * for completing the command.
     */
    private static final String PERMISSION = "ghostsmp.moderation";
    /**
     * These are suggestions only; parseDuration decides what is actually accepted.
     */
    private static final List<String> DURATION_SUGGESTIONS = List.of("10m", "30m", "1h", "1d", "1w", "forever");

    private final GhostSMP plugin;

    public HandcuffCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <duration|forever> [reason]"));
            return true;
        }

        OfflinePlayer target = EssentialsCommand.resolveKnownPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        DurationUtils.ParsedDuration duration = DurationUtils.parseDuration(args[1]);
        if (duration == null) {
            sender.sendMessage(MessageUtils.error("Invalid duration. Use values like 30m, 1h, 1d, 1w, or forever."));
            return true;
        }

        // With no reason words the entry falls back to its default reason.
        String reason = args.length > 2 ? String.join(" ", List.of(args).subList(2, args.length)) : null;
        // resolveKnownPlayer may hand back an online Player. The offline overload gets only the
        // UUID and the name the server has on record.
        if (target instanceof Player onlineTarget) {
            plugin.getHandcuffService().handcuff(onlineTarget, duration, reason);
        } else {
            plugin.getHandcuffService().handcuff(target.getUniqueId(), target.getName(), duration, reason);
        }

        // The sender is told only after the service call has run; any notice to the target is left
        // to HandcuffService.
        sender.sendMessage(MessageUtils.success(
                "Handcuffed " + target.getName() + " for " + DurationUtils.describeDuration(duration) + "."
        ));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without permission nothing is suggested, so player names are not listed to senders who
        // cannot use the command.
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }

        if (args.length == 2) {
            // Input "1" matches 10m, 1h, 1d and 1w, and "F" is lowercased so it matches forever.
            String input = args[1].toLowerCase(Locale.ROOT);
            return DURATION_SUGGESTIONS.stream()
                    .filter(duration -> duration.startsWith(input))
                    .toList();
        }

        return Collections.emptyList();
    }
}
