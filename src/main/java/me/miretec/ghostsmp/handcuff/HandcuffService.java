/*
 * Applies, checks and lifts handcuffs, keeping entries in HandcuffStorage and messaging the
 * affected player when online. Expiry is enforced lazily: isHandcuffed, getEntry, findEntryByName
 * and getActiveEntries release any expired entry they meet before answering, and the cleanup timer
 * purges the rest. Handcuffing stores an entry stamped with the current time and shows the notice;
 * release removes the entry and reports whether one existed.
 */
package me.miretec.ghostsmp.handcuff;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.HandcuffStorage;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public final class HandcuffService {
    private final GhostSMP plugin;
    private final HandcuffStorage storage;

    public HandcuffService(GhostSMP plugin, HandcuffStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /**
     * Runs the purge on the main server thread after 20 ticks, then every 600 ticks (about 30
     * seconds at 20 ticks per second); each call schedules another timer.
     */
    public void startCleanupTask() {
        plugin.getServer().getScheduler().runTaskTimer(plugin, this::purgeExpiredEntries, 20L, 600L);
    }

    /**
     * Has the side effect of releasing an expired entry, which sends an online player the expiry
     * message.
     */
    public boolean isHandcuffed(UUID playerId) {
        HandcuffEntry entry = storage.getEntry(playerId);
        if (entry == null) {
            return false;
        }
        if (entry.isExpired(System.currentTimeMillis())) {
            release(playerId, true);
            return false;
        }
        return true;
    }

    /**
     * Goes through isHandcuffed first so an expired entry is released and never returned.
     */
    public Optional<HandcuffEntry> getEntry(UUID playerId) {
        if (!isHandcuffed(playerId)) {
            return Optional.empty();
        }

        return Optional.ofNullable(storage.getEntry(playerId));
    }

    /**
     * Matches stored names case-insensitively and returns the first hit, after purging expired
     * entries.
     */
    public Optional<HandcuffEntry> findEntryByName(String playerName) {
        purgeExpiredEntries();
        return storage.getEntries().stream()
                .filter(entry -> entry.getPlayerName().equalsIgnoreCase(playerName))
                .findFirst();
    }

    public void handcuff(Player player, DurationUtils.ParsedDuration parsedDuration, String reason) {
        handcuff(player.getUniqueId(), player.getName(), parsedDuration, reason);
    }

    public void handcuff(UUID playerId, String playerName, DurationUtils.ParsedDuration parsedDuration, String reason) {
        long now = System.currentTimeMillis();
        // A timed duration is added to now, e.g. 60000 ms at now 1000 gives expiresAt 61000;
        // forever durations store the sentinel instead.
        long expiresAt = parsedDuration.forever() ? HandcuffEntry.FOREVER_EXPIRES_AT : now + parsedDuration.durationMillis();
        storage.setEntry(new HandcuffEntry(playerId, playerName, now, expiresAt, reason));

        Player onlinePlayer = Bukkit.getPlayer(playerId);
        // Offline players get no notice here; only the stored entry is written.
        if (onlinePlayer != null) {
            onlinePlayer.closeInventory();
            sendHandcuffNotice(onlinePlayer);
        }
    }

    /**
     * Does nothing when the player has no stored entry; the duration line comes from
     * getRemainingText, which reads the same stored entry.
     */
    public void sendHandcuffNotice(Player player) {
        HandcuffEntry entry = storage.getEntry(player.getUniqueId());
        if (entry == null) {
            return;
        }

        player.showTitle(Title.title(
                Component.text("You have been handcuffed", NamedTextColor.RED),
                Component.empty()
        ));
        player.sendMessage(MessageUtils.error(
                "You have been handcuffed for the following reason: \"" + entry.getReason() + "\""
        ));
        player.sendMessage(MessageUtils.info("Duration: " + getRemainingText(player.getUniqueId())));
    }

    /**
     * Returns false when there was nothing to remove; the expired flag only chooses which message
     * an online player sees.
     */
    public boolean release(UUID playerId, boolean expired) {
        HandcuffEntry removedEntry = storage.removeEntry(playerId);
        if (removedEntry == null) {
            return false;
        }

        Player onlinePlayer = Bukkit.getPlayer(playerId);
        if (onlinePlayer != null) {
            if (expired) {
                onlinePlayer.sendMessage(MessageUtils.success("Your handcuff duration has expired."));
            } else {
                onlinePlayer.sendMessage(MessageUtils.success("You have been uncuffed."));
            }
        }
        return true;
    }

    public String getRemainingText(UUID playerId) {
        HandcuffEntry entry = storage.getEntry(playerId);
        if (entry == null) {
            return "not handcuffed";
        }
        if (entry.isForever()) {
            return "forever";
        }
        // Clamped at zero so an entry past its expiry but not yet purged shows no time left
        // instead of a negative value.
        long remaining = Math.max(0L, entry.getExpiresAt() - System.currentTimeMillis());
        return DurationUtils.formatDurationMillis(remaining);
    }

    /**
     * Purges first so the returned list holds only entries unexpired as of this call.
     */
    public List<HandcuffEntry> getActiveEntries() {
        purgeExpiredEntries();
        return storage.getEntries();
    }

    private void purgeExpiredEntries() {
        long now = System.currentTimeMillis();
        for (HandcuffEntry entry : storage.getEntries()) {
            if (entry.isExpired(now)) {
                release(entry.getPlayerId(), true);
            }
        }
    }
}
