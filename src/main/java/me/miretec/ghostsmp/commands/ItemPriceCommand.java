/*
 * Lets an admin add to, set or subtract from the sell price of a non-block item, with tab
 * completion for the command. onCommand checks permission, argument count, subcommand, item and
 * price in that order, and stops with an error message at the first check that fails. It then
 * works out the new price from the current one and stores it through the plugin's sell price
 * service. After that it rebuilds worth lore in every online player's inventory and reports the
 * old and new prices. isPriceableItem is used by both execution and completion, so both accept the
 * same items.
 */
package me.miretec.ghostsmp.commands;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class ItemPriceCommand implements CommandExecutor, TabCompleter {

    /**
     * Names are matched after args[0] is lowercased, and the same list feeds first-argument
     * completion.
     */
    private static final List<String> SUBCOMMANDS = List.of("add", "set", "take");
    /**
     * Passed to CommandPermissionUtils together with the command name, for both execution and tab
     * completion.
     */
    private static final String PERMISSION = "ghostsmp.itemprice.admin";

    private final GhostSMP plugin;

    public ItemPriceCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 3) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|take> <item> <price>"));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(action)) {
            sender.sendMessage(MessageUtils.error("Unknown subcommand. Use add, set, or take."));
            return true;
        }

        Material material = Material.matchMaterial(args[1]);
        if (!isPriceableItem(material)) {
            sender.sendMessage(MessageUtils.error("Item must be a valid non-block item. Use /blockprice for blocks."));
            return true;
        }

        Double amount = parsePrice(args[2]);
        if (amount == null) {
            sender.sendMessage(MessageUtils.error("Price must be a valid non-negative number, like $10 or 10.50."));
            return true;
        }

        // An item with no stored price counts as 0, so add on an unpriced item starts from zero,
        // and take on it fails for any positive amount.
        double oldPrice = plugin.getSellPriceService().getUnitPrice(material).orElse(0.0D);
        double newPrice;
        switch (action) {
            case "add" -> {
                if (amount <= 0) {
                    sender.sendMessage(MessageUtils.error("Amount to add must be greater than zero."));
                    return true;
                }
                // Example: an old price of 10 plus 2.5 gives 12.5, which goes through
                // normalizeAmount before it is stored.
                newPrice = NumberUtils.normalizeAmount(oldPrice + amount);
            }
            case "set" -> newPrice = amount;
            case "take" -> {
                if (amount <= 0) {
                    sender.sendMessage(MessageUtils.error("Amount to take must be greater than zero."));
                    return true;
                }
                // Taking exactly the current price is allowed and leaves 0; only a larger amount
                // is refused.
                if (amount > oldPrice) {
                    sender.sendMessage(MessageUtils.error("That would make the item price go below zero."));
                    return true;
                }
                newPrice = NumberUtils.normalizeAmount(oldPrice - amount);
            }
            // The earlier SUBCOMMANDS check means this branch is never reached, but without it
            // newPrice would not be definitely assigned after the switch.
            default -> {
                return true;
            }
        }

        // The service's return value replaces newPrice, so the messages below report what
        // setUnitPrice returned rather than the value computed above.
        newPrice = plugin.getSellPriceService().setUnitPrice(material, newPrice);

        // Runs after the store, so each online inventory's worth lore is rebuilt from the new
        // price.
        refreshOnlineWorthLore();

        String itemName = formatMaterialName(material);
        sender.sendMessage(MessageUtils.success(itemName + " sell price changed from " + plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(oldPrice) + " to " + plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(newPrice) + " each."));
        sender.sendMessage(MessageUtils.info("Item description now shows: Worth: " + plugin.getCurrencySymbol()
                + MessageUtils.formatAmount(newPrice) + " each."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            return filterStartsWith(SUBCOMMANDS, args[0]);
        }

        if (args.length == 2) {
            String input = args[1].toLowerCase(Locale.ROOT);
            // Suggests every priceable material whose enum name starts with the typed text,
            // ignoring case, with no limit on how many.
            return Arrays.stream(Material.values())
                    .filter(this::isPriceableItem)
                    .map(Enum::name)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }

        if (args.length == 3) {
            Material material = Material.matchMaterial(args[1]);
            if (isPriceableItem(material)) {
                // Suggests the current price with the currency symbol in front, a form parsePrice
                // accepts because it strips that symbol.
                double currentPrice = plugin.getSellPriceService().getUnitPrice(material).orElse(0.0D);
                return List.of(plugin.getCurrencySymbol() + MessageUtils.formatAmount(currentPrice));
            }
        }

        return Collections.emptyList();
    }

    /**
     * Removes commas, then a leading configured currency symbol, then a leading dollar sign, and
     * parses what is left. For example, "$1,250.50" becomes "1250.50". Returns null when
     * NumberUtils rejects the text.
     */
    private Double parsePrice(String input) {
        String value = input.trim().replace(",", "");
        String currencySymbol = plugin.getCurrencySymbol();
        // A blank symbol is skipped, so no text is stripped for it.
        if (!currencySymbol.isBlank() && value.startsWith(currencySymbol)) {
            value = value.substring(currencySymbol.length());
        }
        if (value.startsWith("$")) {
            value = value.substring(1);
        }
        return NumberUtils.parseNonNegativeAmount(value);
    }

    /**
     * Accepts only non-null, non-air materials that exist as items and are not blocks; the error
     * in onCommand points block prices to a separate command.
     */
    private boolean isPriceableItem(Material material) {
        return material != null
                && material != Material.AIR
                && material.isItem()
                && !material.isBlock();
    }

    private void refreshOnlineWorthLore() {
        Bukkit.getOnlinePlayers().forEach(player -> plugin.getItemWorthService().refreshPlayerInventory(player));
    }

    private List<String> filterStartsWith(List<String> values, String input) {
        String lowercaseInput = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowercaseInput))
                .toList();
    }

    /**
     * Turns an enum name into words. DIAMOND_SWORD is lowercased, split on underscores into
     * diamond and sword, each part is capitalized, and the parts are joined with a space as
     * "Diamond Sword".
     */
    private String formatMaterialName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(this::capitalize)
                .reduce((left, right) -> left + " " + right)
                .orElse(material.name());
    }

    private String capitalize(String value) {
        if (value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
}
