// Stand-in of the Paper API (org.bukkit.entity.HumanEntity): only what GhostSMP calls.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends LivingEntity, InventoryHolder {
    String getName();

    @Override
    PlayerInventory getInventory();

    Inventory getEnderChest();

    GameMode getGameMode();

    void setGameMode(GameMode mode);

    int getFoodLevel();

    void setFoodLevel(int value);

    void setSaturation(float value);

    // The stand-in has no hunger over time, so it keeps no exhaustion.
    default void setExhaustion(float value) {
    }

    ItemStack getItemOnCursor();

    void setItemOnCursor(ItemStack item);

    InventoryView getOpenInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView openWorkbench(Location location, boolean force);

    InventoryView openAnvil(Location location, boolean force);

    InventoryView openCartographyTable(Location location, boolean force);

    InventoryView openGrindstone(Location location, boolean force);

    InventoryView openLoom(Location location, boolean force);

    InventoryView openSmithingTable(Location location, boolean force);

    InventoryView openStonecutter(Location location, boolean force);
}
