/*
 * Builds permission node names for commands and game modes and decides whether a command sender
 * may use them. Each check first looks for an explicit false on the plugin's own node, which
 * blocks access even when a legacy permission would allow it. It then accepts the plugin node,
 * then any legacy node the caller passes. Game mode checks add a per-mode node under the general
 * gamemode command node.
 */
package me.miretec.ghostsmp.utils;

import java.util.Locale;

import org.bukkit.GameMode;
import org.bukkit.command.CommandSender;

public final class CommandPermissionUtils {
    public static final String COMMAND_PERMISSION_PREFIX = "ghostsmp.command.";

    private CommandPermissionUtils() {
    }

    /**
     * Lowercases with the root locale, so "Heal" maps to "ghostsmp.command.heal" whatever the
     * server locale.
     */
    public static String commandPermissionNode(String commandName) {
        return COMMAND_PERMISSION_PREFIX + commandName.toLowerCase(Locale.ROOT);
    }

    /**
     * For GameMode.CREATIVE this yields "ghostsmp.command.gamemode.creative".
     */
    public static String gamemodePermissionNode(GameMode gameMode) {
        return commandPermissionNode("gamemode") + "." + gameMode.name().toLowerCase(Locale.ROOT);
    }

    public static boolean hasCommandPermission(CommandSender sender, String commandName, String... legacyPermissions) {
        String permissionNode = commandPermissionNode(commandName);

        if (isPermissionDenied(sender, permissionNode)) {
            return false;
        }

        if (sender.hasPermission(permissionNode)) {
            return true;
        }

        for (String legacyPermission : legacyPermissions) {
            // Null or blank entries are skipped, so callers can pass absent legacy nodes as they
            // are.
            if (legacyPermission != null && !legacyPermission.isBlank() && sender.hasPermission(legacyPermission)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasGamemodePermission(CommandSender sender, GameMode gameMode, String... legacyPermissions) {
        // An explicit false on either the general gamemode node or the node for this mode blocks
        // the mode, so a server can forbid one mode while still granting the command.
        if (isCommandPermissionDenied(sender, "gamemode") || isGamemodePermissionDenied(sender, gameMode)) {
            return false;
        }

        // The general node or a legacy grant allows every mode; otherwise only the node for this
        // exact mode does.
        return hasCommandPermission(sender, "gamemode", legacyPermissions)
                || sender.hasPermission(gamemodePermissionNode(gameMode));
    }

    public static boolean isCommandPermissionDenied(CommandSender sender, String commandName) {
        return isPermissionDenied(sender, commandPermissionNode(commandName));
    }

    public static boolean isGamemodePermissionDenied(CommandSender sender, GameMode gameMode) {
        return isPermissionDenied(sender, gamemodePermissionNode(gameMode));
    }

    // A node counts as denied only when it is explicitly set to false.
    private static boolean isPermissionDenied(CommandSender sender, String permissionNode) {
        return sender.isPermissionSet(permissionNode) && !sender.hasPermission(permissionNode);
    }
}
