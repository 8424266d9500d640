/*
 * Handles /worth in two modes. With an item name it prints that material's unit price, which also
 * works from the console. With no argument it prices the player's main-hand stack, both per item
 * and for the whole stack. Prices come from SellPriceService, where an empty Optional means the
 * item cannot be sold. Names are formatted by BlockPriceCommand.formatMaterialName so they read
 * the same as in the price list.
 */
package me.miretec.ghostsmp.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Shows the sell price of the held stack, or of a named item.
 */
public final class WorthCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public WorthCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Zero or one argument is accepted; a name with spaces is treated as too many.
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [item]"));
            return true;
        }

        if (args.length == 1) {
            // Unknown names give null, and air and block-only materials are refused because they
            // are never held as items.
            Material material = Material.matchMaterial(args[0]);
            if (material == null || material.isAir() || !material.isItem()) {
                sender.sendMessage(MessageUtils.error("Unknown item."));
                return true;
            }

            // No stack exists in this mode, so the material overload is asked and only the
            // per-item price is shown.
            Optional<Double> unitPrice = plugin.getSellPriceService().getUnitPrice(material);
            if (unitPrice.isEmpty()) {
                sender.sendMessage(MessageUtils.error(BlockPriceCommand.formatMaterialName(material) + " cannot be sold."));
                return true;
            }

            sender.sendMessage(MessageUtils.info(BlockPriceCommand.formatMaterialName(material) + " is worth "
                    + plugin.getCurrencySymbol() + MessageUtils.formatAmount(unitPrice.get()) + " each."));
            return true;
        }

        // The console reaches this point only without an argument, and it has no hand to read.
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        // An empty hand gives an air stack rather than null, so the isAir check covers it.
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        if (heldItem.getType().isAir()) {
            player.sendMessage(MessageUtils.error("Hold an item or specify an item name."));
            return true;
        }

        // The stack overload is used here, so the price is taken from the held ItemStack itself.
        Optional<Double> unitPrice = plugin.getSellPriceService().getUnitPrice(heldItem);
        if (unitPrice.isEmpty()) {
            player.sendMessage(MessageUtils.error(BlockPriceCommand.formatMaterialName(heldItem.getType()) + " cannot be sold."));
            return true;
        }

        // The stack price is shown beside the unit price with the held amount, so a 32-item stack
        // reads as worth X each and Y for 32.
        player.sendMessage(MessageUtils.info(BlockPriceCommand.formatMaterialName(heldItem.getType()) + " is worth "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(unitPrice.get()) + " each, "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(plugin.getSellPriceService().getStackPrice(heldItem))
                + " for " + heldItem.getAmount() + "."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        // All non-air item materials are scanned and lower-cased on each completion, so 'dia'
        // suggests names such as diamond and diamond_sword.
        return Arrays.stream(Material.values())
                .filter(material -> !material.isAir() && material.isItem())
                .map(material -> material.name().toLowerCase(Locale.ROOT))
                .filter(name -> name.startsWith(input))
                .toList();
    }
}
