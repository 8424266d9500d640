/*
 * Handles the sell-all command for a player who gives no arguments. It walks the storage array,
 * and for each slot SellPriceService accepts it adds the stack price to a running total, counts
 * items and stacks, and nulls the slot. Nothing changes unless at least one stack sold. In that
 * case the array is written back with setStorageContents, the total is deposited through the
 * economy manager, and the sale is recorded under the source "sellall" before the player is told
 * the counts and amount.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.sell.SellPriceService;
import me.miretec.ghostsmp.sell.SellResult;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Sells every sellable stack in the player's main inventory and hotbar. Armour and the off hand
 * are not storage slots, so they are kept.
 */
public final class SellAllCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public SellAllCommand(GhostSMP plugin) {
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
        PlayerInventory inventory = player.getInventory();
        // Slots are only nulled in this array. The inventory itself changes only when
        // setStorageContents writes the array back below.
        ItemStack[] contents = inventory.getStorageContents();
        double total = 0.0D;
        int soldItems = 0;
        int soldStacks = 0;

        // Each sold stack is cleared as it is counted; unsellable items stay where they are.
        for (int slot = 0; slot < contents.length; slot++) {
            ItemStack itemStack = contents[slot];
            // Empty slots in the array may be null, and isSellable is the only check before
            // getAmount is called, so it has to turn those slots away.
            if (!sellPriceService.isSellable(itemStack)) {
                continue;
            }

            // Each stack counts once toward soldStacks, whatever its size. For example, stacks of
            // 64 and 32 give soldItems 96 and soldStacks 2.
            total += sellPriceService.getStackPrice(itemStack);
            soldItems += itemStack.getAmount();
            soldStacks++;
            contents[slot] = null;
        }

        // Returning here skips the write-back, the deposit and the history record, so a failed
        // sell-all leaves no trace.
        if (soldStacks == 0) {
            player.sendMessage(MessageUtils.error("You have no sellable items."));
            return true;
        }

        // The items are taken before the money is paid, and the same total is then used for both
        // the deposit and the history record.
        inventory.setStorageContents(contents);
        plugin.getEconomyManager().deposit(player.getUniqueId(), total);

        SellResult result = new SellResult(total, soldItems, soldStacks);
        plugin.getSellHistoryService().recordSale(player.getUniqueId(), result, "sellall");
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
