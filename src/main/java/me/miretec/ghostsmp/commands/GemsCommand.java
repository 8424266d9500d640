/*
 * Reports a gem count from the plugin's gem manager, read by player UUID. With no argument the
 * player sender's own count is shown. With one name any sender may look up a player that
 * EssentialsCommand.resolveKnownPlayer recognises, and unknown names are refused before the
 * manager is asked. Tab completion offers online names matching the typed prefix.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves /gems and /shards: the sender's gems, or those of another player the server knows.
 */
public final class GemsCommand implements CommandExecutor, TabCompleter {

    private final GhostSMP plugin;

    public GemsCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Two or more arguments get the usage line rather than using only the first.
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                sender.sendMessage(MessageUtils.error("Only players can use this command."));
                return true;
            }

            sender.sendMessage(MessageUtils.info("Gems: " + plugin.getGemManager().getGems(player.getUniqueId())));
            return true;
        }

        // Resolving first keeps the gem manager from being asked about an id the server has never
        // seen; a null target means the name is not known.
        OfflinePlayer target = EssentialsCommand.resolveKnownPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        sender.sendMessage(MessageUtils.info(target.getName() + "'s gems: " + plugin.getGemManager().getGems(target.getUniqueId())));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        // Only online players are suggested, though offline players the server knows can still be
        // typed in full.
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }
}
