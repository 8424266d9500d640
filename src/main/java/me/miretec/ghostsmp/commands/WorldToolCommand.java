/*
 * Five admin commands run through this one executor: time, weather, lightning, spawnmob and gc.
 * Each is picked by the lower-cased registered command name, not by the alias typed. onCommand
 * checks the permission for that command, then a switch calls the matching private method.
 * onTabComplete repeats the check and offers first-argument suggestions for four of them; gc gets
 * none. Every handler returns true, so each prints its own usage errors.
 */
package me.miretec.ghostsmp.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

/**
 * One executor for the world tools, chosen by the registered command name. Every tool needs the
 * world admin permission and acts on the sender's world, or on the first world for the console.
 */
public final class WorldToolCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.world.admin";
    /**
     * These are tick values in the game's 24000-tick day: 1000 is early morning and 13000 is
     * nightfall.
     */
    private static final long DAY_TICKS = 1000L;
    private static final long NIGHT_TICKS = 13000L;
    /**
     * Caps /spawnmob, so one command cannot flood the world with mobs.
     */
    private static final int MAX_SPAWN_AMOUNT = 50;
    /**
     * Sight is traced this many blocks for /lightning and /spawnmob; a player looking farther away
     * gets the no-target error.
     */
    private static final int TARGET_RANGE = 100;

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Aliases resolve to the same Command, so the switch never sees them; label is used only
        // in the usage text.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (!CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        return switch (commandName) {
            case "time" -> time(sender, label, args);
            case "weather" -> weather(sender, label, args);
            case "lightning" -> lightning(sender, label, args);
            case "spawnmob" -> spawnMob(sender, label, args);
            case "gc" -> gc(sender, label, args);
            // A registered name without a case here does nothing, yet it still returns true, so
            // Bukkit prints no usage.
            default -> true;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        // Without the permission there are no suggestions at all, so the tool options are not
        // shown.
        if (!CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION) || args.length != 1) {
            return Collections.emptyList();
        }

        return switch (commandName) {
            case "time" -> filterStartsWith(List.of("day", "night"), args[0]);
            case "weather" -> filterStartsWith(List.of("clear", "rain", "thunder"), args[0]);
            // Lightning suggests every online player, the sender included, unlike the teleport
            // commands.
            case "lightning" -> filterStartsWith(Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(), args[0]);
            // Only living, spawnable types are offered, the same test that spawnMob applies, so
            // every suggestion is accepted.
            case "spawnmob" -> filterStartsWith(Arrays.stream(EntityType.values())
                    .filter(this::isSpawnableMob)
                    .map(entityType -> entityType.name().toLowerCase(Locale.ROOT))
                    .toList(), args[0]);
            default -> Collections.emptyList();
        };
    }

    private boolean time(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <day|night|ticks>"));
            return true;
        }

        World world = resolveWorld(sender);
        if (world == null) {
            sender.sendMessage(MessageUtils.error("No world is loaded."));
            return true;
        }

        long ticks;
        // Keywords are matched in any case; anything else must parse as a number of ticks.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "day" -> ticks = DAY_TICKS;
            case "night" -> ticks = NIGHT_TICKS;
            default -> {
                try {
                    // Any long is passed on as is, so '/time 6000' sets 6000 and negative values
                    // are not rejected here.
                    ticks = Long.parseLong(args[0]);
                } catch (NumberFormatException exception) {
                    sender.sendMessage(MessageUtils.error("Time must be day, night, or a number of ticks."));
                    return true;
                }
            }
        }

        // Only the resolved world changes; other worlds keep their own time.
        world.setTime(ticks);
        sender.sendMessage(MessageUtils.success("Set the time in " + world.getName() + " to " + ticks + "."));
        return true;
    }

    private boolean weather(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <clear|rain|thunder>"));
            return true;
        }

        World world = resolveWorld(sender);
        if (world == null) {
            sender.sendMessage(MessageUtils.error("No world is loaded."));
            return true;
        }

        String weather = args[0].toLowerCase(Locale.ROOT);
        // Both flags are set in each case, so switching from thunder to rain or clear also stops
        // the thunder.
        switch (weather) {
            case "clear" -> {
                world.setStorm(false);
                world.setThundering(false);
            }
            case "rain" -> {
                world.setStorm(true);
                world.setThundering(false);
            }
            // Thunder needs the storm as well, since the game only thunders while it rains.
            case "thunder" -> {
                world.setStorm(true);
                world.setThundering(true);
            }
            default -> {
                sender.sendMessage(MessageUtils.error("Weather must be clear, rain, or thunder."));
                return true;
            }
        }

        sender.sendMessage(MessageUtils.success("Set the weather in " + world.getName() + " to " + weather + "."));
        return true;
    }

    /**
     * With a name the bolt hits that player; without one it hits the block the sender looks at,
     * which only a player can do.
     */
    private boolean lightning(CommandSender sender, String label, String[] args) {
        // Zero or one argument is allowed; two or more is a usage error.
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        if (args.length == 1) {
            Player target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }

            // The bolt lands in the target's own world, which may differ from the sender's.
            target.getWorld().strikeLightning(target.getLocation());
            sender.sendMessage(MessageUtils.success("Struck " + target.getName() + " with lightning."));
            return true;
        }

        // Only the no-name form needs a line of sight, so the console is rejected here and not at
        // the start.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        Block targetBlock = player.getTargetBlockExact(TARGET_RANGE);
        if (targetBlock == null) {
            player.sendMessage(MessageUtils.error("No target block found."));
            return true;
        }

        // The block's location is its lower corner, so the bolt hits that corner, not the block's
        // centre.
        player.getWorld().strikeLightning(targetBlock.getLocation());
        player.sendMessage(MessageUtils.success("Lightning strikes."));
        return true;
    }

    private boolean spawnMob(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        // The type is required and the amount is optional; three or more arguments are rejected.
        if (args.length < 1 || args.length > 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <type> [amount]"));
            return true;
        }

        EntityType entityType;
        try {
            // valueOf needs the exact constant name, so upper-casing lets 'zombie' match ZOMBIE;
            // an unknown name throws and becomes null.
            entityType = EntityType.valueOf(args[0].toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            entityType = null;
        }
        // A real type that is not a living, spawnable mob, such as ARROW or PLAYER, gets the same
        // unknown-type error.
        if (entityType == null || !isSpawnableMob(entityType)) {
            player.sendMessage(MessageUtils.error("Unknown mob type."));
            return true;
        }

        int amount = 1;
        if (args.length == 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                // A non-number becomes 0, so it falls into the same range error as an explicit 0.
                amount = 0;
            }
            // For example '20' passes, while '0', '-3' and '51' are rejected; with no amount
            // given, one mob spawns.
            if (amount < 1 || amount > MAX_SPAWN_AMOUNT) {
                player.sendMessage(MessageUtils.error("Amount must be between 1 and " + MAX_SPAWN_AMOUNT + "."));
                return true;
            }
        }

        Block targetBlock = player.getTargetBlockExact(TARGET_RANGE);
        if (targetBlock == null) {
            player.sendMessage(MessageUtils.error("No target block found."));
            return true;
        }

        // Mobs stand on top of the block looked at, centred on it.
        Location location = targetBlock.getRelative(BlockFace.UP).getLocation().add(0.5D, 0.0D, 0.5D);
        // Every mob spawns at the same point, one spawnEntity call each.
        for (int count = 0; count < amount; count++) {
            player.getWorld().spawnEntity(location, entityType);
        }
        player.sendMessage(MessageUtils.success("Spawned " + amount + " " + entityType.name().toLowerCase(Locale.ROOT) + "."));
        return true;
    }

    private boolean gc(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        Runtime runtime = Runtime.getRuntime();
        // totalMemory minus freeMemory is the heap in use. Dividing twice by 1024 gives whole
        // megabytes, rounded down, so 536870912 bytes shows as 512MB.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L;
        long maxMemory = runtime.maxMemory() / 1024L / 1024L;
        // The three averages are printed in array order, indices 0 to 2.
        double[] tps = Bukkit.getTPS();

        sender.sendMessage(Component.text("Server Resources", NamedTextColor.GOLD));
        sender.sendMessage(detailLine("TPS: ", formatTps(tps[0]) + ", " + formatTps(tps[1]) + ", " + formatTps(tps[2])));
        sender.sendMessage(detailLine("Memory: ", usedMemory + "MB / " + maxMemory + "MB"));
        // One line is printed per loaded world, giving its loaded chunk count and entity count.
        for (World world : Bukkit.getWorlds()) {
            sender.sendMessage(detailLine(world.getName() + ": ",
                    world.getLoadedChunks().length + " chunks, " + world.getEntities().size() + " entities"));
        }
        return true;
    }

    /**
     * Living and spawnable leaves out players, which cannot be spawned, and things like arrows,
     * which are not mobs.
     */
    private boolean isSpawnableMob(EntityType entityType) {
        return entityType.isSpawnable() && entityType.isAlive();
    }

    private World resolveWorld(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        // The console gets the first world in Bukkit's list; null comes back only when that list
        // is empty.
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    private List<String> filterStartsWith(List<String> values, String input) {
        // Both sides are lower-cased, so typing 'N' matches 'night' and 'ST' matches 'Steve'.
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .toList();
    }

    private String formatTps(double tps) {
        // Capped at 20 for display, as in /serverstatus.
        return String.format(Locale.ROOT, "%.2f", Math.min(20.0D, tps));
    }

    private Component detailLine(String label, String value) {
        // A gray label is followed by a white value, the layout of every detail line in /gc.
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
