/*
 * Builds and drives the paged homes chest menu. openMenu reads the player's homes from
 * HomeService, lays up to 45 of them as bed buttons in the top five rows and fills the bottom row
 * with navigation; each button carries either an action or a home name in its persistent data.
 * handleClick reads those tags from the clicked item, reopens another page on arrow clicks or
 * passes the home name to teleportHome, which looks the home up again and hands the player to the
 * teleport service.
 */
package me.miretec.ghostsmp.homes;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class HomeMenuService {
    /**
     * Slots 0 to 44 hold home buttons; the bottom row 45 to 53 is navigation, with previous at its
     * left end, info in the middle and next at its right end.
     */
    private static final int CONTENT_SLOTS = 45;
    private static final int PREVIOUS_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    private final GhostSMP plugin;
    /**
     * Persistent-data keys tagging menu items: actionKey marks page arrows, homeNameKey stores
     * which home a bed button teleports to.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey homeNameKey;

    public HomeMenuService(GhostSMP plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "home_action");
        this.homeNameKey = new NamespacedKey(plugin, "home_name");
    }

    public void openMenu(Player player, int requestedPage) {
        Map<String, HomeLocation> homes = plugin.getHomeService().getHomes(player);
        List<Map.Entry<String, HomeLocation>> entries = new ArrayList<>(homes.entrySet());
        // Out-of-range pages are clamped, so a stale page number after homes were deleted still
        // opens the last valid page.
        int page = normalizePage(requestedPage, entries.size());
        HomeMenuHolder holder = new HomeMenuHolder(page);
        Inventory inventory = holder.getInventory();

        List<Map.Entry<String, HomeLocation>> pageEntries = getPageEntries(page, entries);
        if (pageEntries.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Homes Set", NamedTextColor.RED),
                    Component.text("Use /sethome to save your current location.", NamedTextColor.GRAY)
            ));
        } else {
            for (int index = 0; index < pageEntries.size(); index++) {
                Map.Entry<String, HomeLocation> entry = pageEntries.get(index);
                // Slots restart at 0 on each page, so the index within pageEntries is the slot.
                inventory.setItem(index, createHomeButton(entry.getKey(), entry.getValue()));
            }
        }

        // Fills the whole bottom row with glass first; the arrow and info items placed afterwards
        // overwrite their slots, so this must run before them.
        decorateNavigation(inventory);

        if (page > 0) {
            inventory.setItem(PREVIOUS_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }

        inventory.setItem(INFO_SLOT, createDisplayItem(
                Material.COMPASS,
                Component.text("Homes", NamedTextColor.AQUA),
                Component.text("Click a home to teleport after 5 seconds.", NamedTextColor.GRAY)
        ));

        // Same formula as normalizePage, e.g. 46 homes give maxPage 1, so page 0 shows Next and
        // page 1 shows Previous with a single home.
        int maxPage = entries.isEmpty() ? 0 : (entries.size() - 1) / CONTENT_SLOTS;
        if (page < maxPage) {
            inventory.setItem(NEXT_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }

        player.openInventory(inventory);
    }

    public void handleClick(InventoryClickEvent event) {
        // Cancels every click while the homes menu is the top inventory, including clicks in the
        // player's own inventory below, so items cannot be moved in or out.
        if (!(event.getView().getTopInventory().getHolder() instanceof HomeMenuHolder holder)) {
            return;
        }

        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Raw slots at or past the top inventory's size belong to the player's own inventory and
        // negative raw slots are outside the window; both are ignored after cancelling.
        if (rawSlot < 0 || rawSlot >= topInventory.getSize()) {
            return;
        }

        ItemStack clickedItem = topInventory.getItem(rawSlot);
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // Action tags are checked before home names; filler and info items carry neither tag, so
        // they fall through to the null check and do nothing.
        String action = getString(clickedItem, actionKey);
        if ("previous_page".equals(action)) {
            // Reopening builds a fresh inventory and holder, and openMenu clamps the page, so
            // repeated clicks cannot leave the valid range.
            openMenu(player, holder.getPage() - 1);
            return;
        }
        if ("next_page".equals(action)) {
            openMenu(player, holder.getPage() + 1);
            return;
        }

        String homeName = getString(clickedItem, homeNameKey);
        if (homeName == null) {
            return;
        }

        teleportHome(player, homeName);
    }

    public void handleDrag(InventoryDragEvent event) {
        // Cancels unconditionally with no holder check, so any drag passed here is blocked whether
        // or not it involves the homes menu.
        event.setCancelled(true);
    }

    public void teleportHome(Player player, String homeName) {
        // The name is looked up again rather than trusting the button, so a home deleted while the
        // menu was open gives an error message.
        HomeLocation homeLocation = plugin.getHomeService().getHome(player, homeName);
        if (homeLocation == null) {
            player.sendMessage(MessageUtils.error("That home does not exist."));
            return;
        }

        Location target = plugin.getHomeService().resolveLocation(homeLocation);
        // A null Location is reported to the player as an unloaded world.
        if (target == null) {
            player.sendMessage(MessageUtils.error("That home's world is not loaded."));
            return;
        }

        player.closeInventory();
        plugin.getTeleportService().startTeleport(
                player,
                target,
                "Teleported to home '" + plugin.getHomeService().normalizeName(homeName) + "'."
        );
    }

    private ItemStack createHomeButton(String homeName, HomeLocation homeLocation) {
        ItemStack item = new ItemStack(Material.RED_BED);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.displayName(Component.text(homeName, NamedTextColor.AQUA));
        meta.lore(List.of(
                detailLine("World: ", homeLocation.worldName()),
                detailLine("X: ", formatCoordinate(homeLocation.x())),
                detailLine("Y: ", formatCoordinate(homeLocation.y())),
                detailLine("Z: ", formatCoordinate(homeLocation.z())),
                Component.text("Click to teleport.", NamedTextColor.GREEN)
        ));
        // The map key of the home is tagged here and read back by handleClick to choose the
        // teleport target.
        meta.getPersistentDataContainer().set(homeNameKey, PersistentDataType.STRING, homeName);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createActionButton(Material material, Component name, String action, Component... loreLines) {
        ItemStack item = createDisplayItem(material, name, loreLines);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createDisplayItem(Material material, Component name, Component... loreLines) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }

        meta.displayName(name);
        meta.lore(List.of(loreLines));
        item.setItemMeta(meta);
        return item;
    }

    private void decorateNavigation(Inventory inventory) {
        ItemStack filler = createDisplayItem(
                Material.GRAY_STAINED_GLASS_PANE,
                Component.text(" ", NamedTextColor.DARK_GRAY)
        );
        // Covers slots 45 through 53 inclusive, the nine slots of the bottom row.
        for (int slot = PREVIOUS_SLOT; slot <= NEXT_SLOT; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Returns null when the item has no meta or holds no string under the key.
     */
    private String getString(ItemStack item, NamespacedKey key) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    private <T> List<T> getPageEntries(int page, List<T> entries) {
        // Page 1 starts at index 45, e.g. 50 entries give subList(45, 50); the sublist is a view
        // of the list openMenu builds fresh on each call.
        int fromIndex = page * CONTENT_SLOTS;
        if (fromIndex >= entries.size()) {
            return List.of();
        }
        int toIndex = Math.min(fromIndex + CONTENT_SLOTS, entries.size());
        return entries.subList(fromIndex, toIndex);
    }

    private int normalizePage(int requestedPage, int totalItems) {
        int maxPage = totalItems == 0 ? 0 : (totalItems - 1) / CONTENT_SLOTS;
        // Clamps to 0..maxPage, e.g. requested -1 becomes 0 and requested 3 with 46 homes becomes
        // 1.
        return Math.max(0, Math.min(requestedPage, maxPage));
    }

    private String formatCoordinate(double value) {
        // Rounds to one decimal place, e.g. 12.345 becomes 123.45, rounds to 123, then 12.3.
        return String.valueOf(Math.round(value * 10.0) / 10.0);
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
