/*
 * Routes the smart spawner commands. With no arguments, a player opens the spawner block they are
 * looking at through SmartSpawnerService. A first argument must be "give" or "list", matched
 * case-insensitively, and needs the admin permission. Give builds a spawner item for an online
 * player, with an optional amount, and hands it over or drops it. List prints every stored spawner
 * with its type, stack size and location. Tab completion follows the same argument positions, for
 * admins only.
 */
package me.miretec.ghostsmp.commands;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerData;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerLocation;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerType;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * /spawner, /spawners and /smartspawner. With no argument a player opens the smart spawner they
 * look at. The give and list subcommands need the admin permission, since the list shows where
 * every spawner stands.
 */
public final class SmartSpawnerCommand implements CommandExecutor, TabCompleter {

    /**
     * This one node guards both subcommands and all tab completion.
     */
    private static final String ADMIN_PERMISSION = "ghostsmp.smartspawner.admin";
    /**
     * Valid first arguments, in lowercase. Both onCommand and tab completion use this list.
     */
    private static final List<String> SUBCOMMANDS = List.of("give", "list");

    private final GhostSMP plugin;

    public SmartSpawnerCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The bare command is handled before any permission check, so every player can open
        // spawners they look at.
        if (args.length == 0) {
            return openTargetSpawner(sender);
        }

        String subcommand = args[0].toLowerCase(Locale.ROOT);
        // An unknown subcommand gets the usage line before the permission check, so non-admins
        // also see which subcommands exist.
        if (!SUBCOMMANDS.contains(subcommand)) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [give <player> <type> [amount]|list]"));
            return true;
        }

        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // Only "give" or "list" can reach this point, so anything that is not give is list.
        return subcommand.equals("give") ? giveSpawner(sender, label, args) : listSpawners(sender, label, args);
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only admins get suggestions, because both subcommands are theirs.
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            return List.of();
        }

        // Only the argument being typed is lowercased; earlier arguments are matched
        // case-insensitively where they are read.
        String input = args[args.length - 1].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            return SUBCOMMANDS.stream()
                    .filter(subcommand -> subcommand.startsWith(input))
                    .toList();
        }

        // Beyond the first argument, suggestions exist only for give. List takes no further
        // arguments.
        if (!args[0].equalsIgnoreCase("give")) {
            return List.of();
        }

        if (args.length == 2) {
            return Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }

        if (args.length == 3) {
            // Type suggestions are enum constant names in lowercase, filtered by the typed prefix.
            return Arrays.stream(SmartSpawnerType.values())
                    .map(type -> type.name().toLowerCase(Locale.ROOT))
                    .filter(type -> type.startsWith(input))
                    .toList();
        }

        return List.of();
    }

    private boolean openTargetSpawner(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        // Only blocks within 8 blocks count, as for /setcrate.
        Block targetBlock = player.getTargetBlockExact(8);
        // Missing both a block in range and a spawner at that block lead to the same message.
        SmartSpawnerData data = targetBlock == null ? null : plugin.getSmartSpawnerService().getSpawner(targetBlock);
        if (data == null) {
            player.sendMessage(MessageUtils.error("Look at a smart spawner to open it."));
            return true;
        }

        plugin.getSmartSpawnerService().openMenu(player, data);
        return true;
    }

    private boolean giveSpawner(CommandSender sender, String label, String[] args) {
        // Give takes the player and type, plus an optional amount, so it needs 3 or 4 arguments
        // counting "give".
        if (args.length < 3 || args.length > 4) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " give <player> <type> [amount]"));
            return true;
        }

        // The name must match an online player exactly, so offline players cannot be given items.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        SmartSpawnerType type = SmartSpawnerType.findById(args[2]);
        if (type == null) {
            sender.sendMessage(MessageUtils.error("Unknown spawner type."));
            return true;
        }

        // Without a fourth argument the amount is 1. A null from parseAmount means the argument
        // was rejected.
        Integer amount = args.length == 4 ? parseAmount(args[3]) : Integer.valueOf(1);
        if (amount == null) {
            sender.sendMessage(MessageUtils.error("Amount must be a positive whole number."));
            return true;
        }

        // The item holds at most 64, so the message reports the amount actually given.
        ItemStack spawnerItem = plugin.getSmartSpawnerService().createSpawnerItem(type, amount);
        // The item goes to the target's inventory, or is dropped if it does not fit.
        InventoryUtils.giveOrDrop(target, spawnerItem);
        sender.sendMessage(MessageUtils.success("Gave " + spawnerItem.getAmount() + " " + type.getSpawnerName()
                + " to " + target.getName() + "."));
        return true;
    }

    private boolean listSpawners(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " list"));
            return true;
        }

        // Lines are printed in whatever order this map iterates.
        Map<SmartSpawnerLocation, SmartSpawnerData> spawners = plugin.getSmartSpawnerService().getSpawners();
        if (spawners.isEmpty()) {
            sender.sendMessage(MessageUtils.info("No smart spawners are placed."));
            return true;
        }

        sender.sendMessage(Component.text("Smart Spawners", NamedTextColor.GOLD));
        spawners.forEach((location, data) -> sender.sendMessage(Component.text("- ", NamedTextColor.DARK_GRAY)
                .append(Component.text(data.getType().getSpawnerName() + " x" + data.getStackSize(), NamedTextColor.LIGHT_PURPLE))
                .append(Component.text(" at " + location.display(), NamedTextColor.GRAY))));
        return true;
    }

    /**
     * Returns null for anything that is not a positive int. "5" gives 5, while "0", "-2", "abc"
     * and numbers beyond the int range all give null.
     */
    private Integer parseAmount(String rawAmount) {
        try {
            int amount = Integer.parseInt(rawAmount);
            return amount > 0 ? amount : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
