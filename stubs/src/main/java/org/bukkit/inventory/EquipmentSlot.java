// Stand-in of the Paper API (org.bukkit.inventory.EquipmentSlot): only what GhostSMP calls.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND
}
