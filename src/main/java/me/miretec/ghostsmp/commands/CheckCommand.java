/*
 * Handles two player-only commands that turn money into a check item and back, choosing the path
 * by the registered command name rather than the typed label. Writing parses a positive amount,
 * asks the plugin's check service to write the check, and hands the returned item to the player.
 * Cashing passes the main-hand item to the same service and, when neither failure status comes
 * back, takes one item from that hand. Every path returns true, so the server never adds its own
 * usage message.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.checks.CheckService;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class CheckCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public CheckCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        // The lower-cased command name is used instead of the label, so an alias still reaches the
        // right handler; Locale.ROOT keeps the case mapping the same on any server locale.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if ("writecheck".equals(commandName)) {
            return handleWriteCheck(player, label, args);
        }
        if ("cashcheck".equals(commandName)) {
            return handleCashCheck(player, label, args);
        }
        // Any other command name bound to this executor is accepted without a message.
        return true;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if ("writecheck".equalsIgnoreCase(command.getName()) && args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            // Only these fixed example amounts are offered, filtered by prefix: typing "10" offers
            // 10, 100 and 1000, while "100" offers only 100 and 1000.
            return List.of("10", "100", "1000").stream()
                    .filter(amount -> amount.startsWith(input))
                    .toList();
        }
        return Collections.emptyList();
    }

    private boolean handleWriteCheck(Player player, String label, String[] args) {
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <amount>"));
            return true;
        }

        // A null result is treated as an amount that is not a valid positive number.
        Double amount = NumberUtils.parsePositiveAmount(args[0]);
        if (amount == null) {
            player.sendMessage(MessageUtils.error("Amount must be a valid positive number."));
            return true;
        }

        // Only INSUFFICIENT_FUNDS is checked here; any other status goes on to hand out the
        // result's item.
        CheckService.WriteResult result = plugin.getCheckService().writeCheck(player, amount);
        if (result.status() == CheckService.WriteStatus.INSUFFICIENT_FUNDS) {
            player.sendMessage(MessageUtils.error("You do not have enough money to write that check."));
            return true;
        }

        InventoryUtils.giveOrDrop(player, result.itemStack());
        // The message shows result.amount(), the amount the service reports, not the parsed input.
        player.sendMessage(MessageUtils.success("Wrote a check for "
                + plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(result.amount())
                + "."));
        return true;
    }

    private boolean handleCashCheck(Player player, String label, String[] args) {
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // The held item may be air; the service decides whether it counts as a check.
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        CheckService.CashResult result = plugin.getCheckService().cashCheck(player, heldItem);
        if (result.status() == CheckService.CashStatus.INVALID_ITEM) {
            player.sendMessage(MessageUtils.error("Hold a valid check in your main hand."));
            return true;
        }
        if (result.status() == CheckService.CashStatus.ALREADY_CASHED_OR_INVALID) {
            player.sendMessage(MessageUtils.error("That check is no longer valid or has already been cashed."));
            return true;
        }

        // One item is taken only after the service has accepted the check, so a stack of checks is
        // used up one per command.
        removeOneFromMainHand(player, heldItem);
        player.sendMessage(MessageUtils.success("Cashed a check for "
                + plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(result.amount())
                + "."));
        return true;
    }

    /**
     * Takes a single item from the held stack. A stack of 3 becomes 2, and a stack of 1 or less is
     * replaced with air in the main hand.
     */
    private void removeOneFromMainHand(Player player, ItemStack heldItem) {
        if (heldItem == null || heldItem.getType().isAir()) {
            return;
        }

        if (heldItem.getAmount() <= 1) {
            player.getInventory().setItemInMainHand(new ItemStack(Material.AIR));
            return;
        }

        // The amount is changed on the held stack object itself rather than on a new stack.
        heldItem.setAmount(heldItem.getAmount() - 1);
    }
}
