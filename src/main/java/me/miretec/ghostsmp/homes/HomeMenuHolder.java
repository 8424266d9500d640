/*
 * Ties a 54-slot homes chest inventory to this holder and remembers which page it shows, so click
 * handlers can recognise the menu by its holder and read the page from it.
 */
package me.miretec.ghostsmp.homes;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class HomeMenuHolder implements InventoryHolder {
    private final int page;
    private final Inventory inventory;

    public HomeMenuHolder(int page) {
        this.page = page;
        this.inventory = Bukkit.createInventory(this, 54, Component.text("Homes", NamedTextColor.AQUA));
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
