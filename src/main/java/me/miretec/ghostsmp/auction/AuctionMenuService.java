/*
 * Builds and drives the auction house chest menus: a main hub, paged browse, "your items" and
 * sell-history lists, and a create screen that takes one item as input. Each inventory is owned by
 * an AuctionMenuHolder that records which view it is and its page. The open methods load data from
 * AuctionService, clamp the page, fill the content slots and add navigation. Buttons carry an
 * action string and listing items carry a listing id in their persistent data, and the click
 * handlers dispatch on those tags rather than on slot numbers. handleClick, handleDrag and
 * handleClose ignore any inventory whose top holder is not an AuctionMenuHolder.
 */
package me.miretec.ghostsmp.auction;

import java.util.ArrayList;
import java.util.List;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Keeps no per-player state of its own. A menu's view and page live in its holder, and an item
 * waiting to be listed lives only in the create inventory's input slot until it is confirmed or
 * returned.
 */
public final class AuctionMenuService {

    /**
     * Three rows of nine slots. The create menu uses the same size.
     */
    private static final int MAIN_MENU_SIZE = 27;
    /**
     * Six rows of nine: slots 0–44 hold page content and the last row, 45–53, holds navigation.
     */
    private static final int PAGED_MENU_SIZE = 54;
    private static final int CREATE_MENU_SIZE = 27;

    /**
     * Serves as both the page size and the first slot of the navigation row, so page n shows
     * entries n*45 to n*45+44.
     */
    private static final int CONTENT_SLOTS = 45;

    /**
     * Browse, your items and history sit in the middle row of the 27-slot main menu. Create sits
     * at the centre of the bottom row.
     */
    private static final int MAIN_BROWSE_SLOT = 11;
    private static final int MAIN_MY_ITEMS_SLOT = 13;
    private static final int MAIN_HISTORY_SLOT = 15;
    private static final int MAIN_CREATE_SLOT = 22;

    /**
     * Previous is the first slot of the navigation row, back the centre and next the last. The
     * create button sits just right of back.
     */
    private static final int NAV_PREVIOUS_SLOT = 45;
    private static final int NAV_BACK_SLOT = 49;
    private static final int NAV_NEXT_SLOT = 53;
    private static final int MY_ITEMS_CREATE_SLOT = 50;

    /**
     * Info, input and confirm share the middle row of the create menu, and back is centred in its
     * bottom row.
     */
    private static final int CREATE_INPUT_SLOT = 13;
    private static final int CREATE_INFO_SLOT = 11;
    private static final int CREATE_CONFIRM_SLOT = 15;
    private static final int CREATE_BACK_SLOT = 22;

