/*
 * Marks an inventory as a shop menu and records which view and category it shows, so click
 * handlers can recognise it from getHolder.
 */
package me.miretec.ghostsmp.shop;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class ShopMenuHolder implements InventoryHolder {

    private final ShopView view;
    private final ShopCategory category;
    private final Inventory inventory;

    public ShopMenuHolder(ShopView view, ShopCategory category, int size, Component title) {
        this.view = view;
        this.category = category;
        // Registering this object as the holder is what makes getHolder return it in handleClick;
        // category is null for the main menu.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public ShopView getView() {
        return view;
    }

    public ShopCategory getCategory() {
        return category;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
