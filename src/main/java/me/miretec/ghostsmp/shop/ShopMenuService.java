/*
 * Builds the shop's chest menus and turns clicks in them into navigation or purchases. Every menu
 * is a new inventory owned by a ShopMenuHolder that records its view and category. Every clickable
 * button carries one string tag in its persistent data container: an action, a category name or an
 * item id. handleClick and handleDrag must be fed the inventory events. handleClick finds the
 * holder on the top inventory, reads the clicked button's tag, and either opens another menu or
 * calls buyItem, which charges the player through the economy manager and puts the stack on their
 * cursor.
 */
package me.miretec.ghostsmp.shop;

import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class ShopMenuService {

    private static final int MAIN_MENU_SIZE = 27;
    private static final int CATEGORY_MENU_SIZE = 54;
    /**
     * One slot per category, taken in ShopCategory.values() order; openMainMenu indexes this array
     * by category position, so it needs at least as many entries as there are categories.
     */
    private static final int[] MAIN_CATEGORY_SLOTS = {10, 11, 13, 15, 16};
    /**
     * Slots 0 to 44, the first five rows of the 54-slot category menu, hold items; slots 45 to 53
     * form the pane row, with Back at 49 and the balance at 53.
     */
    private static final int CONTENT_SLOTS = 45;
    private static final int MAIN_BALANCE_SLOT = 22;
    private static final int NAV_BACK_SLOT = 49;
    private static final int BALANCE_SLOT = 53;

    private final GhostSMP plugin;
    /**
     * A button's role is decided by which of these three keys holds a value, and handleClick
     * checks the action key first.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey categoryKey;
    private final NamespacedKey itemKey;

    public ShopMenuService(GhostSMP plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "shop_action");
        this.categoryKey = new NamespacedKey(plugin, "shop_category");
        this.itemKey = new NamespacedKey(plugin, "shop_item");
    }

    public void openMainMenu(Player player) {
        ShopMenuHolder holder = new ShopMenuHolder(ShopView.MAIN, null, MAIN_MENU_SIZE, Component.text("GhostSMP Shop", NamedTextColor.GOLD));
        Inventory inventory = holder.getInventory();
        // Panes fill all 27 slots first and the buttons below overwrite theirs; panes carry no
        // tag, so clicking one does nothing.
        decorate(inventory, 0, 26, Material.GRAY_STAINED_GLASS_PANE);

        ShopCategory[] categories = ShopCategory.values();
        for (int index = 0; index < categories.length; index++) {
            ShopCategory category = categories[index];
            inventory.setItem(MAIN_CATEGORY_SLOTS[index], createCategoryButton(category));
        }

        inventory.setItem(4, createActionButton(Material.AMETHYST_SHARD,
                Component.text("Gem Shop", NamedTextColor.LIGHT_PURPLE),
                "open_gem_shop",
                Component.text("Spawners and special gem items.", NamedTextColor.GRAY)));
        inventory.setItem(MAIN_BALANCE_SLOT, createBalanceItem(player));

        player.openInventory(inventory);
    }

    public void openCategoryMenu(Player player, ShopCategory category) {
        ShopMenuHolder holder = new ShopMenuHolder(ShopView.CATEGORY, category, CATEGORY_MENU_SIZE, Component.text(category.getTitle(), category.getColor()));
        Inventory inventory = holder.getInventory();

        List<ShopItem> items = category.getItems();
        // Items go into slots in list order, capped at 45: OVERWORLD's nine items fill slots 0 to
        // 8 and the rest of the top area stays empty.
        for (int slot = 0; slot < Math.min(CONTENT_SLOTS, items.size()); slot++) {
            inventory.setItem(slot, createShopItemButton(items.get(slot), category));
        }

        decorate(inventory, CONTENT_SLOTS, 53, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(NAV_BACK_SLOT, createActionButton(Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_main",
                Component.text("Return to shop categories.", NamedTextColor.GRAY)));
        inventory.setItem(BALANCE_SLOT, createBalanceItem(player));

        player.openInventory(inventory);
    }

    public void handleClick(InventoryClickEvent event) {
        // Only events whose top inventory belongs to a ShopMenuHolder are handled; clicks while
        // any other inventory is open pass through untouched.
        if (!(event.getView().getTopInventory().getHolder() instanceof ShopMenuHolder holder)) {
            return;
        }

        // A non-player clicker only gets the event cancelled.
        if (!(event.getWhoClicked() instanceof Player player)) {
            event.setCancelled(true);
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Raw slots from the top inventory's size upward are the player's own inventory, and
        // negative ones lie outside the window; there only LEFT and RIGHT pass, and any other
        // type, such as a shift-click that would move a stack into the menu, is cancelled.
        if (rawSlot < 0 || rawSlot >= topInventory.getSize()) {
            // Plain clicks stay allowed in the player's own inventory so bought items can be placed.
            if (!isSupportedPlayerInventoryPlacementClick(event.getClick())) {
                event.setCancelled(true);
            }
            return;
        }

        // Every click on a shop slot is cancelled before anything is read, so no button can be
        // taken out even when no action follows.
        event.setCancelled(true);
        ItemStack clickedItem = topInventory.getItem(rawSlot);
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // Action tags are checked before the view, so Back and the gem shop button work from
        // whichever menu holds them.
        String action = getString(clickedItem, actionKey);
        if ("open_main".equals(action)) {
            openMainMenu(player);
            return;
        }
        if ("open_gem_shop".equals(action)) {
            plugin.getGemShopMenuService().openMenu(player);
            return;
        }

        if (holder.getView() == ShopView.MAIN) {
            // Resolves the clicked button to a category; panes and unknown names give null and are
            // ignored.
            ShopCategory category = getCategory(clickedItem);
            if (category != null) {
                openCategoryMenu(player, category);
            }
            return;
        }

        if (holder.getView() == ShopView.CATEGORY && holder.getCategory() != null) {
            String itemId = getString(clickedItem, itemKey);
            // The item id is looked up in the holder's category, not across all categories; after
            // a successful buy only the balance slot is redrawn, since the item buttons do not
            // change.
            if (itemId != null && buyItem(player, holder.getCategory(), itemId)) {
                topInventory.setItem(BALANCE_SLOT, createBalanceItem(player));
            }
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        int topInventorySize = event.getView().getTopInventory().getSize();
        // The holder is not checked here: any drag touching a top slot is cancelled, e.g. over
        // slots 40 and 60 in a 54-slot menu, while a drag only over the player's inventory goes
        // through.
        boolean touchesShopInventory = event.getRawSlots().stream().anyMatch(rawSlot -> rawSlot >= 0 && rawSlot < topInventorySize);
        if (touchesShopInventory) {
            event.setCancelled(true);
        }
    }

    /**
     * Each failed check sends a message and returns false before any charge, in this order:
     * unknown id, busy cursor, failed withdrawal; true means money was taken and the stack placed,
     * which tells handleClick to refresh the balance.
     */
    private boolean buyItem(Player player, ShopCategory category, String itemId) {
        ShopItem shopItem = category.findItem(itemId).orElse(null);
        if (shopItem == null) {
            player.sendMessage(MessageUtils.error("That shop item is no longer available."));
            return false;
        }

        // Must precede the withdrawal: setItemOnCursor below replaces whatever the cursor holds,
        // so a non-empty cursor is refused before any money moves.
        if (!isCursorEmpty(player)) {
            player.sendMessage(MessageUtils.error("Place the item on your cursor before buying another item."));
            return false;
        }

        if (!plugin.getEconomyManager().withdraw(player.getUniqueId(), shopItem.price())) {
            player.sendMessage(MessageUtils.error("You do not have enough money to buy that item."));
            return false;
        }

        // The stack goes onto the cursor, not into the inventory, which is why handleClick lets
        // plain clicks through in the player's inventory; e.g. End Crystal puts 4 crystals there
        // for 600.0.
        player.setItemOnCursor(shopItem.createStack());
        player.sendMessage(MessageUtils.success("Bought " + shopItem.amount() + "x " + shopItem.displayName()
                + " for " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(shopItem.price())
                + ". Place it in your inventory."));
        return true;
    }

    /**
     * Stores the constant's name(), which getCategory parses back with valueOf.
     */
    private ItemStack createCategoryButton(ShopCategory category) {
        ItemStack itemStack = new ItemStack(category.getIcon());
        ItemMeta meta = itemStack.getItemMeta();
        // With no meta the stack is returned bare and untagged, so it shows but clicks on it do
        // nothing; the other builders do the same.
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(Component.text(category.getTitle(), category.getColor()));
        meta.lore(List.of(
                Component.text(category.getDescription(), NamedTextColor.GRAY),
                Component.text("Click to open.", NamedTextColor.GREEN)
        ));
        meta.getPersistentDataContainer().set(categoryKey, PersistentDataType.STRING, category.name());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createShopItemButton(ShopItem shopItem, ShopCategory category) {
        // Starts from the real stack so the icon shows the amount sold, e.g. 4 for Diamond with
        // lore Amount: 4 and its price; the tag holds only the item id, and the category comes
        // from the holder.
        ItemStack itemStack = shopItem.createStack();
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(Component.text(shopItem.displayName(), category.getColor()));
        meta.lore(List.of(
                detailLine("Amount: ", String.valueOf(shopItem.amount())),
                detailLine("Price: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(shopItem.price())),
                Component.text("Click to buy.", NamedTextColor.GREEN)
        ));
        meta.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, shopItem.id());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createActionButton(Material material, Component name, String action, Component... loreLines) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        meta.lore(List.of(loreLines));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createBalanceItem(Player player) {
        // Read when the menu is built; after that the shown value changes only when handleClick
        // redraws it after a purchase.
        double balance = plugin.getEconomyManager().getBalance(player.getUniqueId());
        return createDisplayItem(Material.EMERALD,
                Component.text("Balance", NamedTextColor.GREEN),
                Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(balance), NamedTextColor.WHITE));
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

    /**
     * Both ends are inclusive, so 45 to 53 covers nine slots; one filler stack is built and set
     * into each slot.
     */
    private void decorate(Inventory inventory, int fromSlot, int toSlot, Material material) {
        ItemStack filler = createDisplayItem(material, Component.text(" ", NamedTextColor.DARK_GRAY));
        for (int slot = fromSlot; slot <= toSlot; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Returns null instead of throwing when the tag is missing or names no constant, since valueOf
     * rejects unknown names with IllegalArgumentException.
     */
    private ShopCategory getCategory(ItemStack itemStack) {
        String categoryName = getString(itemStack, categoryKey);
        if (categoryName == null) {
            return null;
        }

        try {
            return ShopCategory.valueOf(categoryName);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private String getString(ItemStack itemStack, NamespacedKey key) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private boolean isCursorEmpty(Player player) {
        ItemStack cursorItem = player.getItemOnCursor();
        return cursorItem == null || cursorItem.getType() == Material.AIR;
    }

    private boolean isSupportedPlayerInventoryPlacementClick(ClickType clickType) {
        return clickType == ClickType.LEFT || clickType == ClickType.RIGHT;
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

}
