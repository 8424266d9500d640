/*
 * Handles /bounty in two modes chosen by argument count. No argument or a single positive number
 * lists bounties, and <player> <amount> places or adds to a bounty. Player senders get the list
 * through the bounty menu service, while other senders get text pages of ten built from the sorted
 * bounty list. Placing needs a player sender, an online target other than the sender and a
 * positive amount. The bounty service handles the money, and the outcome is broadcast to the whole
 * server with the amount added and the new total.
 */
package me.miretec.ghostsmp.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.IntStream;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.bounty.BountyAddResult;
import me.miretec.ghostsmp.bounty.BountyEntry;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class BountyCommand implements CommandExecutor, TabCompleter {
    private static final int PAGE_SIZE = 10;
    private final GhostSMP plugin;

    public BountyCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            openBounties(sender, 1);
            return true;
        }

        if (args.length == 1) {
            // A single argument is only ever a page number, so "/bounty Steve" with no amount
            // prints the usage line.
            Integer page = parsePage(args[0]);
            if (page == null) {
                sender.sendMessage(MessageUtils.error("Usage: /" + label + " [page] or /" + label + " <player> <amount>"));
                return true;
            }

            openBounties(sender, page);
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [page] or /" + label + " <player> <amount>"));
            return true;
        }

        // Comes after the argument-count checks, so a console with the wrong count gets the usage
        // line, not this message.
        if (!(sender instanceof Player placer)) {
            sender.sendMessage(MessageUtils.error("Only players can place bounties."));
            return true;
        }

        // Exact-name lookup among online players only, so an offline or partly typed name is
        // refused.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player must be online to receive a bounty."));
            return true;
        }

        if (target.getUniqueId().equals(placer.getUniqueId())) {
            sender.sendMessage(MessageUtils.error("You cannot place a bounty on yourself."));
            return true;
        }

        Double added = NumberUtils.parsePositiveAmount(args[1]);
        if (added == null) {
            sender.sendMessage(MessageUtils.error("Amount must be a valid positive number."));
            return true;
        }

        // Only INSUFFICIENT_FUNDS is treated as failure; any other status continues as a placed
        // bounty and reads result.bounty().
        BountyAddResult result = plugin.getBountyService().addBounty(placer, target, added);
        if (result.status() == BountyAddResult.Status.INSUFFICIENT_FUNDS) {
            sender.sendMessage(MessageUtils.error("You do not have enough money to place that bounty."));
            return true;
        }

        BountyEntry bounty = result.bounty();
        Bukkit.broadcast(Component.text()
                .append(Component.text(placer.getName(), NamedTextColor.YELLOW))
                .append(Component.text(" added ", NamedTextColor.GRAY))
                .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.addedAmount()), NamedTextColor.GREEN))
                .append(Component.text(" to the bounty on ", NamedTextColor.GRAY))
                .append(Component.text(target.getName(), NamedTextColor.RED))
                .append(Component.text(". Total: ", NamedTextColor.GRAY))
                .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(bounty.getAmount()), NamedTextColor.GREEN))
                .build());
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The first argument can be either a player or a page, so online names and existing page
        // numbers are offered together. Later arguments get no suggestions.
        if (args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>();
            Bukkit.getOnlinePlayers().forEach(player -> {
                if (player.getName().toLowerCase(Locale.ROOT).startsWith(input)) {
                    values.add(player.getName());
                }
            });
            // Same ceiling division as the text list, with a minimum of 1 so "1" is always
            // offered.
            int totalPages = Math.max(1, (plugin.getBountyService().getSortedBounties().size() + PAGE_SIZE - 1) / PAGE_SIZE);
            IntStream.rangeClosed(1, totalPages)
                    .mapToObj(Integer::toString)
                    .filter(page -> page.startsWith(input))
                    .forEach(values::add);
            return values;
        }
        return Collections.emptyList();
    }

    private void openBounties(CommandSender sender, int page) {
        if (sender instanceof Player player) {
            // The menu service takes a zero-based page, so page 1 becomes 0; whether that page
            // exists is not checked here.
            plugin.getBountyMenuService().openBounties(player, page - 1);
            return;
        }
        showBounties(sender, page);
    }

    private void showBounties(CommandSender sender, int page) {
        // Callers in this class pass 1 or a page parsePage accepted, so this guard only matters if
        // the method is reached another way.
        if (page <= 0) {
            sender.sendMessage(MessageUtils.error("Page must be greater than zero."));
            return;
        }

        List<BountyEntry> bounties = plugin.getBountyService().getSortedBounties();
        if (bounties.isEmpty()) {
            sender.sendMessage(MessageUtils.info("There are no active bounties."));
            return;
        }

        // 21 bounties give (21 + 9) / 10 = 3 pages, and page 3 shows only entry #21.
        int totalPages = (bounties.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > totalPages) {
            sender.sendMessage(MessageUtils.error("Page " + page + " does not exist. There are only " + totalPages + " page(s)."));
            return;
        }

        int startIndex = (page - 1) * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, bounties.size());

        sender.sendMessage(Component.text()
                .append(Component.text("Bounties ", NamedTextColor.GOLD))
                .append(Component.text("(Page " + page + "/" + totalPages + ")", NamedTextColor.GRAY))
                .build());

        for (int index = startIndex; index < endIndex; index++) {
            BountyEntry bounty = bounties.get(index);
            sender.sendMessage(Component.text()
                    .append(Component.text("#" + (index + 1), NamedTextColor.GOLD))
                    .append(Component.text(" " + bounty.getTargetName(), NamedTextColor.RED))
                    .append(Component.text(" - ", NamedTextColor.GRAY))
                    .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(bounty.getAmount()), NamedTextColor.GREEN))
                    .build());
        }

        if (page < totalPages) {
            // The hint always names /bounty, not the label the sender typed.
            sender.sendMessage(Component.text("Type /bounty " + (page + 1) + " to view the next page.", NamedTextColor.YELLOW));
        }
    }

    private Integer parsePage(String value) {
        try {
            int page = Integer.parseInt(value);
            // Zero, negative and non-numeric values all become null, and the caller prints usage
            // for any null.
            return page > 0 ? page : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }
}
