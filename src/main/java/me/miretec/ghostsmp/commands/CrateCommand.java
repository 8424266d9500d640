/*
 * Handles three admin commands for crate registrations, routed by the registered command name.
 * setcrate binds the block a player is looking at to a crate type, delcrate removes the binding at
 * the looked-at block, and crates lists all registrations. Permission is checked once for all
 * three before dispatch, and tab completion returns nothing to senders without it. Setting and
 * deleting need a player so there is a looked-at block, while listing works from any sender.
 * Storage is left to the plugin's crate service.
 */
package me.miretec.ghostsmp.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.crates.CrateLocation;
import me.miretec.ghostsmp.crates.CrateType;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class CrateCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.crate.admin";
    private final GhostSMP plugin;

    public CrateCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // Switching on the lower-cased registered name lets aliases work; an unknown name returns
        // true with no message.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "setcrate" -> setCrate(sender, label, args);
            case "delcrate" -> deleteCrate(sender, label, args);
            case "crates" -> listCrates(sender, label, args);
            default -> true;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            return List.of();
        }

        String commandName = command.getName().toLowerCase(Locale.ROOT);
        // Only the first argument of setcrate is completed, from the ids of every CrateType; the
        // typed text is lower-cased before the prefix match.
        if (commandName.equals("setcrate") && args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            return Arrays.stream(CrateType.values())
                    .map(CrateType::getId)
                    .filter(type -> type.startsWith(input))
                    .toList();
        }

        return List.of();
    }

    private boolean setCrate(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <common|prime|crimson>"));
            return true;
        }

        // A null result means the argument matched no crate type.
        CrateType type = CrateType.findById(args[0]);
        if (type == null) {
            player.sendMessage(MessageUtils.error("Unknown crate type. Use common, prime, or crimson."));
            return true;
        }

        // Ray-traces up to 8 blocks from the player; null when no block is hit in that range.
        Block targetBlock = player.getTargetBlockExact(8);
        if (targetBlock == null) {
            player.sendMessage(MessageUtils.error("Look at the block where the crate should be."));
            return true;
        }

        // The confirmation builds its location text from the same block that was registered.
        plugin.getCrateService().setCrate(targetBlock, type);
        player.sendMessage(MessageUtils.success("Set a " + type.getDisplayName()
                + " crate at "
                + CrateLocation.fromBlock(targetBlock).display()
                + "."));
        return true;
    }

    private boolean deleteCrate(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        Block targetBlock = player.getTargetBlockExact(8);
        // Short-circuiting means deleteCrate is only called with a non-null block; a false result,
        // meaning no registration there, gets the same message as looking at nothing.
        if (targetBlock == null || !plugin.getCrateService().deleteCrate(targetBlock)) {
            player.sendMessage(MessageUtils.error("Look at a registered crate to delete it."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Deleted that crate registration."));
        return true;
    }

    private boolean listCrates(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Entries are listed in the order the returned map iterates them.
        Map<CrateLocation, CrateType> crates = plugin.getCrateService().getCrates();
        if (crates.isEmpty()) {
            sender.sendMessage(MessageUtils.info("No crates are registered."));
            return true;
        }

        sender.sendMessage(Component.text("Registered Crates", NamedTextColor.GOLD));
        crates.forEach((location, type) -> sender.sendMessage(Component.text("- ", NamedTextColor.DARK_GRAY)
                .append(Component.text(type.getDisplayName(), NamedTextColor.LIGHT_PURPLE))
                .append(Component.text(" at " + location.display(), NamedTextColor.GRAY))));
        return true;
    }

    /**
     * Returns null after telling a non-player sender; callers must stop when they get null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }

        sender.sendMessage(MessageUtils.error("Only players can use this command."));
        return null;
    }
}
