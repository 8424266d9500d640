/*
 * Toggles an endless night vision effect on the sending player. It checks for any current night
 * vision, then either removes it or adds the shared NIGHT_VISION effect. Only players with no
 * arguments reach the toggle; everything else is refused with a message.
 */
package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;

import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

/**
 * Toggles night vision. Any night vision the player has, from a potion as well, is removed when
 * toggling off.
 */
public final class NightVisionCommand implements CommandExecutor, TabCompleter {

    /**
     * Endless, amplifier 0, not ambient and without particles, so nothing swirls around the
     * player.
     */
    private static final PotionEffect NIGHT_VISION = new PotionEffect(
            PotionEffectType.NIGHT_VISION, PotionEffect.INFINITE_DURATION, 0, false, false);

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

        // Because any night vision counts here, a player who already has a potion's effect needs
        // two runs to get the endless one: the first run only removes the potion's effect.
        if (player.hasPotionEffect(PotionEffectType.NIGHT_VISION)) {
            player.removePotionEffect(PotionEffectType.NIGHT_VISION);
            player.sendMessage(MessageUtils.success("Night vision disabled."));
            return true;
        }

        // The one static effect instance is handed to addPotionEffect for every player.
        player.addPotionEffect(NIGHT_VISION);
        player.sendMessage(MessageUtils.success("Night vision enabled."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The command takes no arguments, so nothing is offered.
        return Collections.emptyList();
    }
}
