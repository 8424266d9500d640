// Stand-in of the Paper API (org.bukkit.inventory.ItemFlag): only what GhostSMP calls.
package org.bukkit.inventory;

public enum ItemFlag {
    HIDE_ADDITIONAL_TOOLTIP
}
