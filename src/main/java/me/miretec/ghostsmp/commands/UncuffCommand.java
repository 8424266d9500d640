/*
 * Handles the moderation command that frees a handcuffed player. The name is resolved first to an
 * online player and otherwise to a stored handcuff entry by name. The resulting UUID is handed to
 * HandcuffService.release. Tab completion lists the names held in the active cuff entries.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.handcuff.HandcuffEntry;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Frees a handcuffed player, online or not. Offline players are found by the name stored with
 * their cuff.
 */
public final class UncuffCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.moderation";

    private final GhostSMP plugin;

    public UncuffCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The check gets the command name as well as the node. No Player check follows, so the
        // console may use this command too.
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }
        // Exactly one name is required; zero or two arguments give the usage line.
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        // An online player wins over a stored entry; the cuff list is searched by saved name only
        // when nobody online has that exact name.
        Player onlineTarget = Bukkit.getPlayerExact(args[0]);
        UUID targetId = onlineTarget != null
                ? onlineTarget.getUniqueId()
                : plugin.getHandcuffService().findEntryByName(args[0]).map(HandcuffEntry::getPlayerId).orElse(null);

        // release tells an online target itself; the sender only hears whether anything was freed.
        if (targetId == null || !plugin.getHandcuffService().release(targetId, false)) {
            // An unknown name and a release that frees nothing both end in this same message.
            sender.sendMessage(MessageUtils.error("That player is not handcuffed."));
            return true;
        }

        // The name is echoed as typed, so its case may differ from the stored player name.
        sender.sendMessage(MessageUtils.success("Uncuffed " + args[0] + "."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Without the permission, or past the first argument, nothing is suggested, so cuffed
        // names stay hidden from other players.
        if (!CommandPermissionUtils.hasCommandPermission(sender, command.getName(), PERMISSION) || args.length != 1) {
            return Collections.emptyList();
        }

        String input = args[0].toLowerCase(Locale.ROOT);
        // Only cuffed players are suggested, online or not, matched case-insensitively against the
        // name kept with each entry.
        return plugin.getHandcuffService().getActiveEntries().stream()
                .map(HandcuffEntry::getPlayerName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                .toList();
    }
}
