/*
 * Answers /store with the configured link shown in aqua after a gold label, or with an info notice
 * when no link is set, and rejects any arguments with a usage line.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Shows the store link from links.store in config.yml. The config is read on every use, so a
 * reload takes effect at once.
 */
public final class StoreCommand implements CommandExecutor, TabCompleter {

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // The plugin comes from JavaPlugin.getPlugin, not a field, and the empty default plus trim
        // turn both a missing key and a whitespace-only value into an empty string.
        String storeUrl = JavaPlugin.getPlugin(GhostSMP.class).getConfig().getString("links.store", "").trim();
        if (storeUrl.isEmpty()) {
            sender.sendMessage(MessageUtils.info("The GhostSMP store link is not configured yet."));
            return true;
        }

        // The link is plain coloured text with no click action attached.
        sender.sendMessage(Component.text("GhostSMP Store: ", NamedTextColor.GOLD)
                .append(Component.text(storeUrl, NamedTextColor.AQUA)));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so nothing is suggested.
        return Collections.emptyList();
    }
}
