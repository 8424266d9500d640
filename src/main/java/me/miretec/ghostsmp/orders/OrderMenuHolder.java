/*
 * Inventory holder for the order menus. It tags a Bukkit inventory with the view, page number and
 * optional order id it was opened for, so code that receives inventory events can tell which menu
 * and order a click belongs to. It can also hold one selected item, kept as a private single-item
 * copy.
 */
package me.miretec.ghostsmp.orders;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public final class OrderMenuHolder implements InventoryHolder {
    private final OrderView view;
    private final int page;
    private final String orderId;
    private final Inventory inventory;
    private ItemStack selectedItem;

    public OrderMenuHolder(OrderView view, int size, Component title, int page, String orderId) {
        this.view = view;
        this.page = page;
        this.orderId = orderId;
        // The holder passes itself as the inventory's owner, which ties the inventory back to this
        // object.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public OrderView getView() {
        return view;
    }

    public int getPage() {
        return page;
    }

    public String getOrderId() {
        return orderId;
    }

    public ItemStack getSelectedItem() {
        // Returns a copy so callers cannot change the stored selection.
        return selectedItem == null ? null : selectedItem.clone();
    }

    public void setSelectedItem(ItemStack selectedItem) {
        // Null or air clears the selection instead of storing an empty item.
        if (selectedItem == null || selectedItem.getType().isAir()) {
            this.selectedItem = null;
            return;
        }
        this.selectedItem = selectedItem.clone();
        // Only the item type and metadata are kept; stack size is reset to 1.
        this.selectedItem.setAmount(1);
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
