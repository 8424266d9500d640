// Stand-in of the Paper API (org.bukkit.plugin.ServicePriority): only what GhostSMP calls.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
