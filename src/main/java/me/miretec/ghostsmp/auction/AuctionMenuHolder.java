/*
 * Links an auction menu inventory to the view and page it shows. The constructor creates the
 * inventory with this object as holder, so getHolder on that inventory returns this and the view
 * and page can be read back.
 */
package me.miretec.ghostsmp.auction;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class AuctionMenuHolder implements InventoryHolder {

    private final AuctionView view;
    private final int page;
    private final Inventory inventory;

    public AuctionMenuHolder(AuctionView view, int size, Component title, int page) {
        this.view = view;
        this.page = page;
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public AuctionView getView() {
        return view;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
