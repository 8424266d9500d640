// Stand-in of the Paper API (org.bukkit.Statistic): only what GhostSMP calls.
package org.bukkit;

public enum Statistic {
    DEATHS,
    MOB_KILLS,
    PLAYER_KILLS,
    PLAY_ONE_MINUTE,
    TIME_SINCE_DEATH,
    TIME_SINCE_REST,
    JUMP,
    LEAVE_GAME
}
