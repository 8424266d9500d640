// Stand-in of the Paper API (org.bukkit.event.inventory.InventoryType): only what GhostSMP calls.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST(27),
    WORKBENCH(10),
    CRAFTING(5),
    ENCHANTING(2),
    PLAYER(41),
    MERCHANT(3),
    ENDER_CHEST(27),
    ANVIL(3),
    SMITHING(4),
    BEACON(1),
    HOPPER(5),
    LOOM(4),
    CARTOGRAPHY(3),
    GRINDSTONE(3),
    STONECUTTER(2);

    private final int size;

    InventoryType(int size) {
        this.size = size;
    }

    public int getDefaultSize() {
        return size;
    }
}
