// Stand-in of the Paper API (org.bukkit.OfflinePlayer): only what GhostSMP calls.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();

    UUID getUniqueId();

    Player getPlayer();

    boolean isOnline();

    boolean hasPlayedBefore();

    long getFirstPlayed();

    long getLastPlayed();

    boolean isBanned();

    boolean isWhitelisted();

    boolean isOp();

    int getStatistic(Statistic statistic);

    void setStatistic(Statistic statistic, int newValue);
}
