// Stand-in of the Paper API (org.bukkit.event.inventory.InventoryDragEvent): only what GhostSMP calls.
package org.bukkit.event.inventory;

import java.util.Map;
import java.util.Set;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryDragEvent extends InventoryInteractEvent {
    private final Map<Integer, ItemStack> addedItems;
    private ItemStack newCursor;

    /** The new cursor is what is left of the old one once the new items are laid in their slots. */
    public InventoryDragEvent(InventoryView view, ItemStack oldCursor, Map<Integer, ItemStack> newItems) {
        super(view);
        this.addedItems = newItems;
        int left = oldCursor == null ? 0 : oldCursor.getAmount();

        for (Map.Entry<Integer, ItemStack> entry : newItems.entrySet()) {
            Inventory inventory = view.getInventory(entry.getKey());
            ItemStack before = inventory == null ? null : inventory.getItem(view.convertSlot(entry.getKey()));
            left -= entry.getValue().getAmount() - (before != null && before.isSimilar(entry.getValue()) ? before.getAmount() : 0);
        }

        if (left > 0) {
            newCursor = oldCursor.clone();
            newCursor.setAmount(left);
        }
    }

    public Set<Integer> getRawSlots() {
        return addedItems.keySet();
    }

    public ItemStack getCursor() {
        return newCursor;
    }
}