    private final GhostSMP plugin;
    private final AuctionService auctionService;
    /**
     * Both keys are namespaced to the plugin. getAction and getListingId read them to tell buttons
     * and listing items apart from plain filler.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey listingIdKey;

    public AuctionMenuService(GhostSMP plugin, AuctionService auctionService) {
        this.plugin = plugin;
        this.auctionService = auctionService;
        this.actionKey = new NamespacedKey(plugin, "auction_action");
        this.listingIdKey = new NamespacedKey(plugin, "auction_listing_id");
    }

    public void openMainMenu(Player player) {
        AuctionMenuHolder holder = new AuctionMenuHolder(
                AuctionView.MAIN,
                MAIN_MENU_SIZE,
                Component.text("Auction House", NamedTextColor.GOLD),
                0
        );
        Inventory inventory = holder.getInventory();
        // Fills every slot with filler first, then the four buttons overwrite their slots. Clicks
        // on the remaining panes find no action and do nothing.
        decorateRow(inventory, 0, MAIN_MENU_SIZE - 1, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(MAIN_BROWSE_SLOT, createButton(
                Material.CHEST,
                Component.text("Browse Listings", NamedTextColor.YELLOW),
                "open_browse",
                Component.text("View everything currently for sale.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_MY_ITEMS_SLOT, createButton(
                Material.ENDER_CHEST,
                Component.text("Your Items", NamedTextColor.AQUA),
                "open_my_items",
                Component.text("Manage your active and expired auction listings.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_HISTORY_SLOT, createButton(
                Material.WRITABLE_BOOK,
                Component.text("Sell History", NamedTextColor.GREEN),
                "open_history",
                Component.text("See every auction item you have sold.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_CREATE_SLOT, createButton(
                Material.EMERALD,
                Component.text("Create Listing", NamedTextColor.GREEN),
                "open_create",
                Component.text("Add an item and choose a price.", NamedTextColor.GRAY)
        ));

        player.openInventory(inventory);
    }

    public void openBrowseMenu(Player player, int requestedPage) {
        List<AuctionListing> listings = auctionService.getActiveListings();
        // Clamps a stale or out-of-range page. With 46 listings the last page is 1, so a request
        // for page 5 shows page 1 and page -1 shows page 0.
        int page = normalizePage(requestedPage, listings.size());
        AuctionMenuHolder holder = new AuctionMenuHolder(
                AuctionView.BROWSE,
                PAGED_MENU_SIZE,
                Component.text("Auction Listings", NamedTextColor.GOLD),
                page
        );
        Inventory inventory = holder.getInventory();
        populateBrowseContents(inventory, page, listings);
        // false leaves slot 50 as filler, since only your-items offers a create button.
        addPagedNavigation(inventory, page, listings.size(), false);
        player.openInventory(inventory);
    }

    public void openMyItemsMenu(Player player, int requestedPage) {
        List<AuctionListing> listings = auctionService.getListingsForSeller(player.getUniqueId());
        int page = normalizePage(requestedPage, listings.size());
        AuctionMenuHolder holder = new AuctionMenuHolder(
                AuctionView.MY_ITEMS,
                PAGED_MENU_SIZE,
                Component.text("Your Auction Items", NamedTextColor.AQUA),
                page
        );
        Inventory inventory = holder.getInventory();
        populateMyItemsContents(inventory, page, listings);
        addPagedNavigation(inventory, page, listings.size(), true);
        // addPagedNavigation already placed a create button here because of the true flag. This
        // call sets the slot again, so this lore is the one shown.
        inventory.setItem(MY_ITEMS_CREATE_SLOT, createButton(
                Material.EMERALD,
                Component.text("Create Listing", NamedTextColor.GREEN),
                "open_create",
                Component.text("Move an item in and set its price.", NamedTextColor.GRAY)
        ));
        player.openInventory(inventory);
    }

    public void openHistoryMenu(Player player, int requestedPage) {
        List<AuctionSaleRecord> records = auctionService.getSaleHistory(player.getUniqueId());
        int page = normalizePage(requestedPage, records.size());
        AuctionMenuHolder holder = new AuctionMenuHolder(
                AuctionView.HISTORY,
                PAGED_MENU_SIZE,
                Component.text("Auction Sell History", NamedTextColor.GREEN),
                page
        );
        Inventory inventory = holder.getInventory();
        populateHistoryContents(inventory, page, records);
        addPagedNavigation(inventory, page, records.size(), false);
        player.openInventory(inventory);
    }

    public void openCreateMenu(Player player) {
        AuctionMenuHolder holder = new AuctionMenuHolder(
                AuctionView.CREATE,
                CREATE_MENU_SIZE,
                Component.text("Create Auction Listing", NamedTextColor.GOLD),
                0
        );
        Inventory inventory = holder.getInventory();
        // Only the bottom row (18–26) gets filler. The input slot 13 must stay empty so an item
        // can be placed there.
        decorateRow(inventory, 18, CREATE_MENU_SIZE - 1, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(CREATE_INFO_SLOT, createDisplayItem(
                Material.PAPER,
                Component.text("How It Works", NamedTextColor.YELLOW),
                Component.text("Click an item in your inventory to move it here.", NamedTextColor.GRAY),
                Component.text("Then click confirm and type a price in chat.", NamedTextColor.GRAY),
                Component.text("Type cancel in chat to abort.", NamedTextColor.DARK_GRAY)
        ));
        inventory.setItem(CREATE_CONFIRM_SLOT, createButton(
                Material.EMERALD,
                Component.text("Confirm Listing", NamedTextColor.GREEN),
                "confirm_create",
                Component.text("Start price entry in chat.", NamedTextColor.GRAY)
        ));
        inventory.setItem(CREATE_BACK_SLOT, createButton(
                Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_my_items",
                Component.text("Return to your auction items.", NamedTextColor.GRAY)
        ));

        player.openInventory(inventory);
    }

    public void handleClick(InventoryClickEvent event) {
        // Every later branch relies on this holder for the view and page the menu was opened with.
        if (!(event.getView().getTopInventory().getHolder() instanceof AuctionMenuHolder holder)) {
            return;
        }
        if (!(event.getWhoClicked() instanceof Player player)) {
            // A non-player clicker is blocked outright, because the handlers below need a Player
            // to message and give items to.
            event.setCancelled(true);
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        // Raw slots from 0 up to the top size belong to the menu. They are always cancelled so
        // nothing can be taken out, and the click is turned into a menu action instead.
        if (rawSlot >= 0 && rawSlot < topInventory.getSize()) {
            event.setCancelled(true);
            handleTopInventoryClick(player, holder, rawSlot);
            return;
        }

        // Negative raw slots are clicks outside the window
        if (rawSlot < 0) {
            event.setCancelled(true);
            return;
        }

        // In the create view, clicks in the player's own inventory are cancelled and then replayed
        // by hand as a move into the input slot.
        if (holder.getView() == AuctionView.CREATE) {
            event.setCancelled(true);
            handleCreateInventoryInput(player, topInventory, event);
            return;
        }

        // Outside the create menu, only plain clicks are allowed in the player's own inventory
        if (!isSupportedPlayerInventoryPlacementClick(event.getClick())) {
            // Plain left and right clicks stay allowed so a buyer can put a purchased item from
            // the cursor into their inventory. Shift-clicks, number keys and similar clicks are
            // cancelled, since they could move a stack into the menu.
            event.setCancelled(true);
        }
    }

    public void handleDrag(InventoryDragEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof AuctionMenuHolder holder)) {
            return;
        }
        // The create menu accepts items only through handleCreateInventoryInput, so any drag there
        // is cancelled, even one that stays within the player's inventory.
        if (holder.getView() == AuctionView.CREATE) {
            event.setCancelled(true);
            return;
        }

        int topInventorySize = event.getView().getTopInventory().getSize();
        // A drag lying entirely in the player's own inventory is allowed. Touching even one menu
        // slot cancels the whole drag.
        boolean touchesAuctionInventory = event.getRawSlots().stream()
                .anyMatch(rawSlot -> rawSlot >= 0 && rawSlot < topInventorySize);
        if (touchesAuctionInventory) {
            event.setCancelled(true);
        }
    }

    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof AuctionMenuHolder holder)) {
            return;
        }
        // Only the create view holds a player-owned item, so closing any other view needs no
        // cleanup.
        if (holder.getView() != AuctionView.CREATE) {
            return;
        }
        if (!(event.getPlayer() instanceof Player player)) {
            return;
        }

        // Return an unconfirmed input item to the player
        ItemStack itemStack = event.getInventory().getItem(CREATE_INPUT_SLOT);
        if (itemStack != null && itemStack.getType() != Material.AIR) {
            InventoryUtils.giveOrDrop(player, itemStack);
            event.getInventory().setItem(CREATE_INPUT_SLOT, null);
        }
    }

    private void handleTopInventoryClick(Player player, AuctionMenuHolder holder, int rawSlot) {
        Inventory inventory = holder.getInventory();
        // Top-inventory raw slots match the slot indices of the holder's inventory, so rawSlot can
        // be used directly here.
        ItemStack clickedItem = inventory.getItem(rawSlot);
        // Empty slots, including an empty input slot in the create view, produce no action.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        switch (holder.getView()) {
            case MAIN -> handleMainMenuClick(player, clickedItem);
            // Browse needs the inventory and slot so that a successful purchase can clear just
            // that one slot.
            case BROWSE -> handleBrowseMenuClick(player, inventory, holder.getPage(), rawSlot, clickedItem);
            case MY_ITEMS -> handleMyItemsMenuClick(player, holder.getPage(), clickedItem);
            case HISTORY -> handleHistoryMenuClick(player, holder.getPage(), clickedItem);
            case CREATE -> handleCreateMenuClick(player, inventory, rawSlot, clickedItem);
            default -> {
            }
        }
    }

    private void handleMainMenuClick(Player player, ItemStack clickedItem) {
        String action = getAction(clickedItem);
        if (action == null) {
            return;
        }
        switch (action) {
            case "open_browse" -> openBrowseMenu(player, 0);
            case "open_my_items" -> openMyItemsMenu(player, 0);
            case "open_history" -> openHistoryMenu(player, 0);
            case "open_create" -> openCreateMenu(player);
            default -> {
            }
        }
    }

    private void handleBrowseMenuClick(Player player, Inventory inventory, int currentPage, int rawSlot, ItemStack clickedItem) {
        // Navigation buttons carry an action tag and listing items carry a listing id, so checking
        // the action first keeps the two kinds of click apart.
        String action = getAction(clickedItem);
        if (action != null) {
            switch (action) {
                case "previous_page" -> openBrowseMenu(player, currentPage - 1);
                case "next_page" -> openBrowseMenu(player, currentPage + 1);
                case "open_main" -> openMainMenu(player);
                default -> {
                }
            }
            return;
        }

        String listingId = getListingId(clickedItem);
        if (listingId == null) {
            return;
        }
        // The purchased stack is placed with setItemOnCursor, which would replace anything already
        // held. An item still on the cursor must be put down before another purchase.
        if (!isCursorEmpty(player)) {
            player.sendMessage(MessageUtils.error("Place the item on your cursor before buying another listing."));
            return;
        }

        AuctionPurchaseResult result = auctionService.buyListing(player, listingId);
        switch (result.status()) {
            case SUCCESS -> {
                AuctionListing listing = result.listing();
                // The item goes to the cursor, not the inventory. The player then drops it into
                // their own inventory with a plain click, which handleClick permits.
                player.setItemOnCursor(listing.getItemStack());
                // Clears only the bought slot instead of reopening, so the other listings keep
                // their positions during the session.
                inventory.setItem(rawSlot, null);
                player.sendMessage(MessageUtils.success("Purchased listing for "
                        + plugin.getCurrencySymbol()
                        + MessageUtils.formatAmount(listing.getPrice())
                        + ". Place it in your inventory."));
            }
            case OWN_LISTING -> player.sendMessage(MessageUtils.error("You cannot buy your own auction listing."));
            case INSUFFICIENT_FUNDS -> player.sendMessage(MessageUtils.error("You do not have enough money to buy that listing."));
            case EXPIRED -> {
                player.sendMessage(MessageUtils.error("That listing has expired and can no longer be purchased."));
                // Reopening reloads the active listings, and normalizePage pulls the page back if
                // it no longer exists.
                openBrowseMenu(player, currentPage);
            }
            case NOT_FOUND -> {
                player.sendMessage(MessageUtils.error("That listing is no longer available."));
                openBrowseMenu(player, currentPage);
            }
            default -> {
            }
        }
    }

    private void handleMyItemsMenuClick(Player player, int currentPage, ItemStack clickedItem) {
        String action = getAction(clickedItem);
        if (action != null) {
            switch (action) {
                case "previous_page" -> openMyItemsMenu(player, currentPage - 1);
                case "next_page" -> openMyItemsMenu(player, currentPage + 1);
                case "open_main" -> openMainMenu(player);
                case "open_create" -> openCreateMenu(player);
                default -> {
                }
            }
            return;
        }

        String listingId = getListingId(clickedItem);
        if (listingId == null) {
            return;
        }

        // The same call serves both cancelling an active listing and claiming an expired one, as
        // the messages below show.
        AuctionCancelResult result = auctionService.cancelListing(player, listingId);
        switch (result.status()) {
            case SUCCESS -> {
                // Expiry is checked against the current time only to pick the message. The listing
                // was handled the same way in either case.
                if (result.listing().isExpired(System.currentTimeMillis())) {
                    player.sendMessage(MessageUtils.success("Your expired auction listing was returned."));
                } else {
                    player.sendMessage(MessageUtils.success("Your auction listing was cancelled and returned."));
                }
                // Reopening reloads the seller's listings so the returned item disappears from the
                // page.
                openMyItemsMenu(player, currentPage);
            }
            // Leaves the menu open unchanged, since the listing still exists.
            case NOT_OWNER -> player.sendMessage(MessageUtils.error("You can only manage your own auction listings."));
            case NOT_FOUND -> {
                player.sendMessage(MessageUtils.error("That listing is no longer available."));
                openMyItemsMenu(player, currentPage);
            }
            default -> {
            }
        }
    }

    private void handleHistoryMenuClick(Player player, int currentPage, ItemStack clickedItem) {
        String action = getAction(clickedItem);
        if (action == null) {
            return;
        }
        switch (action) {
            case "previous_page" -> openHistoryMenu(player, currentPage - 1);
            case "next_page" -> openHistoryMenu(player, currentPage + 1);
            case "open_main" -> openMainMenu(player);
            default -> {
            }
        }
    }

    private void handleCreateMenuClick(Player player, Inventory inventory, int rawSlot, ItemStack clickedItem) {
        // Clicking a filled input slot gives the item back through giveOrDrop, which is the only
        // way to swap in a different item.
        if (rawSlot == CREATE_INPUT_SLOT) {
            ItemStack inputItem = inventory.getItem(CREATE_INPUT_SLOT);
            if (inputItem != null && inputItem.getType() != Material.AIR) {
                InventoryUtils.giveOrDrop(player, inputItem);
                inventory.setItem(CREATE_INPUT_SLOT, null);
            }
            return;
        }

        String action = getAction(clickedItem);
        if (action == null) {
            return;
        }

        switch (action) {
            case "confirm_create" -> confirmCreateListing(player, inventory);
            // Opening another menu closes this one. handleClose then returns any item still in the
            // input slot.
            case "open_my_items" -> openMyItemsMenu(player, 0);
            default -> {
            }
        }
    }

    private void handleCreateInventoryInput(Player player, Inventory topInventory, InventoryClickEvent event) {
        // Only left, right and shift clicks are turned into a move. Number keys, drops and the
        // like do nothing, because the event was already cancelled.
        if (event.getClickedInventory() == null || !isSupportedPlayerInventoryClick(event.getClick())) {
            return;
        }

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        // The input slot holds a single stack. A second item is refused rather than swapped, so
        // the first is never lost.
        if (topInventory.getItem(CREATE_INPUT_SLOT) != null && topInventory.getItem(CREATE_INPUT_SLOT).getType() != Material.AIR) {
            player.sendMessage(MessageUtils.error("Remove the current item first."));
            return;
        }

        // Move the clicked stack from the player's inventory into the input slot
        topInventory.setItem(CREATE_INPUT_SLOT, clickedItem.clone());
        // event.getSlot() is the index within the clicked (player) inventory, unlike the raw slot.
        // The whole stack moves even on a right click.
        event.getClickedInventory().setItem(event.getSlot(), null);
    }

    private void confirmCreateListing(Player player, Inventory inventory) {
        ItemStack inputItem = inventory.getItem(CREATE_INPUT_SLOT);
        if (inputItem == null || inputItem.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Add an item before confirming the listing."));
            return;
        }

        // The slot is emptied before the inventory closes. Otherwise handleClose would also return
        // the item just handed to the pending listing, and the player would keep a copy.
        inventory.setItem(CREATE_INPUT_SLOT, null);
        if (!auctionService.beginPendingListing(player, inputItem)) {
            // If a price prompt is already running the item is not listed, so it goes back to the
            // player.
            InventoryUtils.giveOrDrop(player, inputItem);
            player.sendMessage(MessageUtils.error("Finish your current auction price prompt first."));
            return;
        }

        // This close fires handleClose, which finds the input slot empty and gives nothing back.
        player.closeInventory();
        player.sendMessage(MessageUtils.info("Type the price for your auction item in chat."));
        player.sendMessage(MessageUtils.info("Type 'cancel' to stop listing the item."));
    }

    private void populateBrowseContents(Inventory inventory, int page, List<AuctionListing> listings) {
        List<AuctionListing> pageListings = getPageEntries(page, listings);
        if (pageListings.isEmpty()) {
            // Slot 22 is roughly the centre of the content area. The barrier has no tags, so
            // clicking it does nothing.
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Active Listings", NamedTextColor.RED),
                    Component.text("There are no items for sale right now.", NamedTextColor.GRAY)
            ));
            return;
        }

        // Content fills slots 0 to 44 in list order. A partial page leaves the later slots empty.
        for (int index = 0; index < pageListings.size(); index++) {
            inventory.setItem(index, createBrowseListingItem(pageListings.get(index)));
        }
    }

    private void populateMyItemsContents(Inventory inventory, int page, List<AuctionListing> listings) {
        List<AuctionListing> pageListings = getPageEntries(page, listings);
        if (pageListings.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Auction Items", NamedTextColor.RED),
                    Component.text("Create a listing to see it here.", NamedTextColor.GRAY)
            ));
            return;
        }

        for (int index = 0; index < pageListings.size(); index++) {
            inventory.setItem(index, createMyListingItem(pageListings.get(index)));
        }
    }

    private void populateHistoryContents(Inventory inventory, int page, List<AuctionSaleRecord> records) {
        List<AuctionSaleRecord> pageRecords = getPageEntries(page, records);
        if (pageRecords.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Sales Yet", NamedTextColor.RED),
                    Component.text("Completed auction sales will appear here.", NamedTextColor.GRAY)
            ));
            return;
        }

        for (int index = 0; index < pageRecords.size(); index++) {
            inventory.setItem(index, createHistoryItem(pageRecords.get(index)));
        }
    }

    private void addPagedNavigation(Inventory inventory, int page, int totalItems, boolean includeCreateButton) {
        // Fills 45–53 first. Buttons then replace the filler, and previous or next stays filler
        // when there is no such page.
        decorateRow(inventory, CONTENT_SLOTS, NAV_NEXT_SLOT, Material.GRAY_STAINED_GLASS_PANE);

        if (page > 0) {
            inventory.setItem(NAV_PREVIOUS_SLOT, createButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }
        inventory.setItem(NAV_BACK_SLOT, createButton(
                Material.BOOK,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_main"
        ));

        // Index of the last page. For 90 items (90-1)/45 = 1, so pages 0 and 1 exist, and 91 items
        // gives page 2. Zero items still counts as page 0.
        int maxPage = totalItems == 0 ? 0 : (totalItems - 1) / CONTENT_SLOTS;
        if (page < maxPage) {
            inventory.setItem(NAV_NEXT_SLOT, createButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }

        if (includeCreateButton) {
            inventory.setItem(MY_ITEMS_CREATE_SLOT, createButton(
                    Material.EMERALD,
                    Component.text("Create Listing", NamedTextColor.GREEN),
                    "open_create",
                    Component.text("Add a new item to the auction house.", NamedTextColor.GRAY)
            ));
        }
    }

    private ItemStack createBrowseListingItem(AuctionListing listing) {
        // The listing's own stack gets the extra lore and the listing id, then is shown directly
        // in the menu.
        ItemStack itemStack = listing.getItemStack();
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        // Existing lore is copied and kept, with the auction details appended below a blank line.
        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(detailLine("Seller: ", listing.getSellerName()));
        lore.add(detailLine("Price: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(listing.getPrice())));
        lore.add(detailLine("Listed: ", DateTimeUtils.formatTimestamp(listing.getCreatedAt())));
        lore.add(detailLine("Expires In: ", formatTimeUntil(listing.getExpiresAt())));
        lore.add(Component.text("Click to buy this listing.", NamedTextColor.GREEN));

        meta.lore(lore);
        // Clicks find the listing by this id, not by slot, so a purchase targets the right listing
        // whatever the page layout.
        meta.getPersistentDataContainer().set(listingIdKey, PersistentDataType.STRING, listing.getId());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createMyListingItem(AuctionListing listing) {
        ItemStack itemStack = listing.getItemStack();
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(detailLine("Price: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(listing.getPrice())));
        lore.add(detailLine("Listed: ", DateTimeUtils.formatTimestamp(listing.getCreatedAt())));

        // An expired listing shows its claim deadline and counts down to it. An active one counts
        // down to expiry.
        if (listing.isExpired(System.currentTimeMillis())) {
            lore.add(detailLine("Status: ", "Expired"));
            lore.add(detailLine("Claim By: ", DateTimeUtils.formatTimestamp(listing.getClaimDeadline())));
            lore.add(detailLine("Deletes In: ", formatTimeUntil(listing.getClaimDeadline())));
            lore.add(Component.text("Click to claim this expired item.", NamedTextColor.YELLOW));
        } else {
            lore.add(detailLine("Status: ", "Active"));
            lore.add(detailLine("Expires In: ", formatTimeUntil(listing.getExpiresAt())));
            lore.add(Component.text("Click to cancel and return this item.", NamedTextColor.YELLOW));
        }

        meta.lore(lore);
        meta.getPersistentDataContainer().set(listingIdKey, PersistentDataType.STRING, listing.getId());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private ItemStack createHistoryItem(AuctionSaleRecord record) {
        ItemStack itemStack = record.getItemStack();
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        // History entries get no id tag, so clicking a sale record does nothing.
        lore.add(detailLine("Sold For: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(record.getPrice())));
        lore.add(detailLine("Buyer: ", record.getBuyerName()));
        lore.add(detailLine("Sold At: ", DateTimeUtils.formatTimestamp(record.getSoldAt())));

        meta.lore(lore);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Every button stores its action string. Without meta the bare item carries no action and
     * clicks on it are ignored.
     */
    private ItemStack createButton(Material material, Component name, String action, Component... loreLines) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        if (loreLines.length > 0) {
            meta.lore(List.of(loreLines));
        }
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Same as createButton but untagged, used for filler, info and empty-page markers.
     */
    private ItemStack createDisplayItem(Material material, Component name, Component... loreLines) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        if (loreLines.length > 0) {
            meta.lore(List.of(loreLines));
        }
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Returns null for an untagged item, which the handlers read as "not a button".
     */
    private String getAction(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    private String getListingId(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }
        return meta.getPersistentDataContainer().get(listingIdKey, PersistentDataType.STRING);
    }

