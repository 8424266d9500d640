/*
 * Marker holder for the gem shop: it builds a 54-slot chest titled Gem Shop with itself as holder,
 * so click handlers can recognise the menu by holder type.
 */
package me.miretec.ghostsmp.gems;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class GemShopMenuHolder implements InventoryHolder {
  private final Inventory inventory;

  public GemShopMenuHolder() {
    this.inventory = Bukkit.createInventory(this, 54, Component.text("Gem Shop", NamedTextColor.LIGHT_PURPLE));
  }

  @Override
  public Inventory getInventory() {
    return inventory;
  }
}
