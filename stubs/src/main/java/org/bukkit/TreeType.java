// Stand-in of the Paper API (org.bukkit.TreeType): only what GhostSMP calls.
package org.bukkit;

public enum TreeType {
    BIG_TREE,
    TALL_REDWOOD,
    JUNGLE
}
