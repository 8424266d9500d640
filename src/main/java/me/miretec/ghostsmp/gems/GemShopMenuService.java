/*
 * Builds the gem shop chest menu and handles its clicks and drags. openMenu fills a fresh
 * GemShopMenuHolder inventory with filler panes, one button per GemShopItem, a balance display and
 * a close button. Buttons carry their shop id or action as persistent data under this plugin's two
 * keys. handleClick recognises the menu by holder type and reads those tags from the clicked
 * top-inventory item. On a purchase it withdraws gems through the plugin's GemManager before
 * handing out the item, then reopens the menu.
 */
package me.miretec.ghostsmp.gems;

import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class GemShopMenuService {
  /**
   * All seven inner slots of the second row plus the first five of the third, giving twelve slots,
   * one per current catalogue entry.
   */
  private static final int[] ITEM_SLOTS = {10, 11, 12, 13, 14, 15, 16, 19, 20, 21, 22, 23};

  /**
   * Bottom-row slots; decorate paints them purple and openMenu then overwrites them.
   */
  private static final int BALANCE_SLOT = 49;
  private static final int CLOSE_SLOT = 53;

  private final GhostSMP plugin;
  /**
   * Marks shop buttons with their GemShopItem id; also kept on purchased keys but not on purchased
   * spawners.
   */
  private final NamespacedKey itemKey;
  private final NamespacedKey actionKey;

  public GemShopMenuService(GhostSMP plugin) {
    this.plugin = plugin;
    this.itemKey = new NamespacedKey(plugin, "gem_shop_item");
    this.actionKey = new NamespacedKey(plugin, "gem_shop_action");
  }

  public void openMenu(Player player) {
    GemShopMenuHolder holder = new GemShopMenuHolder();
    Inventory inventory = holder.getInventory();
    decorate(inventory);

    GemShopItem[] items = GemShopItem.values();
    // Math.min stops either array from being indexed past its end; any entries beyond the slot
    // count get no button.
    for (int index = 0; index < Math.min(items.length, ITEM_SLOTS.length); index++) {
      inventory.setItem(ITEM_SLOTS[index], createShopButton(items[index]));
    }

    inventory.setItem(BALANCE_SLOT, createBalanceItem(player));
    inventory.setItem(CLOSE_SLOT, createActionButton(Material.BARRIER, Component.text("Close", NamedTextColor.RED), "close"));

    player.openInventory(inventory);
  }

  public void handleClick(InventoryClickEvent event) {
    if (!(event.getView().getTopInventory().getHolder() instanceof GemShopMenuHolder)) {
      return;
    }

    // Cancelled before any other check, so nothing moves anywhere while the shop is the top
    // inventory, including clicks in the player's own inventory below.
    event.setCancelled(true);

    if (!(event.getWhoClicked() instanceof Player player)) {
      return;
    }

    Inventory topInventory = event.getView().getTopInventory();
    int rawSlot = event.getRawSlot();
    // Only raw slots from zero up to the shop's size belong to the shop; negative and higher slots
    // are ignored.
    if (rawSlot < 0 || rawSlot >= topInventory.getSize()) {
      return;
    }

    ItemStack clickedItem = topInventory.getItem(rawSlot);
    if (clickedItem == null || clickedItem.getType() == Material.AIR) {
      return;
    }

    // Close is checked first; filler panes and the balance item carry neither tag and end at the
    // null itemId return.
    String action = getString(clickedItem, actionKey);
    if ("close".equals(action)) {
      player.closeInventory();
      return;
    }

    String itemId = getString(clickedItem, itemKey);
    if (itemId == null) {
      return;
    }

    GemShopItem shopItem = GemShopItem.findById(itemId);
    if (shopItem == null) {
      player.sendMessage(MessageUtils.error("That gem shop item is no longer available."));
      return;
    }

    buyItem(player, shopItem);
    // Reopening builds a new inventory so the balance item shows the current balance, whether or
    // not the purchase succeeded.
    openMenu(player);
  }

  public void handleDrag(InventoryDragEvent event) {
    event.setCancelled(true);
  }

  private void buyItem(Player player, GemShopItem shopItem) {
    // withdraw both checks and deducts, so payment happens before the item is made. For example,
    // 1600 gems buying a Prime Key at 1500 leaves 100, while 1400 gems fails and stays 1400.
    if (!plugin.getGemManager().withdraw(player.getUniqueId(), shopItem.getPrice())) {
      player.sendMessage(MessageUtils.error("You do not have enough gems to buy that."));
      return;
    }

    InventoryUtils.giveOrDrop(player, createPurchasedItem(shopItem));
    player.sendMessage(MessageUtils.success(
        "Bought " + shopItem.getDisplayName() + " for " + shopItem.getPrice() + " gems."
    ));
  }

  private ItemStack createShopButton(GemShopItem shopItem) {
    ItemStack itemStack = createBaseItem(shopItem);
    ItemMeta meta = itemStack.getItemMeta();
    if (meta == null) {
      return itemStack;
    }

    meta.displayName(Component.text(shopItem.getDisplayName(), NamedTextColor.LIGHT_PURPLE));
    meta.lore(List.of(
        detailLine("Cost: ", shopItem.getPrice() + " gems"),
        Component.text(shopItem.isSpawner() ? "Spawner item" : "Special key item", NamedTextColor.DARK_PURPLE),
        Component.text("Click to purchase.", NamedTextColor.GREEN)
    ));
    meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
    // This id is what handleClick reads back to identify the purchase.
    meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, shopItem.getId());
    itemStack.setItemMeta(meta);
    return itemStack;
  }

  private ItemStack createPurchasedItem(GemShopItem shopItem) {
    ItemStack itemStack = createBaseItem(shopItem);
    ItemMeta meta = itemStack.getItemMeta();
    if (meta == null) {
      return itemStack;
    }

    meta.displayName(Component.text(shopItem.getDisplayName(), NamedTextColor.LIGHT_PURPLE));
    meta.lore(shopItem.isSpawner()
        ? List.of(Component.text("Purchased from the Gem Shop.", NamedTextColor.GRAY))
        : List.of(
            Component.text("Purchased from the Gem Shop.", NamedTextColor.GRAY),
            Component.text("Use at a matching GhostSMP crate.", NamedTextColor.DARK_PURPLE)
        ));
    meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
    // Only keys keep the id tag on the delivered item; spawners carry just their mob type.
    if (!shopItem.isSpawner()) {
      meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, shopItem.getId());
    }
    itemStack.setItemMeta(meta);
    return itemStack;
  }

  private ItemStack createBaseItem(GemShopItem shopItem) {
    ItemStack itemStack = new ItemStack(shopItem.getMaterial());
    if (!shopItem.isSpawner()) {
      return itemStack;
    }

    // The mob type lives in the item's block state, so the state is read, changed, then written
    // back to the meta and the meta to the stack, or the change is lost.
    ItemMeta rawMeta = itemStack.getItemMeta();
    if (!(rawMeta instanceof BlockStateMeta meta)) {
      return itemStack;
    }

    if (meta.getBlockState() instanceof CreatureSpawner spawner) {
      spawner.setSpawnedType(shopItem.getSpawnerType());
      meta.setBlockState(spawner);
      itemStack.setItemMeta(meta);
    }

    return itemStack;
  }

  private ItemStack createBalanceItem(Player player) {
    // The balance is read once when the menu is built, and stays current only because handleClick
    // reopens the menu after each click on a shop item.
    return createDisplayItem(
        Material.AMETHYST_SHARD,
        Component.text("Gems", NamedTextColor.LIGHT_PURPLE),
        Component.text(String.valueOf(plugin.getGemManager().getGems(player.getUniqueId())), NamedTextColor.WHITE),
        Component.text("Earn 1 gem per minute while AFK.", NamedTextColor.GRAY)
    );
  }

  /**
   * Same as createDisplayItem but also stores an action string, such as "close", that handleClick
   * compares against.
   */
  private ItemStack createActionButton(Material material, Component name, String action, Component... loreLines) {
    ItemStack itemStack = createDisplayItem(material, name, loreLines);
    ItemMeta meta = itemStack.getItemMeta();
    if (meta == null) {
      return itemStack;
    }

    meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
    itemStack.setItemMeta(meta);
    return itemStack;
  }

  private ItemStack createDisplayItem(Material material, Component name, Component... loreLines) {
    ItemStack itemStack = new ItemStack(material);
    ItemMeta meta = itemStack.getItemMeta();
    if (meta == null) {
      return itemStack;
    }

    meta.displayName(name);
    meta.lore(List.of(loreLines));
    itemStack.setItemMeta(meta);
    return itemStack;
  }

  private void decorate(Inventory inventory) {
    ItemStack purpleFiller = createDisplayItem(Material.PURPLE_STAINED_GLASS_PANE, Component.text(" ", NamedTextColor.DARK_PURPLE));
    ItemStack blackFiller = createDisplayItem(Material.BLACK_STAINED_GLASS_PANE, Component.text(" ", NamedTextColor.DARK_GRAY));

    // Paint order matters: black everywhere, then purple over the top and bottom rows, then the
    // header at slot 4. openMenu later overwrites the button, balance and close slots.
    for (int slot = 0; slot < inventory.getSize(); slot++) {
      inventory.setItem(slot, blackFiller);
    }

    for (int slot = 0; slot <= 8; slot++) {
      inventory.setItem(slot, purpleFiller);
    }

    for (int slot = 45; slot <= 53; slot++) {
      inventory.setItem(slot, purpleFiller);
    }

    inventory.setItem(4, createDisplayItem(
        Material.AMETHYST_CLUSTER,
        Component.text("Gem Shop", NamedTextColor.LIGHT_PURPLE),
        Component.text("Spawners and rare items.", NamedTextColor.GRAY)
    ));
  }

  /**
   * Returns null when the item has no meta or no string under the key, which callers treat as an
   * untagged item.
   */
  private String getString(ItemStack itemStack, NamespacedKey key) {
    ItemMeta meta = itemStack.getItemMeta();
    if (meta == null) {
      return null;
    }

    return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
  }

  private Component detailLine(String label, String value) {
    return Component.text(label, NamedTextColor.GRAY)
        .append(Component.text(value, NamedTextColor.WHITE));
  }
}
