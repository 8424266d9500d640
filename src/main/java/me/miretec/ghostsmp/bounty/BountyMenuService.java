/*
 * Builds and drives a paged chest menu of active bounties, highest first. openBounties fetches the
 * sorted list, clamps the page, fills the top five rows with player heads and the bottom row with
 * navigation, then opens a fresh inventory owned by a BountyMenuHolder. The click and drag
 * handlers recognise the menu by that holder type and cancel every interaction. They act only on
 * buttons whose metadata carries an action tag under actionKey, and each action reopens the menu
 * at another page. Apart from the page number stored in the holder, nothing is kept between opens.
 */
package me.miretec.ghostsmp.bounty;

import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataType;

public final class BountyMenuService {

    /**
     * Six rows of nine slots; the top five rows (slots 0-44) hold bounty heads and the last row
     * (45-53) holds navigation.
     */
    private static final int MENU_SIZE = 54;
    private static final int CONTENT_SLOTS = 45;
    private static final int PREV_SLOT = 45;
    private static final int INFO_SLOT = 49;
    private static final int NEXT_SLOT = 53;

    private final GhostSMP plugin;
    /**
     * Key under which buttons store their action string; getAction reads it back to decide what a
     * click does.
     */
    private final NamespacedKey actionKey;

    public BountyMenuService(GhostSMP plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "bounty_action");
    }

    /**
     * The list is re-read on every open, so paging and refresh show current bounties.
     */
    public void openBounties(Player player, int requestedPage) {
        List<BountyEntry> bounties = plugin.getBountyService().getSortedBounties();
        int page = normalizePage(requestedPage, bounties.size());
        BountyMenuHolder holder = new BountyMenuHolder(MENU_SIZE, Component.text("Active Bounties", NamedTextColor.GOLD), page);
        Inventory inventory = holder.getInventory();

        populateBounties(inventory, page, bounties);
        addNavigation(inventory, page, bounties.size());

        player.openInventory(inventory);
    }

    public void handleClick(InventoryClickEvent event) {
        // Checking the top inventory's holder, not the clicked inventory, also catches clicks in
        // the player's own inventory while the menu is open.
        if (!(event.getView().getTopInventory().getHolder() instanceof BountyMenuHolder holder)) {
            return;
        }

        // Cancelled before any other check so nothing can be moved in or out, even for clicks that
        // are ignored below.
        event.setCancelled(true);

        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int slot = event.getRawSlot();
        // Raw slots at or beyond the top inventory size belong to the player's inventory and are
        // ignored.
        if (slot < 0 || slot >= event.getView().getTopInventory().getSize()) {
            return;
        }

        ItemStack clickedItem = event.getView().getTopInventory().getItem(slot);
        if (clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }

        // Only buttons made by createButton carry an action; bounty heads and filler panes yield
        // null here.
        String action = getAction(clickedItem);
        if (action == null) {
            return;
        }

        switch (action) {
            // No bounds check is needed here: openBounties clamps the page, so a page that no
            // longer exists after bounties are claimed falls back to the last one.
            case "previous_page" -> openBounties(player, holder.getPage() - 1);
            case "next_page" -> openBounties(player, holder.getPage() + 1);
            case "refresh" -> openBounties(player, holder.getPage());
            default -> {
            }
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        // Any drag while the menu is on top is cancelled, whichever slots it covers.
        if (event.getView().getTopInventory().getHolder() instanceof BountyMenuHolder) {
            event.setCancelled(true);
        }
    }

    private void populateBounties(Inventory inventory, int page, List<BountyEntry> bounties) {
        List<BountyEntry> pageEntries = getPageEntries(page, bounties);
        // With no entries on the page, a barrier sits in slot 22, the centre of the five content
        // rows.
        if (pageEntries.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Active Bounties", NamedTextColor.RED),
                    Component.text("Use /bounty <player> <amount> to place one.", NamedTextColor.GRAY)
            ));
            return;
        }

        // Ranks continue across pages: page 1 starts at 1*45+1 = 46, so slot 0 shows #46.
        int baseRank = page * CONTENT_SLOTS + 1;
        for (int index = 0; index < pageEntries.size(); index++) {
            inventory.setItem(index, createBountyItem(pageEntries.get(index), baseRank + index));
        }
    }

    private void addNavigation(Inventory inventory, int page, int totalItems) {
        // The whole bottom row is filled with panes first; the buttons below then overwrite slots
        // 45, 49 and 53, and an arrow that is not added leaves its pane in place.
        decorateRow(inventory, PREV_SLOT, NEXT_SLOT, Material.GRAY_STAINED_GLASS_PANE);

        if (page > 0) {
            inventory.setItem(PREV_SLOT, createButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }

        // This is the zero-based index of the last page: 0 or 45 bounties give 0, 46 give 1. The
        // label adds one, so an empty list shows Page 1/1.
        int totalPages = totalItems == 0 ? 0 : ((totalItems - 1) / CONTENT_SLOTS);
        inventory.setItem(INFO_SLOT, createButton(
                Material.PAPER,
                Component.text("Page " + (page + 1) + "/" + (totalPages + 1), NamedTextColor.GOLD),
                "refresh",
                Component.text("Active bounties: " + totalItems, NamedTextColor.GRAY),
                Component.text("Click to refresh this page.", NamedTextColor.DARK_GRAY)
        ));

        if (page < totalPages) {
            inventory.setItem(NEXT_SLOT, createButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }
    }

    private ItemStack createBountyItem(BountyEntry bounty, int rank) {
        ItemStack item = new ItemStack(Material.PLAYER_HEAD);
        ItemMeta meta = item.getItemMeta();
        // Without meta the head is returned unnamed and without owner or lore.
        if (meta == null) {
            return item;
        }

        if (meta instanceof SkullMeta skullMeta) {
            // The head is bound to the target by UUID, which also works for targets who are
            // offline.
            OfflinePlayer offline = Bukkit.getOfflinePlayer(bounty.getTargetId());
            skullMeta.setOwningPlayer(offline);
        }

        meta.displayName(Component.text("#" + rank + " " + bounty.getTargetName(), NamedTextColor.RED));
        meta.lore(List.of(
                detailLine("Bounty: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(bounty.getAmount())),
                detailLine("Last Updated: ", DateTimeUtils.formatTimestamp(bounty.getUpdatedAt())),
                Component.empty(),
                Component.text("Kill this player to claim the bounty.", NamedTextColor.GRAY),
                Component.text("Use /bounty " + bounty.getTargetName() + " <amount> to add more.", NamedTextColor.DARK_GRAY)
        ));
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createButton(Material material, Component name, String action, Component... lore) {
        // Same look as a display item, plus the action tag that handleClick dispatches on.
        ItemStack item = createDisplayItem(material, name, lore);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // Stored in the item's persistent data container, so the tag travels with the item stack
        // rather than its slot.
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
        if (loreLines.length > 0) {
            meta.lore(List.of(loreLines));
        }
        item.setItemMeta(meta);
        return item;
    }

    /**
     * Returns null for items without meta or without the tag.
     */
    private String getAction(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    private void decorateRow(Inventory inventory, int start, int end, Material material) {
        ItemStack filler = createDisplayItem(material, Component.text(" ", NamedTextColor.DARK_GRAY));
        // Both ends are inclusive: 45 to 53 covers all nine slots of the bottom row.
        for (int slot = start; slot <= end; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    private List<BountyEntry> getPageEntries(int page, List<BountyEntry> bounties) {
        // Page 1 with 50 bounties gives start 45 and end 50; a page past the end yields an empty
        // list.
        int start = page * CONTENT_SLOTS;
        if (start >= bounties.size()) {
            return List.of();
        }
        int end = Math.min(start + CONTENT_SLOTS, bounties.size());
        // A view of the sorted list, not a copy.
        return bounties.subList(start, end);
    }

    private int normalizePage(int requestedPage, int totalItems) {
        // Clamps into 0..last page index; with 50 bounties the last index is 1, so 5 becomes 1 and
        // -1 becomes 0.
        int totalPages = totalItems == 0 ? 0 : ((totalItems - 1) / CONTENT_SLOTS);
        return Math.max(0, Math.min(requestedPage, totalPages));
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }
}
