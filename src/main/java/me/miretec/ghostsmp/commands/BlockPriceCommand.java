/*
 * Admin command <add|set|take> <block> <price> that edits the per-unit sell price of a block
 * material. After checks on permission, argument count, subcommand, material and price, it reads
 * the current price (0 when none is set) and computes the new one. It stores the new price through
 * the sell price service, then rebuilds the worth lore in every online player's inventory so shown
 * values match. The replies report the value setUnitPrice returns rather than the locally computed
 * one. Tab completion follows the same argument stages: subcommand, block name, then the current
 * price.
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

public final class BlockPriceCommand implements CommandExecutor, TabCompleter {
    /**
     * Kept lower case because the typed action is lower-cased before the lookup.
     */
    private static final List<String> SUBCOMMANDS = List.of("add", "set", "take");
    private static final String PERMISSION = "ghostsmp.blockprice.admin";

    private final GhostSMP plugin;

    public BlockPriceCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        if (args.length != 3) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <add|set|take> <block> <price>"));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (!SUBCOMMANDS.contains(action)) {
            sender.sendMessage(MessageUtils.error("Unknown subcommand. Use add, set, or take."));
            return true;
        }

        // matchMaterial may return null for an unknown name; isPriceableBlock rejects null, so no
        // separate null check is needed.
        Material material = Material.matchMaterial(args[1]);
        if (!isPriceableBlock(material)) {
            sender.sendMessage(MessageUtils.error("Block must be a valid placeable block item."));
            return true;
        }

        Double parsedAmount = parsePrice(args[2]);
        if (parsedAmount == null) {
            sender.sendMessage(MessageUtils.error("Price must be a valid non-negative number, like $10 or 10.50."));
            return true;
        }

        // A block with no price counts as 0. Add then starts from zero, and take always fails its
        // below-zero check because any positive amount exceeds 0.
        double currentPrice = plugin.getSellPriceService().getUnitPrice(material).orElse(0.0D);
        double updatedPrice;
        switch (action) {
            case "add" -> {
                // Add and take require a positive amount, while set accepts zero because
                // parsePrice only rejects negatives and bad input.
                if (parsedAmount <= 0.0D) {
                    sender.sendMessage(MessageUtils.error("Amount to add must be greater than zero."));
                    return true;
                }
                // Sums are normalized, e.g. a price of 10.50 plus 2.25 becomes 12.75.
                updatedPrice = NumberUtils.normalizeAmount(currentPrice + parsedAmount);
            }
            case "set" -> updatedPrice = parsedAmount;
            case "take" -> {
                if (parsedAmount <= 0.0D) {
                    sender.sendMessage(MessageUtils.error("Amount to take must be greater than zero."));
                    return true;
                }
                // Taking 5 from 3 is refused, while taking 3 from 3 leaves a price of exactly 0.
                if (parsedAmount > currentPrice) {
                    sender.sendMessage(MessageUtils.error("That would make the block price go below zero."));
                    return true;
                }
                updatedPrice = NumberUtils.normalizeAmount(currentPrice - parsedAmount);
            }
            // The action was already checked against SUBCOMMANDS, so this branch only makes
            // updatedPrice definitely assigned for the compiler.
            default -> {
                return true;
            }
        }

        // The stored price is read back from the service and used in both replies below.
        updatedPrice = plugin.getSellPriceService().setUnitPrice(material, updatedPrice);
        // The refresh must follow the store so the rebuilt lore reads the new price.
        refreshOnlineWorthLore();

        String blockName = formatMaterialName(material);
        sender.sendMessage(MessageUtils.success(blockName + " sell price changed from "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(currentPrice) + " to "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(updatedPrice) + " each."));
        sender.sendMessage(MessageUtils.info("Item description now shows: Worth: "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(updatedPrice) + " each."));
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
            // Block suggestions are upper-case enum names matched without regard to case against
            // the typed prefix. Every material is scanned on each completion request.
            String input = args[1].toLowerCase(Locale.ROOT);
            return Arrays.stream(Material.values())
                    .filter(this::isPriceableBlock)
                    .map(Enum::name)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .toList();
        }
        if (args.length == 3) {
            Material material = Material.matchMaterial(args[1]);
            if (isPriceableBlock(material)) {
                double currentPrice = plugin.getSellPriceService().getUnitPrice(material).orElse(0.0D);
                // Suggests the current price with the currency symbol, a form parsePrice accepts
                // when it is typed back.
                return List.of(plugin.getCurrencySymbol() + MessageUtils.formatAmount(currentPrice));
            }
        }
        return Collections.emptyList();
    }

    private Double parsePrice(String input) {
        // Commas are stripped, so "$1,250.50" becomes "1250.50". The configured symbol is stripped
        // first and then a literal "$", so "$10" is accepted whatever symbol is configured.
        String normalized = input.trim().replace(",", "");
        String currencySymbol = plugin.getCurrencySymbol();
        if (!currencySymbol.isBlank() && normalized.startsWith(currencySymbol)) {
            normalized = normalized.substring(currencySymbol.length());
        }
        if (normalized.startsWith("$")) {
            normalized = normalized.substring(1);
        }
        // A null result here tells onCommand the price was invalid.
        return NumberUtils.parseNonNegativeAmount(normalized);
    }

    private boolean isPriceableBlock(Material material) {
        // Only materials that are both blocks and items qualify, and AIR is excluded explicitly.
        return material != null && material != Material.AIR && material.isBlock() && material.isItem();
    }

    private void refreshOnlineWorthLore() {
        Bukkit.getOnlinePlayers().forEach(player -> plugin.getItemWorthService().refreshPlayerInventory(player));
    }

    private List<String> filterStartsWith(List<String> options, String input) {
        String lower = input.toLowerCase(Locale.ROOT);
        return options.stream()
                .filter(option -> option.toLowerCase(Locale.ROOT).startsWith(lower))
                .toList();
    }

    /**
     * Package-visible so other commands can reuse it; OAK_LOG becomes "Oak Log" by lower-casing,
     * splitting on underscores and capitalizing each piece.
     */
    static String formatMaterialName(Material material) {
        return Arrays.stream(material.name().toLowerCase(Locale.ROOT).split("_"))
                .map(BlockPriceCommand::capitalize)
                .reduce((left, right) -> left + " " + right)
                .orElse(material.name());
    }

    private static String capitalize(String value) {
        // Guards substring(0, 1) against empty pieces, which a split on consecutive underscores
        // would produce.
        if (value.isEmpty()) {
            return value;
        }
        return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1);
    }
}
