package me.miretec.ghostsmp.player;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Combat tags kept in memory only. A tag ends a fixed time after the player last dealt or took
 * player damage, and teleports are refused while it lasts.
 */
public final class CombatService {
    /**
     * 300 ticks is 15 seconds at 20 ticks per second. Tagging again restarts the full time.
     */
    private static final long COMBAT_TAG_TICKS = 300L;

    private final GhostSMP plugin;
    /**
     * The server tick at which each tag ends.
     */
    private final Map<UUID, Long> combatExpiresAt = new HashMap<>();
    private BukkitTask task;

    public CombatService(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks once a second, so the "no longer in combat" line may come up to a second after
     * isInCombat has already turned false.
     */
    public void start() {
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::dropExpiredTags, 20L, 20L);
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        combatExpiresAt.clear();
    }

    public void tag(UUID playerId) {
        combatExpiresAt.put(playerId, Bukkit.getCurrentTick() + COMBAT_TAG_TICKS);
    }

    /**
     * An expired tag still in the map reads as out of combat; the timer removes it later.
     */
    public boolean isInCombat(UUID playerId) {
        Long expiresAt = combatExpiresAt.get(playerId);
        return expiresAt != null && expiresAt > Bukkit.getCurrentTick();
    }

    public void untag(UUID playerId) {
        combatExpiresAt.remove(playerId);
    }

    private void dropExpiredTags() {
        long now = Bukkit.getCurrentTick();
        combatExpiresAt.entrySet().removeIf(entry -> {
            if (entry.getValue() > now) {
                return false;
            }

            Player player = Bukkit.getPlayer(entry.getKey());
            if (player != null) {
                player.sendMessage(MessageUtils.success("You are no longer in combat."));
            }
            return true;
        });
    }
}
