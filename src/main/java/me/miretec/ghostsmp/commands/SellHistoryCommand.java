/*
 * Pages through the player's sale history from SellHistoryService. The page argument defaults to 1
 * and must be a positive whole number no greater than the page count, which is derived from the
 * entry count. The chosen slice is sent one formatted line per entry, under a header, with a hint
 * toward the next page when there is one. Tab completion offers page numbers from the same count.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.sell.SellHistoryEntry;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Lists the sender's past sales, newest first, ten to a page.
 */
public final class SellHistoryCommand implements CommandExecutor, TabCompleter {
    /**
     * The same page size drives the command's page count, slice bounds and tab-completion page
     * list, so changing it keeps all three in step.
     */
    private static final int PAGE_SIZE = 10;
    private final GhostSMP plugin;

    public SellHistoryCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [page]"));
            return true;
        }

        // Page 1 is used when no argument is given; only a supplied argument goes through parsing
        // and the zero or negative check.
        int page = 1;
        if (args.length == 1) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException exception) {
                player.sendMessage(MessageUtils.error("Page must be a whole number."));
                return true;
            }

            if (page <= 0) {
                player.sendMessage(MessageUtils.error("Page must be greater than zero."));
                return true;
            }
        }

        List<SellHistoryEntry> entries = plugin.getSellHistoryService().getHistory(player.getUniqueId());
        // An empty history would give zero pages, so it gets its own message.
        if (entries.isEmpty()) {
            player.sendMessage(MessageUtils.error("You have not sold anything yet."));
            return true;
        }

        // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages, and exactly 10 give 19 / 10 =
        // 1.
        int totalPages = (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > totalPages) {
            player.sendMessage(MessageUtils.error("Page " + page + " does not exist. There are only " + totalPages + " page(s)."));
            return true;
        }

        player.sendMessage(Component.text()
                .append(Component.text("Sell History ", NamedTextColor.GOLD))
                .append(Component.text("(Page " + page + "/" + totalPages + ")", NamedTextColor.GRAY))
                .build());

        // For page 3 of 25 entries the loop runs from index 20 up to min(30, 25) = 25, sending
        // entries 20 to 24.
        int endIndex = Math.min(page * PAGE_SIZE, entries.size());
        for (int index = (page - 1) * PAGE_SIZE; index < endIndex; index++) {
            player.sendMessage(formatEntry(entries.get(index)));
        }

        // The next-page hint appears only while later pages remain, using the same label the
        // player typed.
        if (page < totalPages) {
            int nextPage = page + 1;
            player.sendMessage(Component.text("Type /" + label + " " + nextPage + " to view page " + nextPage + ".", NamedTextColor.YELLOW));
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!(sender instanceof Player player) || args.length != 1) {
            return Collections.emptyList();
        }

        // At least one page is suggested, so "1" is offered even with no history.
        int entryCount = plugin.getSellHistoryService().getHistory(player.getUniqueId()).size();
        int totalPages = Math.max(1, (entryCount + PAGE_SIZE - 1) / PAGE_SIZE);
        // Suggestions are filtered by prefix. With 12 pages, typing "1" offers 1, 10, 11 and 12.
        return IntStream.rangeClosed(1, totalPages)
                .mapToObj(Integer::toString)
                .filter(page -> page.startsWith(args[0]))
                .toList();
    }

    /**
     * Builds one history line: timestamp in gray, source in yellow, item and stack counts in
     * white, and the amount with the currency symbol in green.
     */
    private Component formatEntry(SellHistoryEntry entry) {
        return Component.text()
                .append(Component.text(DateTimeUtils.formatTimestamp(entry.timestamp()), NamedTextColor.GRAY))
                .append(Component.text(" " + entry.source(), NamedTextColor.YELLOW))
                .append(Component.text(" - " + entry.itemCount() + " item(s), " + entry.stackCount() + " stack(s) ", NamedTextColor.WHITE))
                .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(entry.totalEarned()), NamedTextColor.GREEN))
                .build();
    }
}
