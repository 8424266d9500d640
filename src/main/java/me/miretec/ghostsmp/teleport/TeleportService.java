/*
 * Runs delayed, cancellable teleports: startTeleport schedules a Bukkit timer that fires once a
 * second, counts down, then teleports the player and runs an optional callback. Each player has at
 * most one pending teleport, tracked in pendingTeleports by UUID together with the start position.
 * The timer cancels itself on logout, combat or movement. The move and quit listeners also cancel
 * it between timer runs, so the instance must be registered as a listener for those checks to
 * apply. stop cancels every pending task.
 */
package me.miretec.ghostsmp.teleport;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public final class TeleportService implements Listener {
    private static final int TELEPORT_DELAY_SECONDS = 5;
    /**
     * Per-axis distance, in blocks, beyond which the player counts as moved. hasMoved compares
     * only X, Y and Z, so turning the head never cancels a teleport.
     */
    private static final double MOVEMENT_CANCEL_THRESHOLD = 0.03D;

    private final GhostSMP plugin;
    /**
     * One entry per player with a running countdown. Every path that ends a countdown removes the
     * entry and stops its task.
     */
    private final Map<UUID, PendingTeleport> pendingTeleports = new HashMap<>();

    public TeleportService(GhostSMP plugin) {
        this.plugin = plugin;
    }

    public boolean startTeleport(Player player, Location targetLocation, String successMessage) {
        return startTeleport(player, targetLocation, successMessage, null);
    }

    /**
     * Cancels any earlier countdown first, even when this one is then refused for combat, so
     * starting again always restarts the timer. Returns false without scheduling when the player
     * is in combat, and true otherwise. Both locations are cloned, so later changes to the
     * caller's Location objects do not shift the start point or the destination.
     */
    public boolean startTeleport(Player player, Location targetLocation, String successMessage, Runnable afterTeleport) {
        cancelTeleport(player.getUniqueId());

        if (plugin.getCombatService().isInCombat(player.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You cannot teleport while in combat."));
            return false;
        }

        Location startLocation = player.getLocation().clone();
        Location destination = targetLocation.clone();

        // With a 0-tick delay and a 20-tick period, the first run prints 5 and later runs print 4,
        // 3, 2 and 1. The sixth run, 100 ticks after the first, teleports.
        BukkitTask task = new BukkitRunnable() {
            private int secondsRemaining = TELEPORT_DELAY_SECONDS;

            @Override
            public void run() {
                // An offline player is dropped silently, since no one is there to receive a
                // message.
                if (!player.isOnline()) {
                    cancelTeleport(player.getUniqueId());
                    return;
                }

                if (plugin.getCombatService().isInCombat(player.getUniqueId())) {
                    cancelPendingTeleport(player, "Teleport cancelled because you entered combat.");
                    return;
                }

                // Checked here as well as in onPlayerMove, so a position change that onPlayerMove
                // never handled still cancels on the next run.
                if (hasMoved(player.getLocation(), startLocation)) {
                    cancelPendingTeleport(player, "Teleport cancelled because you moved.");
                    return;
                }

                if (secondsRemaining > 0) {
                    player.sendMessage(MessageUtils.info("Teleporting in [" + secondsRemaining + "...]"));
                    secondsRemaining--;
                    return;
                }

                // The entry is removed before teleporting. The move event Bukkit raises for the
                // teleport itself (PlayerTeleportEvent extends PlayerMoveEvent) then finds no
                // pending entry to cancel.
                pendingTeleports.remove(player.getUniqueId());
                player.teleport(destination);
                if (successMessage != null && !successMessage.isBlank()) {
                    player.sendMessage(MessageUtils.success(successMessage));
                }
                if (afterTeleport != null) {
                    // Runs on the same tick, after the success message.
                    afterTeleport.run();
                }
                cancel();
            }
        }.runTaskTimer(plugin, 0L, 20L);

        pendingTeleports.put(player.getUniqueId(), new PendingTeleport(task, startLocation));
        return true;
    }

    /**
     * Silent cancel, used on restart, logout and offline detection. Unlike cancelPendingTeleport
     * it sends no message. It does nothing when no teleport is pending.
     */
    public void cancelTeleport(UUID playerId) {
        PendingTeleport pendingTeleport = pendingTeleports.remove(playerId);
        if (pendingTeleport != null) {
            pendingTeleport.task().cancel();
        }
    }

    /**
     * Messages the player only if a teleport was actually pending and the message is non-blank, so
     * repeated calls never notify twice.
     */
    public void cancelPendingTeleport(Player player, String message) {
        PendingTeleport pendingTeleport = pendingTeleports.remove(player.getUniqueId());
        if (pendingTeleport == null) {
            return;
        }

        pendingTeleport.task().cancel();
        if (message != null && !message.isBlank()) {
            player.sendMessage(MessageUtils.error(message));
        }
    }

    public void stop() {
        pendingTeleports.values().forEach(pendingTeleport -> pendingTeleport.task().cancel());
        pendingTeleports.clear();
    }

    /**
     * MONITOR priority with ignoreCancelled means this handler sees only moves that other handlers
     * let through, and runs after them. An event with no destination is ignored.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerMove(PlayerMoveEvent event) {
        PendingTeleport pendingTeleport = pendingTeleports.get(event.getPlayer().getUniqueId());
        if (pendingTeleport == null || event.getTo() == null) {
            return;
        }

        if (!hasMoved(event.getTo(), pendingTeleport.startLocation())) {
            return;
        }

        cancelPendingTeleport(event.getPlayer(), "Teleport cancelled because you moved.");
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        cancelTeleport(event.getPlayer().getUniqueId());
    }

    /**
     * A change of world, or a null world on either side, counts as movement. Otherwise a step of
     * 0.02 on X and 0.01 on Z keeps the teleport, while 0.05 on Y exceeds the threshold and
     * cancels it.
     */
    private boolean hasMoved(Location current, Location start) {
        if (current.getWorld() == null || start.getWorld() == null || !current.getWorld().equals(start.getWorld())) {
            return true;
        }

        return Math.abs(current.getX() - start.getX()) > MOVEMENT_CANCEL_THRESHOLD
            || Math.abs(current.getY() - start.getY()) > MOVEMENT_CANCEL_THRESHOLD
            || Math.abs(current.getZ() - start.getZ()) > MOVEMENT_CANCEL_THRESHOLD;
    }

    /**
     * Pairs the countdown task with the cloned start location that onPlayerMove compares against.
     */
    private record PendingTeleport(BukkitTask task, Location startLocation) {
    }
}
