// Stand-in of the Paper API (org.bukkit.event.inventory.InventoryMoveItemEvent): only what GhostSMP calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Unlike the server's event, not cancellable and its item cannot be replaced.
 */
public class InventoryMoveItemEvent extends Event {
    private final Inventory sourceInventory;
    private final Inventory destinationInventory;
    private final ItemStack itemStack;

    public InventoryMoveItemEvent(Inventory sourceInventory, ItemStack itemStack, Inventory destinationInventory) {
        this.sourceInventory = sourceInventory;
        this.itemStack = itemStack;
        this.destinationInventory = destinationInventory;
    }

    public Inventory getSource() {
        return sourceInventory;
    }

    public ItemStack getItem() {
        return itemStack.clone();
    }

    public Inventory getDestination() {
        return destinationInventory;
    }
}
