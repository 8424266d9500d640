// Stand-in of the Paper API (org.bukkit.GameMode): only what GhostSMP calls.
package org.bukkit;

public enum GameMode {
    CREATIVE,
    SURVIVAL,
    ADVENTURE,
    SPECTATOR
}
