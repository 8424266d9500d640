/*
 * Routes a group of moderation, oversight and gamemode commands through one executor. onCommand
 * lowercases the registered command name and handles the gmc/gms/gma/gms2 shortcuts, the
 * no-argument enderchest case and gamemode under their own permission rules. Every other command
 * must pass the moderation permission before a switch picks its handler. onTabComplete applies
 * matching gates and draws suggestions from online players, muted names, duration tokens, gamemode
 * names or warp names. Handlers check argument counts and resolve players through Bukkit, then
 * hand state changes to the plugin's services or to Bukkit's ban lists; every path returns true
 * and reports usage and errors as messages.
 */
package me.miretec.ghostsmp.commands;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.homes.HomeLocation;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Handles player moderation, server oversight, and personal utility commands. */
public final class ModerationCommand implements CommandExecutor, TabCompleter {

    /**
     * Base node passed to every permission check in this class; the commands in the final switch
     * of onCommand cannot run without it.
     */
    private static final String PERMISSION = "ghostsmp.moderation";

    /**
     * Alternative node accepted only when enderchest is run with no arguments, that is, when a
     * player opens their own ender chest.
     */
    private static final String UTILITY_PERMISSION = "ghostsmp.utility";
    /**
     * Suggested second arguments for tempban and mute; they only feed tab completion, and the
     * handlers parse whatever text is actually typed.
     */
    private static final List<String> DURATION_SUGGESTIONS = List.of(
            "10m",
            "30m",
            "1h",
            "1d",
            "1w",
            "forever"
    );

    /**
     * Gives access to the mute, jail, warp, teleport, message and ender chest services that the
     * handlers delegate to.
     */
    private final GhostSMP plugin;

    /**
     * Creates the command handler.
     *
     * @param plugin plugin instance
     */
    public ModerationCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Order of the checks matters: shortcuts, own-enderchest and gamemode are tested before the
     * general permission gate because each applies its own, looser or finer-grained, permission
     * rule.
     */
    @Override
    public boolean onCommand(
            CommandSender sender,
            Command command,
            String label,
            String[] args
    ) {
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so names
        // such as "invsee" match the switch labels on any system.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        GameMode shortcutGameMode = shortcutGameMode(commandName);

        // A non-null mode means the command is one of the shortcut aliases; they skip the general
        // gate and are checked per command and per mode instead.
        if (shortcutGameMode != null) {
            return shortcutGamemode(sender, label, args, commandName, shortcutGameMode);
        }

        // Only the no-argument form accepts the utility node; with a player argument the call
        // falls through to the general gate, so viewing someone else's chest needs the moderation
        // permission.
        if (commandName.equals("enderchest") && args.length == 0) {
            if (!CommandPermissionUtils.hasCommandPermission(
                    sender,
                    commandName,
                    PERMISSION,
                    UTILITY_PERMISSION
            )) {
                sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
                return true;
            }

            return enderChest(sender, label, args);
        }

        // Sent straight to its handler without the general gate, because gamemode() checks
        // permission for the specific mode requested.
        if (commandName.equals("gamemode")) {
            return gamemode(sender, label, args);
        }

        if (!CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // Names not listed fall to the default and return true with no action, so Bukkit prints no
        // usage text for them.
        return switch (commandName) {
            case "kick" -> kick(sender, label, args);
            case "ban" -> ban(sender, label, args, false);
            case "banip" -> banIp(sender, label, args);
            case "tempban" -> ban(sender, label, args, true);
            case "unban" -> unban(sender, label, args);
            case "mute" -> mute(sender, label, args);
            case "unmute" -> unmute(sender, label, args);
            case "jail" -> jail(sender, label, args);
            case "unjail" -> unjail(sender, label, args);
            case "invsee" -> invsee(sender, label, args);
            case "enderchest" -> enderChest(sender, label, args);
            case "gamemode" -> gamemode(sender, label, args);
            case "socialspy" -> socialSpy(sender, label, args);
            case "sudo" -> sudo(sender, label, args);
            case "whois" -> whois(sender, label, args);
            default -> true;
        };
    }

    @Override
    public List<String> onTabComplete(
            CommandSender sender,
            Command command,
            String alias,
            String[] args
    ) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        GameMode shortcutGameMode = shortcutGameMode(commandName);

        // Shortcuts take at most a player name, so only the first argument is completed, and only
        // for senders who could run that shortcut.
        if (shortcutGameMode != null) {
            return args.length == 1
                    && hasShortcutGamemodePermission(sender, commandName, shortcutGameMode)
                    ? onlinePlayerSuggestions(args[0])
                    : Collections.emptyList();
        }

        // gamemode is left out of this gate because its suggestions are filtered per mode further
        // down.
        if (!commandName.equals("gamemode")
                && !CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)) {
            return Collections.emptyList();
        }

