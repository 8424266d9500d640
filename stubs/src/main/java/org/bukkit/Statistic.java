// Stand-in of the Paper API (org.bukkit.Statistic): only what GhostSMP calls.
package org.bukkit;

public enum Statistic {
    DEATHS,
    PLAYER_KILLS,
    PLAY_ONE_MINUTE,
    TIME_SINCE_REST
}
