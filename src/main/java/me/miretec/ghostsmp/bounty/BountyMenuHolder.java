/*
 * Marks an inventory as a bounty menu and remembers which page it shows. Click handlers recognise
 * the menu by this holder type and compute the next page from the stored page.
 */
package me.miretec.ghostsmp.bounty;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class BountyMenuHolder implements InventoryHolder {

    private final int page;
    private final Inventory inventory;

    public BountyMenuHolder(int size, Component title, int page) {
        this.page = page;
        // The holder passes itself as owner, so getHolder() on the created inventory returns this
        // object.
        this.inventory = Bukkit.createInventory(this, size, title);
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
