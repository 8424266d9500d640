/*
 * Shows the richest balances in pages of ten for /baltop [page]. onCommand checks the optional
 * page number and fetches the full ranked list from the economy manager on each call. It then
 * slices out the requested page and sends a header, one line per entry and a hint for the next
 * page. Tab completion offers the page numbers that exist at that moment. Each player is shown by
 * their known name, or by their UUID when no name is available.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.stream.IntStream;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public final class BalTopCommand implements CommandExecutor, TabCompleter {
    private static final int PAGE_SIZE = 10;
    private final GhostSMP plugin;

    public BalTopCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /baltop [page]"));
            return true;
        }

        int page = 1;
        // The page defaults to 1; only a single argument that parses as a positive int replaces
        // it.
        if (args.length == 1) {
            try {
                page = Integer.parseInt(args[0]);
            } catch (NumberFormatException exception) {
                sender.sendMessage(MessageUtils.error("Page must be a whole number."));
                return true;
            }

            if (page <= 0) {
                sender.sendMessage(MessageUtils.error("Page must be greater than zero."));
                return true;
            }
        }

        List<EconomyManager.BalanceEntry> entries = plugin.getEconomyManager().getRichestBalances();
        if (entries.isEmpty()) {
            sender.sendMessage(MessageUtils.error("No balances have been recorded yet."));
            return true;
        }

        // Ceiling division: 25 entries give (25 + 9) / 10 = 3 pages. The empty case already
        // returned, so there is always at least one page here.
        int totalPages = (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE;
        if (page > totalPages) {
            sender.sendMessage(MessageUtils.error("Page " + page + " does not exist. There are only " + totalPages + " page(s)."));
            return true;
        }

        // For page 3 of 25 entries: start (3 - 1) * 10 = 20, end min(30, 25) = 25, so ranks 21 to
        // 25 are shown.
        int startIndex = (page - 1) * PAGE_SIZE;
        int endIndex = Math.min(startIndex + PAGE_SIZE, entries.size());

        sender.sendMessage(Component.text()
                .append(Component.text("Top Balances ", NamedTextColor.GOLD))
                .append(Component.text("(Page " + page + "/" + totalPages + ")", NamedTextColor.GRAY))
                .build());

        for (int index = startIndex; index < endIndex; index++) {
            EconomyManager.BalanceEntry entry = entries.get(index);
            // Ranks come from the index in the full list, so numbering continues across pages
            // instead of restarting at 1.
            int position = index + 1;
            sender.sendMessage(formatEntry(position, entry.playerId(), entry.balance()));
        }

        if (page < totalPages) {
            int nextPage = page + 1;
            sender.sendMessage(Component.text("Type /baltop " + nextPage + " to view page " + nextPage + ".", NamedTextColor.YELLOW));
        }

        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        // The minimum of 1 keeps "1" among the suggestions even when no balances exist; the
        // command itself then reports that nothing is recorded.
        int totalPages = Math.max(1, (plugin.getEconomyManager().getRichestBalances().size() + PAGE_SIZE - 1) / PAGE_SIZE);
        // Suggestions are filtered by prefix: with 12 pages, typing "1" offers 1, 10, 11 and 12.
        return IntStream.rangeClosed(1, totalPages)
                .mapToObj(Integer::toString)
                .filter(page -> page.startsWith(args[0]))
                .toList();
    }

    private Component formatEntry(int position, UUID playerId, double balance) {
        return Component.text()
                .append(Component.text("#" + position, NamedTextColor.GOLD))
                .append(Component.text(" " + resolvePlayerName(playerId), NamedTextColor.YELLOW))
                .append(Component.text(" - ", NamedTextColor.GRAY))
                .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(balance), NamedTextColor.GREEN))
                .build();
    }

    private String resolvePlayerName(UUID playerId) {
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(playerId);
        String name = offlinePlayer.getName();
        // getName can be null for a UUID the server has no name for; a null or blank name falls
        // back to the UUID string so the line is never empty.
        return name == null || name.isBlank() ? playerId.toString() : name;
    }
}