    /**
     * The range is inclusive on both ends, e.g. 45 to 53 fills all nine navigation slots.
     */
    private void decorateRow(Inventory inventory, int fromSlot, int toSlot, Material material) {
        ItemStack filler = createDisplayItem(material, Component.text(" ", NamedTextColor.DARK_GRAY));
        for (int slot = fromSlot; slot <= toSlot; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Returns an empty list past the end so callers show the empty-page marker. Otherwise it
     * returns a subList view, e.g. page 1 of 46 entries covers index 45 only.
     */
    private <T> List<T> getPageEntries(int page, List<T> entries) {
        int fromIndex = page * CONTENT_SLOTS;
        if (fromIndex >= entries.size()) {
            return List.of();
        }
        int toIndex = Math.min(fromIndex + CONTENT_SLOTS, entries.size());
        return entries.subList(fromIndex, toIndex);
    }

    /**
     * Clamps to 0 from below after the upper clamp, so an empty list always gives page 0.
     */
    private int normalizePage(int requestedPage, int totalItems) {
        int maxPage = totalItems == 0 ? 0 : (totalItems - 1) / CONTENT_SLOTS;
        return Math.max(0, Math.min(requestedPage, maxPage));
    }

    /**
     * Shift variants are included for the create view, where the click is cancelled and handled
     * here, so nothing moves on its own.
     */
    private boolean isSupportedPlayerInventoryClick(ClickType clickType) {
        return clickType == ClickType.LEFT
                || clickType == ClickType.RIGHT
                || clickType == ClickType.SHIFT_LEFT
                || clickType == ClickType.SHIFT_RIGHT;
    }

    /**
     * Used outside the create view, where the event is not cancelled and the click takes effect
     * normally.
     */
    private boolean isSupportedPlayerInventoryPlacementClick(ClickType clickType) {
        return clickType == ClickType.LEFT || clickType == ClickType.RIGHT;
    }

    private boolean isCursorEmpty(Player player) {
        ItemStack cursorItem = player.getItemOnCursor();
        // A null cursor is treated the same as air.
        return cursorItem == null || cursorItem.getType() == Material.AIR;
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    private String formatTimeUntil(long timestamp) {
        // Time already past shows as zero, e.g. an expiry 5 seconds ago is formatted from 0 ms
        // rather than -5000 ms.
        return DurationUtils.formatDurationMillis(Math.max(0L, timestamp - System.currentTimeMillis()));
    }
}
