package me.miretec.ghostsmp.commands;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Serves /rtp and /randomteleport: a teleport to a random surface spot around the spawn of the
 * player's world.
 */
public final class RtpCommand implements CommandExecutor, TabCompleter {
    /**
     * Spots are picked up to this many blocks from the world spawn on each axis.
     */
    private static final int RADIUS = 5000;
    private static final int MAX_ATTEMPTS = 10;

    private final GhostSMP plugin;

    public RtpCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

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

        World world = player.getWorld();
        Location center = world.getSpawnLocation();
        ThreadLocalRandom random = ThreadLocalRandom.current();
        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            int x = (int) center.getX() + random.nextInt(-RADIUS, RADIUS + 1);
            int z = (int) center.getZ() + random.nextInt(-RADIUS, RADIUS + 1);
            Block block = world.getHighestBlockAt(x, z);
            // Water, lava and blocks the player would fall through are not safe to land on.
            if (block.getType().isSolid() && !block.isLiquid()) {
                Location target = block.getLocation().add(0.5D, 1.0D, 0.5D);
                plugin.getTeleportService().startTeleport(player, target, "Teleported to a random location.");
                return true;
            }
        }

        player.sendMessage(MessageUtils.error("Could not find a safe location. Try again."));
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return Collections.emptyList();
    }
}
