/*
 * Handles the sell-hand command. After the player and argument checks, it asks SellPriceService
 * whether the main-hand stack sells and prices the whole stack. It then replaces the hand with
 * air, deposits the price, and records the sale under the source "sellhand" before reporting it in
 * the same wording as sell-all.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.sell.SellPriceService;
import me.miretec.ghostsmp.sell.SellResult;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Sells the whole stack in the player's main hand.
 */
public final class SellHandCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public SellHandCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        SellPriceService sellPriceService = plugin.getSellPriceService();
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        // An empty hand is not sellable either, so it gets the same message.
        if (!sellPriceService.isSellable(heldItem)) {
            player.sendMessage(MessageUtils.error("That item cannot be sold."));
            return true;
        }

        // Price and count are read from heldItem before the slot is emptied, so both describe the
        // stack as it was sold.
        double total = sellPriceService.getStackPrice(heldItem);
        int amount = heldItem.getAmount();
        // The hand is cleared before the deposit, so the items are gone by the time the money is
        // added.
        player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
        plugin.getEconomyManager().deposit(player.getUniqueId(), total);

        // The stack count is fixed at 1. A hand of 16 items reports "Sold 16 item(s) across 1
        // stack(s)".
        SellResult result = new SellResult(total, amount, 1);
        plugin.getSellHistoryService().recordSale(player.getUniqueId(), result, "sellhand");
        player.sendMessage(MessageUtils.success(
                "Sold " + result.itemCount()
                        + " item(s) across " + result.stackCount()
                        + " stack(s) for " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalEarned()) + "."
        ));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