        // Suggestions come from the mute service instead of the online list, since a muted player
        // may be offline when unmuted.
        if (args.length == 1 && commandName.equals("unmute")) {
            return plugin.getMuteService().getMutedPlayerNames(args[0]);
        }

        if (args.length == 1) {
            if (commandName.equals("gamemode")) {
                return gamemodeSuggestions(sender, args[0]);
            }

            return onlinePlayerSuggestions(args[0]);
        }

        // Player names are offered for the second argument only when the first argument parses to
        // a mode the sender may use; an unknown mode yields nothing.
        if (args.length == 2 && commandName.equals("gamemode")) {
            GameMode gameMode = parseGameMode(args[0]);

            return gameMode != null
                    && CommandPermissionUtils.hasGamemodePermission(sender, gameMode, PERMISSION)
                    ? onlinePlayerSuggestions(args[1])
                    : Collections.emptyList();
        }

        if (args.length == 2
                && (commandName.equals("tempban") || commandName.equals("mute"))) {
            return filterStartsWith(DURATION_SUGGESTIONS, args[1]);
        }

        // Warp names are shown without a "jail_" prefix, matching the lookup fallback in jail();
        // for example "jail_north" is offered as "north", while a warp named "spawn" is offered
        // unchanged.
        if (args.length == 2 && commandName.equals("jail")) {
            String input = args[1].toLowerCase(Locale.ROOT);

            return plugin.getWarpService().getWarps().keySet().stream()
                    .map(
                            warpName -> warpName.startsWith("jail_")
                                    ? warpName.substring("jail_".length())
                                    : warpName
                    )
                    .filter(warpName -> warpName.startsWith(input))
                    .toList();
        }

