/*
 * Runs a chest-menu interface for buy orders. It has a main menu, paged lists of all active orders
 * and of the player's own orders, a creation flow (item search, review, enchant editor, then
 * amount and price settings), an order detail screen, and a delivery screen where another player
 * stages matching items. Every screen is an OrderMenuHolder that records its OrderView, page and
 * optional order id, and every clickable button carries an action string or an order id in its
 * persistent data. handleClick reads those tags and dispatches to the open* methods and action
 * methods. Per-player creation state lives in the drafts map. Pending typed input lives in
 * promptTypes: beginPrompt closes the menu, and handlePromptInput applies the text the player
 * types and reopens the right screen. The plugin's order service handles order storage, escrow and
 * payouts, and this class only moves items between the delivery grid and the player.
 */
package me.miretec.ghostsmp.orders;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class OrderMenuService {

    /**
     * A size of 27 is three chest rows and 54 is six. The paged views use the six-row size so five
     * rows can hold entries and the sixth can hold controls.
     */
    private static final int MAIN_MENU_SIZE = 27;
    private static final int PAGED_MENU_SIZE = 54;
    private static final int CREATE_MENU_SIZE = 27;
    private static final int SETTINGS_MENU_SIZE = 27;
    private static final int DETAIL_MENU_SIZE = 27;

    /**
     * Page capacity for every paged view. Slots 0 to 44 hold entries, and it is the divisor in all
     * page arithmetic, so 46 entries make two pages.
     */
    private static final int CONTENT_SLOTS = 45;
    private static final int MAIN_BROWSE_SLOT = 11;
    private static final int MAIN_YOUR_ORDERS_SLOT = 13;
    private static final int MAIN_CREATE_SLOT = 15;
    private static final int MAIN_BALANCE_SLOT = 22;

    /**
     * Bottom-row slots of the six-row menus: far left, centre and far right of the row that starts
     * at slot 45.
     */
    private static final int NAV_PREVIOUS_SLOT = 45;
    private static final int NAV_BACK_SLOT = 49;
    private static final int NAV_NEXT_SLOT = 53;

    /**
     * Search and clear sit either side of the centre back button in the item-search bottom row.
     * The enchant clear button reuses slot 48 in the enchant view.
     */
    private static final int SEARCH_BUTTON_SLOT = 48;
    private static final int SEARCH_CLEAR_SLOT = 50;
    private static final int CREATE_ENCHANT_SLOT = 11;
    private static final int CREATE_ITEM_SLOT = 13;
    private static final int CREATE_CONFIRM_SLOT = 15;
    private static final int CREATE_BACK_SLOT = 22;
    private static final int ENCHANT_CLEAR_SLOT = 48;

    /**
     * The settings menu puts the total summary in the top row and the price, item and amount in
     * the middle row. Back and confirm overwrite filler panes in the bottom row, which decorate
     * fills from slot 18 to 26.
     */
    private static final int SETTINGS_TOTAL_SLOT = 4;
    private static final int SETTINGS_PRICE_SLOT = 11;
    private static final int SETTINGS_ITEM_SLOT = 13;
    private static final int SETTINGS_AMOUNT_SLOT = 15;
    private static final int SETTINGS_BACK_SLOT = 18;
    private static final int SETTINGS_CONFIRM_SLOT = 22;

    private static final int DETAIL_CANCEL_SLOT = 11;
    private static final int DETAIL_ITEM_SLOT = 13;
    private static final int DETAIL_COLLECT_SLOT = 15;
    private static final int DETAIL_BACK_SLOT = 22;

    /**
     * The delivery grid is slots 0 through DELIVERY_INPUT_END_SLOT inclusive (45 slots). Every
     * add, count, consume and return loop stops at this bound, so the control row at 45 to 53 is
     * never treated as staged items.
     */
    private static final int DELIVERY_INPUT_END_SLOT = 44;
    private static final int DELIVERY_BACK_SLOT = 45;
    private static final int DELIVERY_INFO_SLOT = 49;
    private static final int DELIVERY_CONFIRM_SLOT = 53;

    private final GhostSMP plugin;
    /**
     * Persistent-data keys written onto button items and read back on click. actionKey carries the
     * action string dispatched in handleAction, orderIdKey the order id, materialKey the Material
     * name for select_item, and enchantmentKey the namespaced enchantment key for toggle_enchant.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey orderIdKey;
    private final NamespacedKey materialKey;
    private final NamespacedKey enchantmentKey;
    /**
     * Per-player creation state. getDraft creates an entry lazily, openCreateMenu replaces it with
     * a fresh one, and clearCreationSession removes it, which also happens after a successful
     * order.
     */
    private final Map<UUID, OrderDraft> drafts = new HashMap<>();
    /**
     * A player with an entry here has their next typed input routed to handlePromptInput.
     * beginPrompt adds the entry; cancel, successful input and clearCreationSession remove it.
     * Failed amount or price input leaves it in place so the player can retry.
     */
    private final Map<UUID, PromptType> promptTypes = new HashMap<>();

    public OrderMenuService(GhostSMP plugin) {
        this.plugin = plugin;
        this.actionKey = new NamespacedKey(plugin, "order_action");
        this.orderIdKey = new NamespacedKey(plugin, "order_id");
        this.materialKey = new NamespacedKey(plugin, "order_material");
        this.enchantmentKey = new NamespacedKey(plugin, "order_enchantment");
    }

    /**
     * Fills all 27 slots with filler panes first, then overwrites the four button slots. The
     * balance is read once when the menu opens and is not refreshed while it stays open.
     */
    public void openMainMenu(Player player) {
        OrderMenuHolder holder = new OrderMenuHolder(OrderView.MAIN, MAIN_MENU_SIZE, Component.text("Orders", NamedTextColor.GOLD), 0, null);
        Inventory inventory = holder.getInventory();
        decorate(inventory, 0, 26, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(MAIN_BROWSE_SLOT, createActionButton(
                Material.CHEST,
                Component.text("Browse Orders", NamedTextColor.YELLOW),
                "open_browse",
                Component.text("Deliver items to other players' buy orders.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_YOUR_ORDERS_SLOT, createActionButton(
                Material.ENDER_CHEST,
                Component.text("My Orders", NamedTextColor.AQUA),
                "open_your_orders",
                Component.text("Manage your buy orders and collect delivered items.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_CREATE_SLOT, createActionButton(
                Material.EMERALD,
                Component.text("Create New Order", NamedTextColor.GREEN),
                "open_create",
                Component.text("Search an item, add enchants, then set amount and price.", NamedTextColor.GRAY)
        ));
        inventory.setItem(MAIN_BALANCE_SLOT, createBalanceItem(player));
        player.openInventory(inventory);
    }

    /**
     * Lists active orders in the order the service returns them, one per slot from 0 upward. The
     * page is clamped first: with 100 orders the last page is (100 - 1) / 45 = 2, so a request for
     * page 5 shows page 2. Slot 22, the centre of the entry area, shows a barrier when the page is
     * empty.
     */
    public void openBrowseMenu(Player player, int requestedPage) {
        List<OrderListing> orders = plugin.getOrderService().getActiveOrders();
        int page = normalizePage(requestedPage, orders.size());
        OrderMenuHolder holder = new OrderMenuHolder(OrderView.BROWSE, PAGED_MENU_SIZE, Component.text("Browse Orders", NamedTextColor.YELLOW), page, null);
        Inventory inventory = holder.getInventory();
        List<OrderListing> pageOrders = getPageEntries(page, orders);

        if (pageOrders.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Active Orders", NamedTextColor.RED),
                    Component.text("There are no buy orders to fill right now.", NamedTextColor.GRAY)
            ));
        } else {
            for (int index = 0; index < pageOrders.size(); index++) {
                inventory.setItem(index, createOrderButton(pageOrders.get(index), true));
            }
        }

        addPagedNavigation(inventory, page, orders.size(), "open_main");
        player.openInventory(inventory);
    }

    /**
     * The own-orders list has the same layout as browse. Its buttons say "manage" instead of
     * "deliver", and clicking one opens the detail view instead of the delivery view.
     */
    public void openYourOrdersMenu(Player player, int requestedPage) {
        List<OrderListing> orders = plugin.getOrderService().getOrdersForBuyer(player.getUniqueId());
        int page = normalizePage(requestedPage, orders.size());
        OrderMenuHolder holder = new OrderMenuHolder(OrderView.YOUR_ORDERS, PAGED_MENU_SIZE, Component.text("My Orders", NamedTextColor.AQUA), page, null);
        Inventory inventory = holder.getInventory();
        List<OrderListing> pageOrders = getPageEntries(page, orders);

        if (pageOrders.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Orders", NamedTextColor.RED),
                    Component.text("Create a buy order to see it here.", NamedTextColor.GRAY)
            ));
        } else {
            for (int index = 0; index < pageOrders.size(); index++) {
                inventory.setItem(index, createOrderButton(pageOrders.get(index), false));
            }
        }

        addPagedNavigation(inventory, page, orders.size(), "open_main");
        // This must run after addPagedNavigation. That call filled slots 45 to 53 with panes, and
        // this button replaces the pane at slot 50.
        inventory.setItem(50, createActionButton(
                Material.EMERALD,
                Component.text("Create New Order", NamedTextColor.GREEN),
                "open_create"
        ));
        player.openInventory(inventory);
    }

    /**
     * Starting a new creation discards any earlier draft, including its search text, selected
     * item, amount and price. It also drops a pending prompt so stale typed input is not applied
     * to the new draft.
     */
    public void openCreateMenu(Player player) {
        drafts.put(player.getUniqueId(), new OrderDraft());
        promptTypes.remove(player.getUniqueId());
        openItemSearchMenu(player, 0);
    }

    /**
     * Shows every orderable material that matches the draft's search text, sorted by display name,
     * 45 per page. getDraft creates a draft if none exists, so this view also works when no create
     * session was started first.
     */
    private void openItemSearchMenu(Player player, int requestedPage) {
        OrderDraft draft = getDraft(player);
        List<Material> materials = findMatchingMaterials(draft.getSearchQuery());
        int page = normalizePage(requestedPage, materials.size());
        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.ITEM_SEARCH,
                PAGED_MENU_SIZE,
                Component.text("Create Order: Choose Item", NamedTextColor.GREEN),
                page,
                null
        );
        Inventory inventory = holder.getInventory();
        List<Material> pageMaterials = getPageEntries(page, materials);

        if (pageMaterials.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Items Found", NamedTextColor.RED),
                    Component.text("Try a different search.", NamedTextColor.GRAY)
            ));
        } else {
            for (int index = 0; index < pageMaterials.size(); index++) {
                inventory.setItem(index, createMaterialButton(pageMaterials.get(index)));
            }
        }

        // The bottom row is built here rather than by addPagedNavigation because it also carries
        // the search and clear-search buttons. Panes go in first so that the optional previous,
        // clear and next slots stay filled when their buttons are absent.
        decorate(inventory, NAV_PREVIOUS_SLOT, NAV_NEXT_SLOT, Material.GRAY_STAINED_GLASS_PANE);
        if (page > 0) {
            inventory.setItem(NAV_PREVIOUS_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }

        inventory.setItem(SEARCH_BUTTON_SLOT, createActionButton(
                Material.OAK_SIGN,
                Component.text("Search Items", NamedTextColor.YELLOW),
                "search_items",
                draft.getSearchQuery().isBlank()
                        ? Component.text("Current: All items", NamedTextColor.GRAY)
                        : detailLine("Current: ", draft.getSearchQuery())
        ));
        inventory.setItem(NAV_BACK_SLOT, createActionButton(
                Material.BOOK,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_your_orders"
        ));

        if (!draft.getSearchQuery().isBlank()) {
            inventory.setItem(SEARCH_CLEAR_SLOT, createActionButton(
                    Material.BARRIER,
                    Component.text("Clear Search", NamedTextColor.RED),
                    "clear_search"
            ));
        }

        // Uses the same last-page formula as normalizePage. With 45 materials the last page is 44
        // / 45 = 0, so no Next button appears; with 46 it is 1.
        int maxPage = materials.isEmpty() ? 0 : (materials.size() - 1) / CONTENT_SLOTS;
        if (page < maxPage) {
            inventory.setItem(NAV_NEXT_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }

        player.openInventory(inventory);
    }

    /**
     * Shows the chosen item with its enchant editor and a confirm button. Without a selected item
     * it falls back to the search view, so a stale click cannot reach the later steps.
     */
    private void openCreateReviewMenu(Player player) {
        OrderDraft draft = getDraft(player);
        if (!draft.hasItem()) {
            openItemSearchMenu(player, 0);
            return;
        }

        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.CREATE,
                CREATE_MENU_SIZE,
                Component.text("Create Order: Item", NamedTextColor.GREEN),
                0,
                null
        );
        Inventory inventory = holder.getInventory();
        decorate(inventory, 18, 26, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(CREATE_ENCHANT_SLOT, createEnchantEditorButton(draft));
        inventory.setItem(CREATE_ITEM_SLOT, createDraftItemPreview(draft));
        inventory.setItem(CREATE_CONFIRM_SLOT, createActionButton(
                Material.EMERALD,
                Component.text("Confirm Item", NamedTextColor.GREEN),
                "confirm_item",
                Component.text("Set amount and price next.", NamedTextColor.GRAY)
        ));
        inventory.setItem(CREATE_BACK_SLOT, createActionButton(
                Material.ARROW,
                Component.text("Change Item", NamedTextColor.YELLOW),
                "open_item_search"
        ));
        player.openInventory(inventory);
    }

    /**
     * Lists every enchantment that canApplyEnchantment accepts for the draft item. For an
     * enchanted book that is every registered enchantment, and for other items it is whatever
     * canEnchantItem allows. Each button shows the level currently on the draft item, so the menu
     * is rebuilt after every change to reflect it.
     */
    private void openEnchantMenu(Player player, int requestedPage) {
        OrderDraft draft = getDraft(player);
        if (!draft.hasItem()) {
            openItemSearchMenu(player, 0);
            return;
        }

        List<Enchantment> enchantments = getApplicableEnchantments(draft.getItemStack());
        int page = normalizePage(requestedPage, enchantments.size());
        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.ENCHANTS,
                PAGED_MENU_SIZE,
                Component.text("Create Order: Enchants", NamedTextColor.LIGHT_PURPLE),
                page,
                null
        );
        Inventory inventory = holder.getInventory();
        List<Enchantment> pageEnchantments = getPageEntries(page, enchantments);

        if (pageEnchantments.isEmpty()) {
            inventory.setItem(22, createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Enchants Available", NamedTextColor.RED),
                    Component.text("This item does not support enchants.", NamedTextColor.GRAY)
            ));
        } else {
            for (int index = 0; index < pageEnchantments.size(); index++) {
                inventory.setItem(index, createEnchantmentButton(draft.getItemStack(), pageEnchantments.get(index)));
            }
        }

        decorate(inventory, NAV_PREVIOUS_SLOT, NAV_NEXT_SLOT, Material.GRAY_STAINED_GLASS_PANE);
        if (page > 0) {
            inventory.setItem(NAV_PREVIOUS_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }

        inventory.setItem(ENCHANT_CLEAR_SLOT, createActionButton(
                Material.GRINDSTONE,
                Component.text("Clear Enchants", NamedTextColor.RED),
                "clear_enchants"
        ));
        inventory.setItem(NAV_BACK_SLOT, createActionButton(
                Material.BOOK,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_create_review"
        ));

        int maxPage = enchantments.isEmpty() ? 0 : (enchantments.size() - 1) / CONTENT_SLOTS;
        if (page < maxPage) {
            inventory.setItem(NAV_NEXT_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }

        player.openInventory(inventory);
    }

    /**
     * The last creation step. It shows a summary and buttons that start amount or price prompts.
     * Escrow is the draft's total cost (amount times price per item). The balance line is read
     * when the menu opens, so it does not update until the menu is reopened.
     */
    private void openOrderSettingsMenu(Player player) {
        OrderDraft draft = getDraft(player);
        if (!draft.hasItem()) {
            openItemSearchMenu(player, 0);
            return;
        }

        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.ORDER_SETTINGS,
                SETTINGS_MENU_SIZE,
                Component.text("Create Order: Price", NamedTextColor.GREEN),
                0,
                null
        );
        Inventory inventory = holder.getInventory();
        decorate(inventory, 18, 26, Material.GRAY_STAINED_GLASS_PANE);

        inventory.setItem(SETTINGS_TOTAL_SLOT, createDisplayItem(
                Material.GOLD_INGOT,
                Component.text("Order Total", NamedTextColor.GOLD),
                detailLine("Amount: ", String.valueOf(draft.getAmount())),
                detailLine("Price Each: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(draft.getPricePerItem())),
                detailLine("Escrow: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(draft.getTotalCost())),
                detailLine("Balance: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(plugin.getEconomyManager().getBalance(player.getUniqueId())))
        ));
        inventory.setItem(SETTINGS_PRICE_SLOT, createActionButton(
                Material.EMERALD,
                Component.text("Set Price Per Item", NamedTextColor.GREEN),
                "set_price",
                detailLine("Current: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(draft.getPricePerItem())),
                Component.text("Click to type a new price.", NamedTextColor.GRAY)
        ));
        inventory.setItem(SETTINGS_ITEM_SLOT, createDraftItemPreview(draft));
        inventory.setItem(SETTINGS_AMOUNT_SLOT, createActionButton(
                Material.CHEST,
                Component.text("Set Amount", NamedTextColor.YELLOW),
                "set_amount",
                detailLine("Current: ", String.valueOf(draft.getAmount())),
                Component.text("Click to type a new amount.", NamedTextColor.GRAY)
        ));
        inventory.setItem(SETTINGS_BACK_SLOT, createActionButton(
                Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_create_review"
        ));
        inventory.setItem(SETTINGS_CONFIRM_SLOT, createActionButton(
                Material.LIME_CONCRETE,
                Component.text("Confirm Order", NamedTextColor.GREEN),
                "confirm_order",
                Component.text("Creates the buy order and escrows the total.", NamedTextColor.GRAY)
        ));
        player.openInventory(inventory);
    }

    /**
     * The holder stores the order id, so later cancel and collect clicks act on this order through
     * holder.getOrderId(). A missing order sends the player back to their list with an error.
     */
    public void openOrderDetailMenu(Player player, String orderId) {
        OrderListing order = plugin.getOrderService().getOrder(orderId);
        if (order == null) {
            player.sendMessage(MessageUtils.error("That order no longer exists."));
            openYourOrdersMenu(player, 0);
            return;
        }

        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.DETAIL,
                DETAIL_MENU_SIZE,
                Component.text("Order Details", NamedTextColor.AQUA),
                0,
                orderId
        );
        Inventory inventory = holder.getInventory();
        decorate(inventory, 18, 26, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(DETAIL_ITEM_SLOT, createOrderButton(order, false));

        // Slot 11 has three states: active orders get a cancel button showing the escrow that
        // would be refunded, expired orders get a clock with the claim deadline, and any other
        // status gets a plain closed marker.
        if (order.isActive()) {
            inventory.setItem(DETAIL_CANCEL_SLOT, createActionButton(
                    Material.REDSTONE_BLOCK,
                    Component.text("Cancel Order", NamedTextColor.RED),
                    "cancel_order",
                    detailLine("Refund: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(order.getRemainingEscrow()))
            ));
        } else if (order.getStatus() == OrderStatus.EXPIRED) {
            inventory.setItem(DETAIL_CANCEL_SLOT, createDisplayItem(
                    Material.CLOCK,
                    Component.text("Order Expired", NamedTextColor.RED),
                    detailLine("Claim By: ", DateTimeUtils.formatTimestamp(order.getClaimDeadline())),
                    detailLine("Deletes In: ", formatTimeUntil(order.getClaimDeadline()))
            ));
        } else {
            inventory.setItem(DETAIL_CANCEL_SLOT, createDisplayItem(
                    Material.BARRIER,
                    Component.text("Order Closed", NamedTextColor.RED),
                    Component.text("This order is no longer accepting deliveries.", NamedTextColor.GRAY)
            ));
        }

        // Expired orders always get the claim button, even with zero uncollected items, because
        // claiming also returns the remaining escrow. Other orders get a collect button only when
        // delivered items are waiting.
        if (order.getStatus() == OrderStatus.EXPIRED) {
            inventory.setItem(DETAIL_COLLECT_SLOT, createActionButton(
                    Material.HOPPER,
                    Component.text("Claim Expired Order", NamedTextColor.GREEN),
                    "collect_order",
                    detailLine("Items: ", String.valueOf(order.getUncollectedAmount())),
                    detailLine("Refund: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(order.getRemainingEscrow()))
            ));
        } else if (order.getUncollectedAmount() > 0) {
            inventory.setItem(DETAIL_COLLECT_SLOT, createActionButton(
                    Material.HOPPER,
                    Component.text("Collect Items", NamedTextColor.GREEN),
                    "collect_order",
                    detailLine("Available: ", String.valueOf(order.getUncollectedAmount()))
            ));
        } else {
            inventory.setItem(DETAIL_COLLECT_SLOT, createDisplayItem(
                    Material.HOPPER,
                    Component.text("Nothing to Collect", NamedTextColor.GRAY),
                    Component.text("Delivered items will appear here.", NamedTextColor.DARK_GRAY)
            ));
        }

        inventory.setItem(DETAIL_BACK_SLOT, createActionButton(
                Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                "open_your_orders"
        ));
        player.openInventory(inventory);
    }

    /**
     * Rejects missing, inactive or own orders and returns to the browse page given. The page is
     * stored in the holder so Back and the post-delivery redirect return to the same browse page.
     * Slots 0 to 44 start empty because they are the staging grid for delivered items.
     */
    public void openDeliverMenu(Player player, String orderId, int page) {
        OrderListing order = plugin.getOrderService().getOrder(orderId);
        if (order == null || !order.isActive()) {
            player.sendMessage(MessageUtils.error("That order is no longer active."));
            openBrowseMenu(player, page);
            return;
        }

        if (order.getBuyerId().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You cannot deliver items to your own order."));
            openBrowseMenu(player, page);
            return;
        }

        OrderMenuHolder holder = new OrderMenuHolder(
                OrderView.DELIVER,
                PAGED_MENU_SIZE,
                Component.text("Deliver Order", NamedTextColor.GREEN),
                page,
                orderId
        );
        Inventory inventory = holder.getInventory();
        updateDeliveryControls(inventory, order);
        player.openInventory(inventory);
    }

    public boolean hasPendingPrompt(UUID playerId) {
        return promptTypes.containsKey(playerId);
    }

    /**
     * Does nothing unless a prompt is pending. "cancel" is matched case-insensitively after
     * trimming, in every prompt type, and returns to the screen the prompt came from. Each
     * successful branch removes the prompt before reopening a menu.
     */
    public void handlePromptInput(Player player, String input) {
        PromptType promptType = promptTypes.get(player.getUniqueId());
        if (promptType == null) {
            return;
        }

        String trimmedInput = input.trim();
        if (trimmedInput.equalsIgnoreCase("cancel")) {
            promptTypes.remove(player.getUniqueId());
            player.sendMessage(MessageUtils.info("Order input cancelled."));
            reopenAfterPrompt(player, promptType);
            return;
        }

        OrderDraft draft = getDraft(player);
        switch (promptType) {
            case SEARCH -> {
                // Typing "all" in any letter case clears the query, which findMatchingMaterials
                // treats as matching every orderable material.
                draft.setSearchQuery(trimmedInput.equalsIgnoreCase("all") ? "" : trimmedInput);
                promptTypes.remove(player.getUniqueId());
                openItemSearchMenu(player, 0);
            }
            case AMOUNT -> {
                // On invalid input the prompt stays registered and no menu opens, so the player's
                // next input is parsed again as an amount.
                Integer amount = parseRequestedAmount(trimmedInput);
                if (amount == null) {
                    player.sendMessage(MessageUtils.error("Enter a whole number from 1 to 1000000."));
                    player.sendMessage(MessageUtils.info("Type 'cancel' to go back."));
                    return;
                }

                draft.setAmount(amount);
                promptTypes.remove(player.getUniqueId());
                openOrderSettingsMenu(player);
            }
            case PRICE -> {
                // A null result from parsePositiveAmount is treated as rejected input. As with the
                // amount branch, the prompt stays pending for another try.
                Double price = NumberUtils.parsePositiveAmount(trimmedInput);
                if (price == null) {
                    player.sendMessage(MessageUtils.error("Enter a valid positive price per item."));
                    player.sendMessage(MessageUtils.info("Example: 5 or 12.50"));
                    player.sendMessage(MessageUtils.info("Type 'cancel' to go back."));
                    return;
                }

                draft.setPricePerItem(price);
                promptTypes.remove(player.getUniqueId());
                openOrderSettingsMenu(player);
            }
        }
    }

    /**
     * Drops both the draft and any pending prompt for the player. confirmOrder calls it after a
     * successful order.
     */
    public void clearCreationSession(UUID playerId) {
        drafts.remove(playerId);
        promptTypes.remove(playerId);
    }

    /**
     * Every click is cancelled while an order menu is on top, including clicks in the player's own
     * inventory, so items never move by normal inventory handling. They move only through the
     * delivery code below. Raw slots from 0 up to the top inventory's size belong to the menu.
     * Other clicks matter only in the delivery view, and only for plain or shift left and right
     * clicks.
     */
    public void handleClick(InventoryClickEvent event) {
        if (!(event.getView().getTopInventory().getHolder() instanceof OrderMenuHolder holder)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        Inventory topInventory = event.getView().getTopInventory();
        int rawSlot = event.getRawSlot();
        if (rawSlot >= 0 && rawSlot < topInventory.getSize()) {
            handleTopInventoryClick(player, holder, topInventory, rawSlot, event.getClick());
            return;
        }

        // A null clicked inventory means the click landed outside both inventories, so there is no
        // source stack to move.
        if (event.getClickedInventory() == null || !isSupportedPlayerInventoryClick(event.getClick())) {
            return;
        }

        if (holder.getView() == OrderView.DELIVER) {
            handleDeliveryInventoryClick(player, holder, topInventory, event);
        }
    }

    /**
     * Cancels the drag without checking the inventory holder, unlike handleClick and handleClose.
     */
    public void handleDrag(InventoryDragEvent event) {
        event.setCancelled(true);
    }

    /**
     * Closing the delivery menu by any means returns the staged items from slots 0 to 44 to the
     * player. The Back and confirm paths also return items before switching menus, and because
     * returnDeliveryContents empties each slot, a later close returns nothing twice.
     */
    public void handleClose(InventoryCloseEvent event) {
        if (!(event.getInventory().getHolder() instanceof OrderMenuHolder holder)) {
            return;
        }

        if (holder.getView() == OrderView.DELIVER && event.getPlayer() instanceof Player player) {
            returnDeliveryContents(player, event.getInventory());
        }
    }

    /**
     * An action tag takes priority over an order id. Filler panes and display items carry neither
     * tag, so clicks on them are ignored. Order buttons carry only an id, and they respond in the
     * browse and own-orders views. In the detail view the same kind of button does nothing.
     */
    private void handleTopInventoryClick(Player player, OrderMenuHolder holder, Inventory inventory, int rawSlot, ClickType clickType) {
        ItemStack clickedItem = inventory.getItem(rawSlot);
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        String action = getAction(clickedItem);
        if (action != null) {
            handleAction(player, holder, inventory, clickedItem, action, clickType);
            return;
        }

        String orderId = getOrderId(clickedItem);
        if (orderId == null) {
            return;
        }

        if (holder.getView() == OrderView.BROWSE) {
            openDeliverMenu(player, orderId, holder.getPage());
        } else if (holder.getView() == OrderView.YOUR_ORDERS) {
            openOrderDetailMenu(player, orderId);
        }
    }

    /**
     * Unknown action strings fall through to the empty default. Page actions pass page minus or
     * plus one without bounds checks, because each open method clamps it with normalizePage.
     * Cancel and collect take the order id from the holder, not from the clicked item.
     */
    private void handleAction(Player player, OrderMenuHolder holder, Inventory inventory, ItemStack clickedItem, String action, ClickType clickType) {
        switch (action) {
            case "open_main" -> openMainMenu(player);
            case "open_browse" -> openBrowseMenu(player, 0);
            case "open_your_orders" -> openYourOrdersMenu(player, 0);
            case "open_create" -> openCreateMenu(player);
            case "open_item_search" -> openItemSearchMenu(player, 0);
            case "open_create_review" -> openCreateReviewMenu(player);
            case "open_enchants" -> openEnchantMenu(player, 0);
            case "previous_page" -> openPagedView(player, holder, holder.getPage() - 1);
            case "next_page" -> openPagedView(player, holder, holder.getPage() + 1);
            case "search_items" -> beginPrompt(player, PromptType.SEARCH);
            case "clear_search" -> {
                getDraft(player).setSearchQuery("");
                openItemSearchMenu(player, 0);
            }
            case "select_item" -> selectItem(player, clickedItem);
            case "toggle_enchant" -> toggleEnchant(player, clickedItem, clickType, holder.getPage());
            case "clear_enchants" -> {
                clearDraftEnchantments(player);
                openEnchantMenu(player, holder.getPage());
            }
            case "confirm_item" -> openOrderSettingsMenu(player);
            case "set_amount" -> beginPrompt(player, PromptType.AMOUNT);
            case "set_price" -> beginPrompt(player, PromptType.PRICE);
            case "confirm_order" -> confirmOrder(player);
            case "cancel_order" -> cancelOrder(player, holder.getOrderId());
            case "collect_order" -> collectOrder(player, holder.getOrderId());
            case "confirm_delivery" -> confirmDelivery(player, holder, inventory);
            case "back_from_delivery" -> {
                returnDeliveryContents(player, inventory);
                openBrowseMenu(player, holder.getPage());
            }
            default -> {
            }
        }
    }

    /**
     * Only the four paged views respond. A page action from any other view is ignored.
     */
    private void openPagedView(Player player, OrderMenuHolder holder, int page) {
        if (holder.getView() == OrderView.BROWSE) {
            openBrowseMenu(player, page);
        } else if (holder.getView() == OrderView.YOUR_ORDERS) {
            openYourOrdersMenu(player, page);
        } else if (holder.getView() == OrderView.ITEM_SEARCH) {
            openItemSearchMenu(player, page);
        } else if (holder.getView() == OrderView.ENCHANTS) {
            openEnchantMenu(player, page);
        }
    }

    /**
     * Reads back the Material name stored by createMaterialButton and checks it again with
     * isOrderableMaterial before use. The draft gets a fresh one-item stack, so enchantments
     * chosen for a previously selected item are dropped, while amount and price are kept.
     */
    private void selectItem(Player player, ItemStack clickedItem) {
        String materialName = getMaterialName(clickedItem);
        Material material = materialName == null ? null : Material.matchMaterial(materialName);
        if (material == null || !isOrderableMaterial(material)) {
            player.sendMessage(MessageUtils.error("That item cannot be ordered."));
            return;
        }

        OrderDraft draft = getDraft(player);
        draft.setItemStack(new ItemStack(material));
        player.sendMessage(MessageUtils.info("Selected " + formatMaterialName(material) + " for your order."));
        openCreateReviewMenu(player);
    }

    /**
     * The prompt is registered before the inventory closes, so the prompt exists once the menu is
     * gone. The messages depend on the prompt type.
     */
    private void beginPrompt(Player player, PromptType promptType) {
        promptTypes.put(player.getUniqueId(), promptType);
        player.closeInventory();
        switch (promptType) {
            case SEARCH -> {
                player.sendMessage(MessageUtils.info("Type an item search, or type 'all' to show every item."));
                player.sendMessage(MessageUtils.info("Type 'cancel' to return to item selection."));
            }
            case AMOUNT -> {
                player.sendMessage(MessageUtils.info("Type the amount you want to order."));
                player.sendMessage(MessageUtils.info("Type 'cancel' to return to order settings."));
            }
            case PRICE -> {
                player.sendMessage(MessageUtils.info("Type the price you will pay per item."));
                player.sendMessage(MessageUtils.info("Example: 5 or 12.50"));
                player.sendMessage(MessageUtils.info("Type 'cancel' to return to order settings."));
            }
        }
    }

    /**
     * Amount and price prompts both come from the settings menu, so every type other than SEARCH
     * returns there.
     */
    private void reopenAfterPrompt(Player player, PromptType promptType) {
        if (promptType == PromptType.SEARCH) {
            openItemSearchMenu(player, 0);
        } else {
            openOrderSettingsMenu(player);
        }
    }

    /**
     * A left click, or any other click type not matched below, steps the level up and wraps past
     * the maximum to zero. For a max of 3 that gives 0 to 1 to 2 to 3 to 0. A right click steps
     * down and stops at zero, shift-left jumps to max, and shift-right clears. The maximum is
     * raised to at least 1 so every applicable enchantment can reach level 1.
     */
    private void toggleEnchant(Player player, ItemStack clickedItem, ClickType clickType, int page) {
        String enchantmentName = getEnchantmentName(clickedItem);
        Enchantment enchantment = getEnchantment(enchantmentName);
        if (enchantment == null) {
            return;
        }

        OrderDraft draft = getDraft(player);
        ItemStack itemStack = draft.getItemStack();
        // Checked again here because the button's stored enchantment key is read back and resolved
        // independently of the list that built the menu.
        if (itemStack == null || !canApplyEnchantment(itemStack, enchantment)) {
            player.sendMessage(MessageUtils.error("That enchant cannot be applied to this item."));
            return;
        }

        int currentLevel = getEnchantLevel(itemStack, enchantment);
        int maxLevel = Math.max(1, enchantment.getMaxLevel());
        int newLevel;
        if (clickType == ClickType.RIGHT) {
            newLevel = Math.max(0, currentLevel - 1);
        } else if (clickType == ClickType.SHIFT_LEFT) {
            newLevel = maxLevel;
        } else if (clickType == ClickType.SHIFT_RIGHT) {
            newLevel = 0;
        } else {
            newLevel = currentLevel >= maxLevel ? 0 : currentLevel + 1;
        }

        setEnchantLevel(draft, enchantment, newLevel);
        openEnchantMenu(player, page);
    }

    /**
     * Iterates over a copy of the key set so removals do not change the collection being looped
     * over. Books keep their enchantments as stored enchants, so they are cleared through
     * EnchantmentStorageMeta. The edited stack is written back with setItemStack because
     * getItemStack hands out a clone, and without that the change would be lost.
     */
    private void clearDraftEnchantments(Player player) {
        OrderDraft draft = getDraft(player);
        ItemStack itemStack = draft.getItemStack();
        if (itemStack == null) {
            return;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta instanceof EnchantmentStorageMeta storageMeta) {
            for (Enchantment enchantment : new ArrayList<>(storageMeta.getStoredEnchants().keySet())) {
                storageMeta.removeStoredEnchant(enchantment);
            }
            itemStack.setItemMeta(storageMeta);
        } else if (meta != null) {
            for (Enchantment enchantment : new ArrayList<>(meta.getEnchants().keySet())) {
                meta.removeEnchant(enchantment);
            }
            itemStack.setItemMeta(meta);
        }

        draft.setItemStack(itemStack);
    }

    /**
     * The order service validates and escrows. Each result status sends the player to a screen:
     * CREATED ends the session and shows the public list, and every failure returns to settings so
     * the player can adjust amount or price. CANCELLED and AMOUNT_ACCEPTED reopen settings without
     * a message.
     */
    private void confirmOrder(Player player) {
        OrderDraft draft = getDraft(player);
        if (!draft.hasItem()) {
            player.sendMessage(MessageUtils.error("Choose an item first."));
            openItemSearchMenu(player, 0);
            return;
        }

        OrderPromptResult result = plugin.getOrderService().createOrder(player, draft.getItemStack(), draft.getAmount(), draft.getPricePerItem());
        switch (result.status()) {
            case CREATED -> {
                clearCreationSession(player.getUniqueId());
                player.sendMessage(MessageUtils.success("Order created. Escrowed " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalCost()) + "."));
                openBrowseMenu(player, 0);
            }
            case INVALID_PRICE -> {
                player.sendMessage(MessageUtils.error("Set a valid price per item first."));
                openOrderSettingsMenu(player);
            }
            case INSUFFICIENT_FUNDS -> {
                player.sendMessage(MessageUtils.error("You need " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.totalCost()) + " to create that order."));
                openOrderSettingsMenu(player);
            }
            case INVALID_AMOUNT -> {
                player.sendMessage(MessageUtils.error("Set a valid order amount first."));
                openOrderSettingsMenu(player);
            }
            case CANCELLED, AMOUNT_ACCEPTED -> openOrderSettingsMenu(player);
        }
    }

    /**
     * On NOT_OWNER and NOT_ACTIVE the current menu stays open, and only a message is sent.
     */
    private void cancelOrder(Player player, String orderId) {
        OrderCancelResult result = plugin.getOrderService().cancelOrder(player, orderId);
        switch (result.status()) {
            case SUCCESS -> {
                player.sendMessage(MessageUtils.success("Order cancelled. Refunded " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.refund()) + "."));
                openYourOrdersMenu(player, 0);
            }
            case NOT_FOUND -> {
                player.sendMessage(MessageUtils.error("That order no longer exists."));
                openYourOrdersMenu(player, 0);
            }
            case NOT_OWNER -> player.sendMessage(MessageUtils.error("You can only cancel your own orders."));
            case NOT_ACTIVE -> player.sendMessage(MessageUtils.error("That order is already closed."));
        }
    }

    /**
     * The success message joins whichever parts apply. Five items plus a refund of 2 gives
     * "Collected 5 item(s) and refunded 2." after the currency symbol; with neither part it reads
     * "Claimed order.". The order is looked up again afterwards, and if the lookup now returns
     * null the player goes to the list instead of a detail view of a missing order.
     */
    private void collectOrder(Player player, String orderId) {
        OrderCollectResult result = plugin.getOrderService().collectOrderItems(player, orderId);
        switch (result.status()) {
            case SUCCESS -> {
                List<String> messages = new ArrayList<>();
                if (result.collectedAmount() > 0) {
                    messages.add("Collected " + result.collectedAmount() + " item(s)");
                }
                if (result.refund() > 0D) {
                    messages.add("refunded " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.refund()));
                }
                player.sendMessage(MessageUtils.success(messages.isEmpty() ? "Claimed order." : String.join(" and ", messages) + "."));
                OrderListing order = plugin.getOrderService().getOrder(orderId);
                if (order == null) {
                    openYourOrdersMenu(player, 0);
                } else {
                    openOrderDetailMenu(player, orderId);
                }
            }
            case NOT_FOUND -> {
                player.sendMessage(MessageUtils.error("That order no longer exists."));
                openYourOrdersMenu(player, 0);
            }
            case NOT_OWNER -> player.sendMessage(MessageUtils.error("You can only collect your own orders."));
            case NOTHING_TO_COLLECT -> player.sendMessage(MessageUtils.error("There are no delivered items to collect."));
        }
    }

    /**
     * Moves the clicked stack from the player's inventory into the delivery grid. The order is
     * checked again on every click in case it closed while the menu was open. If the stack does
     * not match, or nothing fits, the player's slot is left untouched.
     */
    private void handleDeliveryInventoryClick(Player player, OrderMenuHolder holder, Inventory inventory, InventoryClickEvent event) {
        OrderListing order = plugin.getOrderService().getOrder(holder.getOrderId());
        if (order == null || !order.isActive()) {
            player.sendMessage(MessageUtils.error("That order is no longer active."));
            return;
        }

        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }

        if (!order.isMatching(clickedItem, plugin.getItemWorthService())) {
            player.sendMessage(MessageUtils.error("That item does not match this order."));
            return;
        }

        int originalAmount = clickedItem.getAmount();
        // Example: the player clicks a 64-stack while the order still needs 20 and nothing is
        // staged. addToDelivery stages 20 and returns 44, so the player's slot is set to a
        // 44-stack. A return of 0 empties the slot, and a return of 64 means nothing moved.
        int leftover = addToDelivery(inventory, clickedItem, order);
        if (leftover == originalAmount) {
            player.sendMessage(MessageUtils.error("This delivery menu is full or the order has enough items."));
            return;
        }

        if (leftover <= 0) {
            event.getClickedInventory().setItem(event.getSlot(), null);
        } else {
            ItemStack remainingItem = clickedItem.clone();
            remainingItem.setAmount(leftover);
            event.getClickedInventory().setItem(event.getSlot(), remainingItem);
        }

        // Redraws the control row so the Added count includes the items just staged.
        updateDeliveryControls(inventory, order);
    }

    /**
     * Offers every staged matching item to the order service. The service reports how many it
     * accepted, and only that many are consumed from the grid. The remainder, for example when
     * another seller filled part of the order first, is returned to the player.
     */
    private void confirmDelivery(Player player, OrderMenuHolder holder, Inventory inventory) {
        OrderListing order = plugin.getOrderService().getOrder(holder.getOrderId());
        if (order == null || !order.isActive()) {
            returnDeliveryContents(player, inventory);
            player.sendMessage(MessageUtils.error("That order is no longer active."));
            openBrowseMenu(player, holder.getPage());
            return;
        }

        int offeredAmount = countDeliveryItems(inventory, order);
        if (offeredAmount <= 0) {
            player.sendMessage(MessageUtils.error("Add matching items before confirming delivery."));
            return;
        }

        OrderDeliveryResult result = plugin.getOrderService().deliverItems(player, holder.getOrderId(), offeredAmount);
        switch (result.status()) {
            case SUCCESS -> {
                consumeDeliveryItems(inventory, order, result.deliveredAmount());
                returnDeliveryContents(player, inventory);
                player.sendMessage(MessageUtils.success("Delivered " + result.deliveredAmount() + " item(s) for " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.payout()) + "."));
                openBrowseMenu(player, holder.getPage());
            }
            // An own-order result leaves the grid and menu in place. The other failure results
            // return the staged items and go back to browsing.
            case OWN_ORDER -> player.sendMessage(MessageUtils.error("You cannot deliver items to your own order."));
            case NOTHING_NEEDED -> {
                returnDeliveryContents(player, inventory);
                player.sendMessage(MessageUtils.error("That order does not need more items."));
                openBrowseMenu(player, holder.getPage());
            }
            case NOT_FOUND -> {
                returnDeliveryContents(player, inventory);
                player.sendMessage(MessageUtils.error("That order is no longer active."));
                openBrowseMenu(player, holder.getPage());
            }
        }
    }

    /**
     * Computes room as the amount the order still needs minus what is already staged, then moves
     * at most that many. A first pass tops up existing matching stacks to their max stack size,
     * and a second pass puts clones of the source into empty grid slots. The return value is what
     * the caller keeps: the part above room, plus anything the 45-slot grid could not hold.
     * Example: the order needs 100 and 10 are staged, so a 64-stack fits entirely and 0 is
     * returned. If only 20 more are needed, 44 is returned.
     */
    private int addToDelivery(Inventory inventory, ItemStack sourceItem, OrderListing order) {
        int room = order.getRemainingAmount() - countDeliveryItems(inventory, order);
        if (room <= 0) {
            return sourceItem.getAmount();
        }

        ItemStack baseItem = sourceItem.clone();
        int remaining = Math.min(sourceItem.getAmount(), room);
        int leftover = sourceItem.getAmount() - remaining;

        for (int slot = 0; slot <= DELIVERY_INPUT_END_SLOT && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing == null || existing.getType() == Material.AIR || !order.isMatching(existing, plugin.getItemWorthService())) {
                continue;
            }

            int freeSpace = existing.getMaxStackSize() - existing.getAmount();
            if (freeSpace <= 0) {
                continue;
            }

            int transferAmount = Math.min(freeSpace, remaining);
            existing.setAmount(existing.getAmount() + transferAmount);
            inventory.setItem(slot, existing);
            remaining -= transferAmount;
        }

        for (int slot = 0; slot <= DELIVERY_INPUT_END_SLOT && remaining > 0; slot++) {
            ItemStack existing = inventory.getItem(slot);
            if (existing == null || existing.getType() == Material.AIR) {
                int transferAmount = Math.min(baseItem.getMaxStackSize(), remaining);
                ItemStack movedItem = baseItem.clone();
                movedItem.setAmount(transferAmount);
                inventory.setItem(slot, movedItem);
                remaining -= transferAmount;
            }
        }

        return leftover + remaining;
    }

    /**
     * Sums only the grid stacks that isMatching accepts for this order. Empty slots are passed
     * straight to isMatching.
     */
    private int countDeliveryItems(Inventory inventory, OrderListing order) {
        int amount = 0;
        for (int slot = 0; slot <= DELIVERY_INPUT_END_SLOT; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (order.isMatching(itemStack, plugin.getItemWorthService())) {
                amount += itemStack.getAmount();
            }
        }
        return amount;
    }

    /**
     * Removes items from the lowest slot upward. Example: consuming 70 from a 64-stack in slot 0
     * and a 30-stack in slot 1 clears slot 0 and leaves 24 in slot 1.
     */
    private void consumeDeliveryItems(Inventory inventory, OrderListing order, int amountToConsume) {
        int remaining = amountToConsume;
        for (int slot = 0; slot <= DELIVERY_INPUT_END_SLOT && remaining > 0; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (!order.isMatching(itemStack, plugin.getItemWorthService())) {
                continue;
            }

            int consumedAmount = Math.min(itemStack.getAmount(), remaining);
            remaining -= consumedAmount;
            if (consumedAmount >= itemStack.getAmount()) {
                inventory.setItem(slot, null);
            } else {
                itemStack.setAmount(itemStack.getAmount() - consumedAmount);
                inventory.setItem(slot, itemStack);
            }
        }
    }

    /**
     * Gives back every non-empty grid slot through InventoryUtils.giveOrDrop and clears it, so
     * calling this twice does not duplicate items.
     */
    private void returnDeliveryContents(Player player, Inventory inventory) {
        for (int slot = 0; slot <= DELIVERY_INPUT_END_SLOT; slot++) {
            ItemStack itemStack = inventory.getItem(slot);
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                continue;
            }

            InventoryUtils.giveOrDrop(player, itemStack);
            inventory.setItem(slot, null);
        }
    }

    /**
     * Rebuilds the whole control row from 45 to 53. Needed and Pays Each come from the order, and
     * Added is counted from the grid at the time of the call.
     */
    private void updateDeliveryControls(Inventory inventory, OrderListing order) {
        decorate(inventory, DELIVERY_BACK_SLOT, DELIVERY_CONFIRM_SLOT, Material.GRAY_STAINED_GLASS_PANE);
        inventory.setItem(DELIVERY_BACK_SLOT, createActionButton(
                Material.ARROW,
                Component.text("Back", NamedTextColor.YELLOW),
                "back_from_delivery",
                Component.text("Return items and go back.", NamedTextColor.GRAY)
        ));
        inventory.setItem(DELIVERY_INFO_SLOT, createDisplayItem(
                Material.PAPER,
                Component.text("Delivery", NamedTextColor.YELLOW),
                detailLine("Needed: ", String.valueOf(order.getRemainingAmount())),
                detailLine("Added: ", String.valueOf(countDeliveryItems(inventory, order))),
                detailLine("Pays Each: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(order.getPricePerItem()))
        ));
        inventory.setItem(DELIVERY_CONFIRM_SLOT, createActionButton(
                Material.EMERALD,
                Component.text("Confirm Delivery", NamedTextColor.GREEN),
                "confirm_delivery",
                Component.text("You are paid instantly for accepted items.", NamedTextColor.GRAY)
        ));
    }

    /**
     * Tags the button with select_item and the Material name so selectItem can recover the choice.
     * An item without meta gets no tags, and clicks on it are ignored.
     */
    private ItemStack createMaterialButton(Material material) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        meta.displayName(Component.text(formatMaterialName(material), NamedTextColor.WHITE));
        meta.lore(List.of(Component.text("Click to select this item.", NamedTextColor.GREEN)));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "select_item");
        meta.getPersistentDataContainer().set(materialKey, PersistentDataType.STRING, material.name());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Becomes a plain display item, with no action, when the draft item accepts no enchantments.
     * The button then cannot open an empty enchant menu.
     */
    private ItemStack createEnchantEditorButton(OrderDraft draft) {
        ItemStack itemStack = draft.getItemStack();
        List<Enchantment> enchantments = itemStack == null ? List.of() : getApplicableEnchantments(itemStack);
        if (enchantments.isEmpty()) {
            return createDisplayItem(
                    Material.BOOK,
                    Component.text("No Enchants", NamedTextColor.GRAY),
                    Component.text("This item does not support enchants.", NamedTextColor.DARK_GRAY)
            );
        }

        return createActionButton(
                Material.ENCHANTING_TABLE,
                Component.text("Edit Enchants", NamedTextColor.LIGHT_PURPLE),
                "open_enchants",
                Component.text("Click to add or adjust enchants.", NamedTextColor.GRAY),
                detailLine("Selected: ", String.valueOf(countDraftEnchantments(draft)))
        );
    }

    /**
     * getItemStack returns a clone, so changing the amount here only affects the preview. The
     * displayed count is the draft amount clamped to 1 through the max stack size: 200 of a
     * 64-stack item shows 64, and an amount of 0 shows 1. Order lines are appended after any lore
     * the item already has.
     */
    private ItemStack createDraftItemPreview(OrderDraft draft) {
        ItemStack itemStack = draft.getItemStack();
        if (itemStack == null) {
            return createDisplayItem(
                    Material.BARRIER,
                    Component.text("No Item Selected", NamedTextColor.RED),
                    Component.text("Choose an item first.", NamedTextColor.GRAY)
            );
        }

        itemStack.setAmount(Math.min(Math.max(1, itemStack.getMaxStackSize()), Math.max(1, draft.getAmount())));
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(detailLine("Amount: ", String.valueOf(draft.getAmount())));
        lore.add(detailLine("Price Each: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(draft.getPricePerItem())));
        lore.add(detailLine("Total: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(draft.getTotalCost())));
        meta.lore(lore);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Stores the namespaced key string, for example a namespace, a colon and a path, which
     * getEnchantment parses back with NamespacedKey.fromString. Books that already have the
     * enchantment become enchanted books so selected ones stand out.
     */
    private ItemStack createEnchantmentButton(ItemStack itemStack, Enchantment enchantment) {
        int currentLevel = getEnchantLevel(itemStack, enchantment);
        int maxLevel = Math.max(1, enchantment.getMaxLevel());
        ItemStack button = new ItemStack(currentLevel > 0 ? Material.ENCHANTED_BOOK : Material.BOOK);
        ItemMeta meta = button.getItemMeta();
        if (meta == null) {
            return button;
        }

        meta.displayName(Component.text(
                formatEnchantmentName(enchantment),
                currentLevel > 0 ? NamedTextColor.LIGHT_PURPLE : NamedTextColor.WHITE
        ));
        meta.lore(List.of(
                detailLine("Current: ", currentLevel <= 0 ? "None" : String.valueOf(currentLevel)),
                detailLine("Max: ", String.valueOf(maxLevel)),
                Component.text("Left click: increase / cycle off", NamedTextColor.GRAY),
                Component.text("Right click: decrease", NamedTextColor.GRAY),
                Component.text("Shift left: max / Shift right: clear", NamedTextColor.DARK_GRAY)
        ));
        meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, "toggle_enchant");
        meta.getPersistentDataContainer().set(enchantmentKey, PersistentDataType.STRING, getEnchantmentStorageKey(enchantment));
        button.setItemMeta(meta);
        return button;
    }

    /**
     * Shows the order item at the remaining amount, clamped to between 1 and one stack. Only the
     * order id is tagged, with no action, so the effect of a click depends on the view that
     * contains the button. Expired orders get extra lines for the refund and the claim deadline.
     */
    private ItemStack createOrderButton(OrderListing order, boolean publicBrowse) {
        ItemStack itemStack = order.getItemStack();
        itemStack.setAmount(Math.min(Math.max(1, itemStack.getMaxStackSize()), Math.max(1, order.getRemainingAmount())));
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return itemStack;
        }

        List<Component> lore = meta.lore() != null ? new ArrayList<>(meta.lore()) : new ArrayList<>();
        lore.add(Component.empty());
        lore.add(detailLine("Buyer: ", order.getBuyerName()));
        lore.add(detailLine("Status: ", formatStatus(order.getStatus())));
        lore.add(detailLine("Requested: ", String.valueOf(order.getRequestedAmount())));
        lore.add(detailLine("Delivered: ", String.valueOf(order.getDeliveredAmount())));
        lore.add(detailLine("Remaining: ", String.valueOf(order.getRemainingAmount())));
        lore.add(detailLine("Uncollected: ", String.valueOf(order.getUncollectedAmount())));
        lore.add(detailLine("Pays Each: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(order.getPricePerItem())));
        lore.add(detailLine("Created: ", DateTimeUtils.formatTimestamp(order.getCreatedAt())));
        if (order.isActive()) {
            lore.add(detailLine("Expires In: ", formatTimeUntil(order.getExpiresAt())));
        } else if (order.getStatus() == OrderStatus.EXPIRED) {
            lore.add(detailLine("Expired: ", DateTimeUtils.formatTimestamp(order.getExpiredAt())));
            lore.add(detailLine("Refund: ", plugin.getCurrencySymbol() + MessageUtils.formatAmount(order.getRemainingEscrow())));
            lore.add(detailLine("Claim By: ", DateTimeUtils.formatTimestamp(order.getClaimDeadline())));
            lore.add(detailLine("Deletes In: ", formatTimeUntil(order.getClaimDeadline())));
        }
        lore.add(publicBrowse
                ? Component.text("Click to deliver matching items.", NamedTextColor.GREEN)
                : Component.text("Click to manage this order.", NamedTextColor.GREEN));
        meta.lore(lore);
        meta.getPersistentDataContainer().set(orderIdKey, PersistentDataType.STRING, order.getId());
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    /**
     * Fills the whole bottom row with panes, then adds Previous only above page 0 and Next only
     * below the last page. With 45 items there is a single page (44 / 45 = 0), and with 90 there
     * are two.
     */
    private void addPagedNavigation(Inventory inventory, int page, int totalItems, String backAction) {
        decorate(inventory, NAV_PREVIOUS_SLOT, NAV_NEXT_SLOT, Material.GRAY_STAINED_GLASS_PANE);
        if (page > 0) {
            inventory.setItem(NAV_PREVIOUS_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Previous Page", NamedTextColor.YELLOW),
                    "previous_page"
            ));
        }

        inventory.setItem(NAV_BACK_SLOT, createActionButton(
                Material.BOOK,
                Component.text("Back", NamedTextColor.YELLOW),
                backAction
        ));

        int maxPage = totalItems == 0 ? 0 : (totalItems - 1) / CONTENT_SLOTS;
        if (page < maxPage) {
            inventory.setItem(NAV_NEXT_SLOT, createActionButton(
                    Material.ARROW,
                    Component.text("Next Page", NamedTextColor.YELLOW),
                    "next_page"
            ));
        }
    }

    /**
     * Zero lore arguments give an empty lore list. The action string is what handleAction switches
     * on, so it must match one of the case labels there.
     */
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
        return createDisplayItem(
                Material.EMERALD,
                Component.text("Balance", NamedTextColor.GREEN),
                Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(plugin.getEconomyManager().getBalance(player.getUniqueId())), NamedTextColor.WHITE)
        );
    }

    /**
     * Carries no action or id tag, so handleTopInventoryClick ignores clicks on it.
     */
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
     * Both slot bounds are inclusive. Callers pass, for example, 0 and 26 for a full three-row
     * menu, or 45 and 53 for the bottom row.
     */
    private void decorate(Inventory inventory, int fromSlot, int toSlot, Material material) {
        ItemStack filler = createDisplayItem(material, Component.text(" ", NamedTextColor.DARK_GRAY));
        for (int slot = fromSlot; slot <= toSlot; slot++) {
            inventory.setItem(slot, filler);
        }
    }

    /**
     * Creating a draft lazily means every create-flow view can be reached without a null check,
     * even after the draft was cleared.
     */
    private OrderDraft getDraft(Player player) {
        return drafts.computeIfAbsent(player.getUniqueId(), ignored -> new OrderDraft());
    }

    /**
     * A blank normalized query keeps every orderable material. The result is sorted
     * case-insensitively by the same display name shown on the buttons.
     */
    private List<Material> findMatchingMaterials(String searchQuery) {
        String normalizedQuery = normalizeSearchText(searchQuery);
        return Arrays.stream(Material.values())
                .filter(this::isOrderableMaterial)
                .filter(material -> normalizedQuery.isBlank() || matchesMaterialSearch(material, normalizedQuery))
                .sorted(Comparator.comparing(this::formatMaterialName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Excludes materials that are not items and all air variants, so every listed material can be
     * made into an ItemStack.
     */
    private boolean isOrderableMaterial(Material material) {
        return material.isItem() && !material.isAir();
    }

    /**
     * Both the constant name and its display name are lowercased with underscores turned into
     * spaces. A query of "diamond sword" or "DIAMOND_SWORD" matches DIAMOND_SWORD, and "sword"
     * matches every sword.
     */
    private boolean matchesMaterialSearch(Material material, String normalizedQuery) {
        return normalizeSearchText(material.name()).contains(normalizedQuery)
                || normalizeSearchText(formatMaterialName(material)).contains(normalizedQuery);
    }

    private List<Enchantment> getApplicableEnchantments(ItemStack itemStack) {
        return Arrays.stream(Enchantment.values())
                .filter(enchantment -> canApplyEnchantment(itemStack, enchantment))
                .sorted(Comparator.comparing(this::formatEnchantmentName, String.CASE_INSENSITIVE_ORDER))
                .toList();
    }

    /**
     * Null or air stacks accept nothing. An enchanted book accepts every enchantment, so a book
     * order can ask for any combination. Other items use the enchantment's own canEnchantItem
     * check.
     */
    private boolean canApplyEnchantment(ItemStack itemStack, Enchantment enchantment) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return false;
        }

        if (itemStack.getType() == Material.ENCHANTED_BOOK) {
            return true;
        }

        return enchantment.canEnchantItem(itemStack);
    }

    /**
     * Books keep their enchantments as stored enchants, which are not visible through
     * getEnchantmentLevel, so they are read through EnchantmentStorageMeta. Either path yields 0
     * when the enchantment is absent.
     */
    private int getEnchantLevel(ItemStack itemStack, Enchantment enchantment) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta instanceof EnchantmentStorageMeta storageMeta) {
            return storageMeta.getStoredEnchantLevel(enchantment);
        }

        return itemStack.getEnchantmentLevel(enchantment);
    }

    /**
     * Removes the enchantment first, then adds it back only for a positive level, so a level of 0
     * clears it. The add ignores level restrictions. The result is written back with setItemStack
     * because the draft only hands out clones.
     */
    private void setEnchantLevel(OrderDraft draft, Enchantment enchantment, int level) {
        ItemStack itemStack = draft.getItemStack();
        if (itemStack == null) {
            return;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta instanceof EnchantmentStorageMeta storageMeta) {
            storageMeta.removeStoredEnchant(enchantment);
            if (level > 0) {
                storageMeta.addStoredEnchant(enchantment, level, true);
            }
            itemStack.setItemMeta(storageMeta);
        } else if (meta != null) {
            meta.removeEnchant(enchantment);
            if (level > 0) {
                meta.addEnchant(enchantment, level, true);
            }
            itemStack.setItemMeta(meta);
        }

        draft.setItemStack(itemStack);
    }

    /**
     * Counts distinct enchantments, not levels. Books are read from stored enchants, matching
     * getEnchantLevel.
     */
    private int countDraftEnchantments(OrderDraft draft) {
        ItemStack itemStack = draft.getItemStack();
        if (itemStack == null) {
            return 0;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta instanceof EnchantmentStorageMeta storageMeta) {
            return storageMeta.getStoredEnchants().size();
        }

        return itemStack.getEnchantments().size();
    }

    /**
     * Accepts whole numbers from 1 to OrderService.MAX_ORDER_AMOUNT inclusive. "0", "-5", "1.5"
     * and text all return null, and out-of-range integers are rejected the same way by the catch.
     */
    private Integer parseRequestedAmount(String input) {
        try {
            int amount = Integer.parseInt(input);
            if (amount <= 0 || amount > OrderService.MAX_ORDER_AMOUNT) {
                return null;
            }

            return amount;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    /**
     * Returns null for items without meta or without the tag. handleTopInventoryClick then tries
     * the order id instead.
     */
    private String getAction(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(actionKey, PersistentDataType.STRING);
    }

    private String getOrderId(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(orderIdKey, PersistentDataType.STRING);
    }

    private String getMaterialName(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(materialKey, PersistentDataType.STRING);
    }

    private String getEnchantmentName(ItemStack itemStack) {
        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return null;
        }

        return meta.getPersistentDataContainer().get(enchantmentKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for a missing or unparsable key string and for a key with no registered
     * enchantment. toggleEnchant then returns without changing anything.
     */
    private Enchantment getEnchantment(String input) {
        NamespacedKey key = input == null ? null : NamespacedKey.fromString(input);
        return key == null ? null : Enchantment.getByKey(key);
    }

    private String getEnchantmentStorageKey(Enchantment enchantment) {
        return enchantment.getKey().toString();
    }

    /**
     * Returns the slice for one page, or an empty list past the end. With 50 entries, page 1
     * covers indices 45 to 49 (five entries). The slice is a subList view of the given list.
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
     * Clamps to the range 0 through the last page. With 0 items the last page is 0, so the result
     * is always 0, and negative requests from Previous become 0.
     */
    private int normalizePage(int requestedPage, int totalItems) {
        int maxPage = totalItems == 0 ? 0 : (totalItems - 1) / CONTENT_SLOTS;
        return Math.max(0, Math.min(requestedPage, maxPage));
    }

    /**
     * Only plain and shift clicks move a stack into the delivery grid. Other click types, such as
     * number keys or double clicks, are ignored there.
     */
    private boolean isSupportedPlayerInventoryClick(ClickType clickType) {
        return clickType == ClickType.LEFT
                || clickType == ClickType.RIGHT
                || clickType == ClickType.SHIFT_LEFT
                || clickType == ClickType.SHIFT_RIGHT;
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY)
                .append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * Turns a status constant into a label, so EXPIRED becomes "Expired" and underscores become
     * spaces.
     */
    private String formatStatus(OrderStatus status) {
        String lowerStatus = status.name().toLowerCase(Locale.ROOT).replace('_', ' ');
        return Character.toUpperCase(lowerStatus.charAt(0)) + lowerStatus.substring(1);
    }

    private String formatMaterialName(Material material) {
        return formatEnumName(material.name());
    }

    private String formatEnchantmentName(Enchantment enchantment) {
        return formatEnumName(enchantment.getKey().getKey());
    }

    /**
     * DIAMOND_SWORD becomes "Diamond Sword". Empty segments from leading or doubled underscores
     * are skipped, so no extra spaces appear.
     */
    private String formatEnumName(String input) {
        String[] words = input.toLowerCase(Locale.ROOT).split("_");
        List<String> formattedWords = new ArrayList<>(words.length);
        for (String word : words) {
            if (word.isBlank()) {
                continue;
            }

            formattedWords.add(Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return String.join(" ", formattedWords);
    }

    /**
     * Null becomes an empty string, so callers can test isBlank or contains without null checks.
     * Lowercasing and turning underscores into spaces make names and typed queries comparable.
     */
    private String normalizeSearchText(String input) {
        return input == null ? "" : input.toLowerCase(Locale.ROOT).replace('_', ' ').trim();
    }

    /**
     * Past timestamps are clamped to zero, so an overdue deadline shows a zero duration rather
     * than a negative one.
     */
    private String formatTimeUntil(long timestamp) {
        return DurationUtils.formatDurationMillis(Math.max(0L, timestamp - System.currentTimeMillis()));
    }

    private enum PromptType {
        SEARCH,
        AMOUNT,
        PRICE
    }

    /**
     * One player's in-progress order. The item is held at amount 1 and only clones are handed out,
     * so every edit must go back through setItemStack. The defaults of 64 items at 1 each give an
     * initial total of 64.
     */
    private static final class OrderDraft {

        private static final int DEFAULT_AMOUNT = 64;
        private static final double DEFAULT_PRICE_PER_ITEM = 1D;

        private String searchQuery = "";
        private ItemStack itemStack;
        private int amount = DEFAULT_AMOUNT;
        private double pricePerItem = DEFAULT_PRICE_PER_ITEM;

        private String getSearchQuery() {
            return searchQuery;
        }

        private void setSearchQuery(String searchQuery) {
            this.searchQuery = searchQuery == null ? "" : searchQuery.trim();
        }

        /**
         * A clone, so callers such as createDraftItemPreview can change the amount or meta without
         * touching the draft.
         */
        private ItemStack getItemStack() {
            return itemStack == null ? null : itemStack.clone();
        }

        /**
         * Null or air clears the selection, which hasItem then reports. Any other stack is copied
         * and forced to amount 1, because the requested quantity is kept separately in amount.
         */
        private void setItemStack(ItemStack itemStack) {
            if (itemStack == null || itemStack.getType().isAir()) {
                this.itemStack = null;
                return;
            }

            this.itemStack = itemStack.clone();
            this.itemStack.setAmount(1);
        }

        private boolean hasItem() {
            return itemStack != null && !itemStack.getType().isAir();
        }

        private int getAmount() {
            return amount;
        }

        private void setAmount(int amount) {
            this.amount = amount;
        }

        private double getPricePerItem() {
            return pricePerItem;
        }

        private void setPricePerItem(double pricePerItem) {
            this.pricePerItem = pricePerItem;
        }

        /**
         * The multiplication is done in double because amount is widened, so a large amount cannot
         * overflow an int. For example, 1000 × 12.5 = 12500 before normalizeAmount.
         */
        private double getTotalCost() {
            return NumberUtils.normalizeAmount(amount * pricePerItem);
        }
    }
}
