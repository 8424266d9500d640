/*
 * Builds a 54-slot, six-row chest menu for one spawner and remembers that spawner's location.
 * Because the holder passes itself as the inventory's owner, code that handles the inventory can
 * reach this holder and its location.
 */
package me.miretec.ghostsmp.smartspawners;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class SmartSpawnerMenuHolder implements InventoryHolder {

    private final SmartSpawnerLocation location;
    private final Inventory inventory;

    public SmartSpawnerMenuHolder(SmartSpawnerLocation location, SmartSpawnerType type, long stackSize) {
        this.location = location;
        // The title, such as "<spawner name> x3", is set only here, so a later change to the stack
        // size shows up only in a newly created holder.
        this.inventory = Bukkit.createInventory(
            this,
            54,
            Component.text(type.getSpawnerName() + " x" + stackSize, NamedTextColor.LIGHT_PURPLE)
        );
    }

    public SmartSpawnerLocation getLocation() {
        return location;
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }
}
