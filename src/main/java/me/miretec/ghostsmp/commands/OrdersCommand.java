package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Serves /order and /orders. With no arguments it opens the order menu; "create" starts the chat
 * dialog for an order of the held item, which OrderPromptListener then answers.
 */
public final class OrdersCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public OrdersCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length == 0) {
            plugin.getOrderMenuService().openMainMenu(player);
            return true;
        }
        if (args.length != 1 || !args[0].equalsIgnoreCase("create")) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [create]"));
            return true;
        }

        // The held item is only a template for the order, so it stays in the player's hand.
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        if (heldItem.getType().isAir()) {
            player.sendMessage(MessageUtils.error("Hold the item you want to order."));
            return true;
        }
        if (!plugin.getOrderService().beginPendingOrder(player, heldItem)) {
            player.sendMessage(MessageUtils.error("Finish your current order prompt first."));
            return true;
        }

        player.sendMessage(MessageUtils.info("Type the amount you want to order."));
        player.sendMessage(MessageUtils.info("Type 'cancel' to stop creating the order."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1 || !"create".startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return Collections.emptyList();
        }
        return List.of("create");
    }
}
