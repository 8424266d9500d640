/*
 * Owns the 54-slot sell menu inventory and, as its InventoryHolder, lets the menu be identified
 * through the inventory's holder.
 */
package me.miretec.ghostsmp.sell;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class SellMenuHolder implements InventoryHolder {
    public static final int INVENTORY_SIZE = 54;
    public static final int INPUT_END_SLOT = 44;
    public static final int INFO_SLOT = 47;
    public static final int CONFIRM_SLOT = 49;
    public static final int CLOSE_SLOT = 53;

    private final Inventory inventory;

    public SellMenuHolder() {
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, Component.text("GhostSMP Sell"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public boolean isInputSlot(int slot) {
        // Slots 0 to 44, the top five rows of nine, take items; the bottom row holds the info,
        // confirm and close slots.
        return slot >= 0 && slot <= INPUT_END_SLOT;
    }
}
