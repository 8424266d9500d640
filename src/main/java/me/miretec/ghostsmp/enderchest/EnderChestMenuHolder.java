/*
 * Marks a six-row menu as one page of a player's expanded ender chest. Raw slots 0-44 hold storage
 * and the bottom row holds controls, so two pages of 45 give 90 stored slots. Keeping the owner
 * and page here lets click, drag and close handlers recover them from the inventory's holder.
 */
package me.miretec.ghostsmp.enderchest;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class EnderChestMenuHolder implements InventoryHolder {
    public static final int INVENTORY_SIZE = 54;
    public static final int STORAGE_SLOTS_PER_PAGE = 45;
    public static final int TOTAL_STORAGE_SLOTS = 90;

    public static final int PREVIOUS_SLOT = 45;
    public static final int PAGE_INFO_SLOT = 49;
    public static final int CLOSE_SLOT = 50;
    public static final int NEXT_SLOT = 53;

    private final UUID ownerId;
    private final String ownerName;
    private final int page;
    private final Inventory inventory;

    public EnderChestMenuHolder(UUID ownerId, String ownerName, int page) {
        this.ownerId = ownerId;
        this.ownerName = ownerName;
        this.page = page;
        // The inventory is created with this object as its holder, so getHolder on it returns
        // this; page 0 is titled 1/2.
        this.inventory = Bukkit.createInventory(this, INVENTORY_SIZE, Component.text(ownerName + "'s Ender Chest (" + (page + 1) + "/2)"));
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    public UUID getOwnerId() {
        return ownerId;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public int getPage() {
        return page;
    }

    /**
     * True only for raw slots 0-44; 45-53 are the control row.
     */
    public boolean isStorageSlot(int rawSlot) {
        return rawSlot >= 0 && rawSlot < STORAGE_SLOTS_PER_PAGE;
    }
}
