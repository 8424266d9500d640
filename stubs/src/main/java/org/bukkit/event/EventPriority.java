// Stand-in of the Paper API (org.bukkit.event.EventPriority): only what GhostSMP calls.
package org.bukkit.event;

public enum EventPriority {
    LOWEST,
    NORMAL,
    HIGHEST,
    MONITOR
}