        return Collections.emptyList();
    }

    /**
     * Kicks an online player by exact name, joining any words after the name into the kick reason.
     */
    private boolean kick(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [reason]"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // With only a name given, startIndex 1 equals args.length and the default reason is used.
        String reason = joinArgs(args, 1, "Kicked by an operator.");

        target.kickPlayer(reason);
        sender.sendMessage(MessageUtils.success("Kicked " + target.getName() + "."));
        return true;
    }

    /**
     * Bans an IP address taken either from an online player's connection or literally from the
     * first argument, then disconnects everyone on that address.
     */
    private boolean banIp(CommandSender sender, String label, String[] args) {
        if (args.length < 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <ip|player> [reason]"));
            return true;
        }

        String targetIp = args[0];
        Player onlineTarget = Bukkit.getPlayerExact(args[0]);

        // If the argument names an online player with a known address, that player's host string
        // replaces the argument; otherwise the argument itself is banned as typed.
        if (onlineTarget != null && onlineTarget.getAddress() != null) {
            targetIp = onlineTarget.getAddress().getHostString();
        }

        String reason = joinArgs(args, 1, "IP banned by an operator.");

        // A null expiry date makes the IP ban permanent, and the sender's name is recorded as its
        // source.
        Bukkit.getBanList(BanList.Type.IP).addBan(targetIp, reason, null, sender.getName());
        // targetIp is reassigned above and so cannot be captured by the lambda; this copy is the
        // value the lambda reads.
        String bannedIp = targetIp;

        // Every online player whose host string equals the banned address is kicked, which can
        // include accounts other than the named one.
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.getAddress() != null
                    && player.getAddress().getHostString().equals(bannedIp)) {
                player.kickPlayer(reason);
            }
        });

        sender.sendMessage(MessageUtils.success("Banned IP " + targetIp + "."));
        return true;
    }

    /**
     * Shared by ban and tempban; the temporary flag decides whether a duration is required and
     * where the reason starts.
     */
    private boolean ban(
            CommandSender sender,
            String label,
            String[] args,
            boolean temporary
    ) {
        // A temporary ban needs player and duration, so two arguments; a permanent ban needs only
        // the player.
        int minimumArgs = temporary ? 2 : 1;

        if (args.length < minimumArgs) {
            sender.sendMessage(MessageUtils.error(
                    "Usage: /"
                            + label
                            + (temporary ? " <player> <time> [reason]" : " <player> [reason]")
            ));
            return true;
        }

        Date expiresAt = null;
        int reasonStartIndex = 1;

        if (temporary) {
            DurationUtils.ParsedDuration parsedDuration = DurationUtils.parseDuration(args[1]);

            // "forever" is rejected here, so tempban always records a finite expiry; permanent
            // bans go through the non-temporary path.
            if (parsedDuration == null || parsedDuration.forever()) {
                sender.sendMessage(MessageUtils.error(
                        "Invalid duration. Use values like 30m, 1h, 1d, or 1w."
                ));
                return true;
            }

            // Expiry is the current time plus the parsed length; a durationMillis of 3,600,000
            // sets the ban to end one hour from now.
            expiresAt = new Date(System.currentTimeMillis() + parsedDuration.durationMillis());
            reasonStartIndex = 2;
        }

        String targetName = args[0];
        String reason = joinArgs(
                args,
                reasonStartIndex,
                temporary ? "Temporary ban." : "Banned by an operator."
        );

        // The ban is keyed by the typed name and a null expiry for a permanent ban, so it is
        // recorded whether or not that player is online.
        Bukkit.getBanList(BanList.Type.NAME).addBan(targetName, reason, expiresAt, sender.getName());

        // Only an online player needs kicking; an offline one meets the ban on their next login
        // attempt.
        Player onlineTarget = Bukkit.getPlayerExact(targetName);

        if (onlineTarget != null) {
            onlineTarget.kickPlayer(reason);
        }

        sender.sendMessage(MessageUtils.success(
                (temporary ? "Temporarily banned " : "Banned ")
                        + targetName
                        + "."
        ));
        return true;
    }

    private boolean unban(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player|ip>"));
            return true;
        }

        // The argument is pardoned on both the name and IP lists, so one command clears whichever
        // kind of ban matches the string.
        Bukkit.getBanList(BanList.Type.NAME).pardon(args[0]);
        Bukkit.getBanList(BanList.Type.IP).pardon(args[0]);
        sender.sendMessage(MessageUtils.success("Removed bans matching " + args[0] + "."));
        return true;
    }

    /**
     * Mutes an online player either indefinitely or for a parsed duration, notifying both the
     * target and the sender.
     */
    private boolean mute(CommandSender sender, String label, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [time]"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // Omitting the duration builds a "forever" ParsedDuration directly; a supplied duration
        // that fails to parse comes back as null.
        DurationUtils.ParsedDuration duration = args.length == 1
                ? new DurationUtils.ParsedDuration(true, 0L, "forever")
                : DurationUtils.parseDuration(args[1]);

        if (duration == null) {
            sender.sendMessage(MessageUtils.error(
                    "Invalid duration. Use values like 30m, 1h, 1d, 1w, or forever."
            ));
            return true;
        }

        // The mute is stored by UUID together with the current name, the name being what unmute
        // tab completion lists.
        plugin.getMuteService().mute(target.getUniqueId(), target.getName(), duration);
        target.sendMessage(MessageUtils.error(
                "You have been muted for " + DurationUtils.describeDuration(duration) + "."
        ));
        sender.sendMessage(MessageUtils.success(
                "Muted " + target.getName() + " for " + DurationUtils.describeDuration(duration) + "."
        ));
        return true;
    }

    private boolean unmute(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        // Accepts players who are offline as long as the server already knows them, since a mute
        // can outlive a session.
        OfflinePlayer target = resolveKnownPlayer(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        // A false result from the service is reported as the player not being muted.
        if (!plugin.getMuteService().unmute(target.getUniqueId())) {
            sender.sendMessage(MessageUtils.error("That player is not currently muted."));
            return true;
        }

        Player onlineTarget = target.getPlayer();

        if (onlineTarget != null) {
            onlineTarget.sendMessage(MessageUtils.success("You have been unmuted."));
        }

        sender.sendMessage(MessageUtils.success("Unmuted " + resolveDisplayName(target) + "."));
        return true;
    }

    /**
     * Teleports an online player to a jail warp, defaulting to the warp named "jail" when none is
     * given.
     */
    private boolean jail(CommandSender sender, String label, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [warp]"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // normalizeName is applied before both lookups, so the error message and the fallback use
        // the normalized form.
        String warpName = plugin.getWarpService()
                .normalizeName(args.length == 2 ? args[1] : "jail");
        HomeLocation jailLocation = plugin.getWarpService().getWarp(warpName);

        // Named jails may also be stored as warps with a "jail_" prefix.
        if (jailLocation == null && !warpName.equals("jail")) {
            jailLocation = plugin.getWarpService().getWarp("jail_" + warpName);
        }

        if (jailLocation == null) {
            sender.sendMessage(MessageUtils.error(
                    "Jail '"
                            + warpName
                            + "' does not exist. Set it with /setjail "
                            + warpName
                            + "."
            ));
            return true;
        }

        // A stored warp can fail to become a Location; the message sent on null reports that the
        // warp's world is not loaded.
        Location targetLocation = plugin.getWarpService().resolveLocation(jailLocation);

        if (targetLocation == null) {
            sender.sendMessage(MessageUtils.error("Jail warp world is not loaded."));
            return true;
        }

        // The jail record and the player's notice are placed in the callback handed to the
        // teleport service rather than run here, so they are left to that service to run.
        boolean started = plugin.getTeleportService().startTeleport(
                target,
                targetLocation,
                null,
                () -> {
                    plugin.getJailService().jail(target.getUniqueId());
                    target.sendMessage(MessageUtils.error("You have been jailed."));
                }
        );

        // The sender learns only whether the teleport was started, not whether it finished.
        if (started) {
            sender.sendMessage(MessageUtils.success(
                    "Started teleporting "
                            + target.getName()
                            + " to jail warp '"
                            + warpName
                            + "'."
            ));
        } else {
            sender.sendMessage(MessageUtils.error(
                    "Could not start teleporting "
                            + target.getName()
                            + " to jail."
            ));
        }

        return true;
    }

    private boolean unjail(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        // The release notice goes to an online target whether or not a record was removed; only
        // the sender's wording differs, "Released" versus "Cleared jail status for".
        boolean removed = plugin.getJailService().unjail(target.getUniqueId());
        Player onlineTarget = target.getPlayer();

        if (onlineTarget != null) {
            onlineTarget.sendMessage(MessageUtils.success("You have been released from jail."));
        }

        sender.sendMessage(MessageUtils.success(
                (removed ? "Released " : "Cleared jail status for ")
                        + resolveDisplayName(target)
                        + "."
        ));
        return true;
    }

    /**
     * Player-only command that opens an online target's inventory for the sender.
     */
    private boolean invsee(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // The target's own inventory object is opened rather than a snapshot.
        player.openInventory(target.getInventory());
        player.sendMessage(MessageUtils.info("Opened " + target.getName() + "'s inventory."));
        return true;
    }

    /**
     * Opens an ender chest for the sending player, either their own or that of an online player
     * named in the single argument.
     */
    private boolean enderChest(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // With no argument the sender is both viewer and owner.
        Player target = player;

        if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);

            if (target == null) {
                player.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        }

        // Viewer is passed first and owner second; the service opens the owner's chest for the
        // viewer.
        plugin.getEnderChestService().openEnderChest(player, target);
        player.sendMessage(MessageUtils.info("Opened " + target.getName() + "'s ender chest."));
        return true;
    }

    /**
     * Runs a gamemode alias such as gmc with an optional player argument.
     */
    private boolean shortcutGamemode(
            CommandSender sender,
            String label,
            String[] args,
            String commandName,
            GameMode gameMode
    ) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // Permission is checked before any target lookup, so an unauthorized sender never learns
        // whether the named player is online.
        if (!hasShortcutGamemodePermission(sender, commandName, gameMode)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this gamemode."));
            return true;
        }

        Player target;

        // An explicit name wins; otherwise a player sender targets themselves, and the console,
        // having no self to target, must name someone.
        if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);

            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(MessageUtils.error("Console must specify a player."));
            return true;
        }

        setGamemode(sender, target, gameMode);
        return true;
    }

    /**
     * Parses the requested mode, checks the sender's permission for that mode, then resolves the
     * target like the shortcut path.
     */
    private boolean gamemode(CommandSender sender, String label, String[] args) {
        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(MessageUtils.error(
                    "Usage: /" + label + " <creative|spectator|survival|adventure> [player]"
            ));
            return true;
        }

        GameMode gameMode = parseGameMode(args[0]);

        if (gameMode == null) {
            sender.sendMessage(MessageUtils.error(
                    "Unknown gamemode. Use creative, spectator, survival, or adventure."
            ));
            return true;
        }

        // Permission is checked per mode, so a sender may be allowed, for example, survival but
        // not creative.
        if (!CommandPermissionUtils.hasGamemodePermission(sender, gameMode, PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this gamemode."));
            return true;
        }

        Player target;

        if (args.length == 2) {
            target = Bukkit.getPlayerExact(args[1]);

            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(MessageUtils.error("Console must specify a player."));
            return true;
        }

        setGamemode(sender, target, gameMode);
        return true;
    }

    /**
     * Player-only toggle whose new state comes back from the message service and is echoed to the
     * player.
     */
    private boolean socialSpy(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        boolean enabled = plugin.getMessageService().toggleSocialSpy(player.getUniqueId());
        player.sendMessage(MessageUtils.success("Social spy " + (enabled ? "enabled" : "disabled") + "."));
        return true;
    }

    /**
     * Prints identity and status lines for any known player, plus live details when that player is
     * online.
     */
    private boolean whois(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        OfflinePlayer offlinePlayer = resolveKnownPlayer(args[0]);

        if (offlinePlayer == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        Player onlinePlayer = offlinePlayer.getPlayer();

        sender.sendMessage(Component.text(
                "Whois: " + resolveDisplayName(offlinePlayer),
                NamedTextColor.GOLD
        ));
        sender.sendMessage(detailLine("UUID: ", offlinePlayer.getUniqueId().toString()));
        sender.sendMessage(detailLine("Online: ", String.valueOf(onlinePlayer != null)));
        sender.sendMessage(detailLine("Op: ", String.valueOf(offlinePlayer.isOp())));
        sender.sendMessage(detailLine("Banned: ", String.valueOf(offlinePlayer.isBanned())));
        sender.sendMessage(detailLine("Whitelisted: ", String.valueOf(offlinePlayer.isWhitelisted())));

        // A value of 0 means the server has no record, so the line is left out rather than shown
        // as a meaningless timestamp.
        if (offlinePlayer.getFirstPlayed() > 0L) {
            sender.sendMessage(detailLine(
                    "First Joined: ",
                    DateTimeUtils.formatTimestamp(offlinePlayer.getFirstPlayed())
            ));
        }

        if (offlinePlayer.getLastPlayed() > 0L) {
            sender.sendMessage(detailLine(
                    "Last Seen: ",
                    DateTimeUtils.formatTimestamp(offlinePlayer.getLastPlayed())
            ));
        }

        // World, position, mode, health, food, ping and address exist only for a connected player
        // and are skipped otherwise.
        if (onlinePlayer != null) {
            Location location = onlinePlayer.getLocation();
            sender.sendMessage(detailLine(
                    "World: ",
                    location.getWorld() == null ? "unknown" : location.getWorld().getName()
            ));
            sender.sendMessage(detailLine("Location: ", formatLocation(location)));
            sender.sendMessage(detailLine("Gamemode: ", onlinePlayer.getGameMode().name().toLowerCase(Locale.ROOT)));
            // Health values are rounded for display; 17.5 out of 20.0 is shown as "18/20".
            sender.sendMessage(detailLine(
                    "Health: ",
                    Math.round(onlinePlayer.getHealth()) + "/" + Math.round(onlinePlayer.getMaxHealth())
            ));
            sender.sendMessage(detailLine("Food: ", onlinePlayer.getFoodLevel() + "/20"));
            sender.sendMessage(detailLine("Ping: ", onlinePlayer.getPing() + "ms"));

            InetSocketAddress address = onlinePlayer.getAddress();
            sender.sendMessage(detailLine(
                    "Address: ",
                    address == null ? "unknown" : address.getHostString()
            ));
        }

        return true;
    }

    /**
     * Returns an online player by exact name first, then a cached offline record, or null when the
     * name is unknown to the server.
     */
    private OfflinePlayer resolveKnownPlayer(String name) {
        Player onlinePlayer = Bukkit.getPlayerExact(name);

        if (onlinePlayer != null) {
            return onlinePlayer;
        }

        OfflinePlayer cachedPlayer = Bukkit.getOfflinePlayerIfCached(name);

        // A cached entry counts only if that player has joined before or is online now, so names
        // merely present in the cache are treated as unknown.
        if (cachedPlayer != null && (cachedPlayer.hasPlayedBefore() || cachedPlayer.isOnline())) {
            return cachedPlayer;
        }

        return null;
    }

    /**
     * Offline records can lack a name; a null or blank name falls back to the UUID string so
     * messages always show something.
     */
    private String resolveDisplayName(OfflinePlayer player) {
        String name = player.getName();
        return name == null || name.isBlank() ? player.getUniqueId().toString() : name;
    }

    /**
     * Accepts the numeric ids 0 to 3, short letters and full names in any case; anything else
     * returns null and callers treat that as unknown.
     */
    private GameMode parseGameMode(String input) {
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "0", "s", "survival" -> GameMode.SURVIVAL;
            case "1", "c", "creative" -> GameMode.CREATIVE;
            case "2", "a", "adventure" -> GameMode.ADVENTURE;
            case "3", "sp", "spectator" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * Maps the shortcut command names to their modes; any other name returns null, which onCommand
     * and onTabComplete use to tell shortcuts apart.
     */
    private GameMode shortcutGameMode(String commandName) {
        return switch (commandName) {
            case "gmc" -> GameMode.CREATIVE;
            case "gms" -> GameMode.SURVIVAL;
            case "gma" -> GameMode.ADVENTURE;
            case "gms2" -> GameMode.SPECTATOR;
            default -> null;
        };
    }

    /**
     * An explicit denial of either the command or the mode wins over any grant; otherwise
     * permission for the command or for the mode is enough.
     */
    private boolean hasShortcutGamemodePermission(
            CommandSender sender,
            String commandName,
            GameMode gameMode
    ) {
        if (CommandPermissionUtils.isCommandPermissionDenied(sender, commandName)
                || CommandPermissionUtils.isGamemodePermissionDenied(sender, gameMode)) {
            return false;
        }

        return CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)
                || CommandPermissionUtils.hasGamemodePermission(sender, gameMode, PERMISSION);
    }

    /**
     * Sets the mode and always tells the target; the sender gets a separate confirmation only when
     * it is not the target itself.
     */
    private void setGamemode(CommandSender sender, Player target, GameMode gameMode) {
        String modeName = gameMode.name().toLowerCase(Locale.ROOT);
        target.setGameMode(gameMode);
        target.sendMessage(MessageUtils.success("Gamemode set to " + modeName + "."));

        // The console or a different player receives the confirmation; a player changing their own
        // mode gets just the one message.
        if (!(sender instanceof Player player) || !player.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(MessageUtils.success(
                    "Set " + target.getName() + "'s gamemode to " + modeName + "."
            ));
        }
    }

    /**
     * Senders with full gamemode command permission see every mode; others see only modes whose
     * per-mode node they hold.
     */
    private List<String> gamemodeSuggestions(CommandSender sender, String input) {
        List<String> modes = List.of("creative", "spectator", "survival", "adventure");

        if (CommandPermissionUtils.hasCommandPermission(sender, "gamemode", PERMISSION)) {
            return filterStartsWith(modes, input);
        }

        // Each mode is checked against the gamemode command node plus "." plus the mode name, then
        // prefix-filtered against the lowercased input.
        return modes.stream()
                .filter(
                        mode -> sender.hasPermission(
                                CommandPermissionUtils.commandPermissionNode("gamemode")
                                        + "."
                                        + mode
                        )
                )
                .filter(mode -> mode.startsWith(input.toLowerCase(Locale.ROOT)))
                .toList();
    }

    /**
     * Prefix match is case-insensitive but the suggestion keeps each player's real capitalization;
     * input "st" matches "Steve" and returns "Steve".
     */
    private List<String> onlinePlayerSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();

        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lowerInput)) {
                suggestions.add(player.getName());
            }
        });

        return suggestions;
    }

    /**
     * Runs a command as an online target, so it executes with the target's own permissions rather
     * than the sender's.
     */
    private boolean sudo(CommandSender sender, String label, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <command>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);

        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // At least one word follows the name here, so the empty fallback only applies when every
        // remaining word is blank.
        String commandLine = joinArgs(args, 1, "");

        // One leading slash is removed so the line is dispatched as a bare command; "/home bed"
        // becomes "home bed".
        if (commandLine.startsWith("/")) {
            commandLine = commandLine.substring(1);
        }

        Bukkit.dispatchCommand(target, commandLine);
        sender.sendMessage(MessageUtils.success(
                "Forced " + target.getName() + " to run /" + commandLine + "."
        ));
        return true;
    }

    /**
     * Case-insensitive prefix filter returning the values in their original case; empty input
     * matches every value.
     */
    private List<String> filterStartsWith(List<String> values, String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);

        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .toList();
    }

    /**
     * Rounds each coordinate to the nearest whole number, halves going up; (10.6, 64.0, -3.5)
     * becomes "11, 64, -3".
     */
    private String formatLocation(Location location) {
        return Math.round(location.getX())
                + ", "
                + Math.round(location.getY())
                + ", "
                + Math.round(location.getZ());
    }

    /**
     * Joins args from startIndex with single spaces; for ["Steve", "spam", "again"] and start 1
     * the result is "spam again".
     */
    private String joinArgs(String[] args, int startIndex, String fallback) {
        if (startIndex >= args.length) {
            return fallback;
        }

        StringJoiner joiner = new StringJoiner(" ");

        for (int index = startIndex; index < args.length; index++) {
            joiner.add(args[index]);
        }

        String joined = joiner.toString();
        // A join that is blank, for example from empty arguments, also falls back so a reason is
        // never empty.
        return joined.isBlank() ? fallback : joined;
    }

    /**
     * Builds one whois row with the label in gray and the value in white.
     */
    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
