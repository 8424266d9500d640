/*
 * Handles /tpa. It checks that the sender is a player naming exactly one online player, asks
 * TpaService to create a request, then turns the returned status into messages. The static helpers
 * reportRequest and completePlayers are also called by TpaHereCommand, so changes to their wording
 * or filtering affect both commands.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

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
 * Sends another player a request to teleport to them.
 */
public final class TpaCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public TpaCommand(GhostSMP plugin) {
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

        // getPlayerExact needs the full name; a partial name gives null and ends in the not-online
        // error.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // A request to oneself is not filtered here; the service reports it as the SELF status.
        TpaService.RequestStatus status = plugin.getTpaService().requestTeleport(player, target);
        reportRequest(plugin, player, target, status, player.getName() + " wants to teleport to you.");
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return completePlayers(sender, args);
    }

    /**
     * Shared with /tpahere, which differs only in the request it creates and the line the target
     * reads. A target with auto-accept on accepts the new request at once.
     */
    static void reportRequest(GhostSMP plugin, Player requester, Player target, TpaService.RequestStatus status, String targetMessage) {
        // This is a switch statement with no default, so a status not listed sends no message at
        // all, and a new RequestStatus constant needs its own case.
        switch (status) {
            case SELF -> requester.sendMessage(MessageUtils.error("You cannot send a teleport request to yourself."));
            case REQUESTER_ALREADY_WAITING -> requester.sendMessage(MessageUtils.error("You already have a pending teleport request."));
            case TARGET_ALREADY_HAS_REQUEST -> requester.sendMessage(MessageUtils.error(target.getName() + " already has a pending teleport request."));
            case TARGET_DISABLED -> requester.sendMessage(MessageUtils.error(target.getName() + " is not accepting teleport requests."));
            case CREATED -> {
                requester.sendMessage(MessageUtils.success("Sent a teleport request to " + target.getName() + "."));
                target.sendMessage(MessageUtils.info(targetMessage));
                // Auto-accept is checked only after the target has read who is asking, so an
                // auto-accepting target still sees the request before accept runs for them.
                if (plugin.getTpaService().isAutoAccepting(target.getUniqueId())) {
                    plugin.getTpaService().accept(target);
                } else {
                    target.sendMessage(MessageUtils.info("Use /tpaccept to accept or /tpdeny to deny."));
                }
            }
        }
    }

    /**
     * Suggests the names of the other online players for the first argument.
     */
    static List<String> completePlayers(CommandSender sender, String[] args) {
        // Only the first argument is completed; any later position gets an empty list.
        if (args.length != 1) {
            return Collections.emptyList();
        }

        // Both the input and the names are lower-cased with Locale.ROOT, so typing 'st' suggests
        // 'Steve' whatever the server's default locale.
        String input = args[0].toLowerCase(Locale.ROOT);
        // The sender is left out, so a player is never offered their own name; the console is
        // never equal to a player, so it sees every name.
        return Bukkit.getOnlinePlayers().stream()
                .filter(player -> !player.equals(sender))
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }
}
