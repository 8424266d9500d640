/*
 * Coordinates buy orders between a persistent order store and the economy. The buyer pays the full
 * cost when creating an order, held in escrow. Each delivery pays the seller from that escrow, and
 * the undelivered part is refunded when the order is cancelled or when an expired order is
 * collected. Creation from chat runs in two steps through a per-player pending entry: first the
 * amount, then the price. Every public method is synchronized. Every read or change of stored
 * orders first runs expireAndPurgeOrders, so callers never see an overdue ACTIVE order or one past
 * its claim deadline.
 */
package me.miretec.ghostsmp.orders;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.storage.OrderStorage;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class OrderService {
    public static final int MAX_ORDER_AMOUNT = 1_000_000;

    private final OrderStorage storage;
    private final EconomyManager economyManager;
    /**
     * Half-finished chat order creations, one per player. This is memory only and is not written
     * to storage.
     */
    private final Map<UUID, PendingOrderCreation> pendingOrders = new HashMap<>();

    public OrderService(OrderStorage storage, EconomyManager economyManager) {
        this.storage = storage;
        this.economyManager = economyManager;
    }

    public synchronized List<OrderListing> getActiveOrders() {
        expireAndPurgeOrders();
        return storage.getOrders().stream()
                .filter(OrderListing::isActive)
                .sorted(Comparator.comparingLong(OrderListing::getCreatedAt).reversed())
                .toList();
    }

    public synchronized List<OrderListing> getOrdersForBuyer(UUID buyerId) {
        expireAndPurgeOrders();
        return storage.getOrders().stream()
                .filter(order -> order.getBuyerId().equals(buyerId))
                .sorted(Comparator.comparingLong(OrderListing::getCreatedAt).reversed())
                .toList();
    }

    public synchronized OrderListing getOrder(String orderId) {
        expireAndPurgeOrders();
        return storage.getOrder(orderId);
    }

    public synchronized boolean beginPendingOrder(Player player, ItemStack itemStack) {
        // A player can have only one pending creation at a time. A second attempt is refused
        // rather than replacing the first.
        if (pendingOrders.containsKey(player.getUniqueId())) {
            return false;
        }
        ItemStack templateItem = itemStack.clone();
        // Reduced to a single-item template so the amount the player is holding does not matter.
        templateItem.setAmount(1);
        pendingOrders.put(player.getUniqueId(), new PendingOrderCreation(templateItem));
        return true;
    }

    public synchronized boolean hasPendingOrder(UUID playerId) {
        return pendingOrders.containsKey(playerId);
    }

    public synchronized OrderPromptResult handlePendingOrderInput(Player player, String input) {
        PendingOrderCreation pendingOrder = pendingOrders.get(player.getUniqueId());
        if (pendingOrder == null) {
            // Input without a pending creation is reported as an invalid amount.
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_AMOUNT, null, 0, 0.0D);
        }

        String trimmedInput = input.trim();
        if (trimmedInput.equalsIgnoreCase("cancel")) {
            pendingOrders.remove(player.getUniqueId());
            return new OrderPromptResult(OrderPromptResult.Status.CANCELLED, null, 0, 0.0D);
        }

        // While the pending entry still needs an amount, the input is read as an amount; after
        // that, it is read as the price per item.
        if (pendingOrder.needsAmount()) {
            Integer requestedAmount = parseRequestedAmount(trimmedInput);
            if (requestedAmount == null) {
                return new OrderPromptResult(OrderPromptResult.Status.INVALID_AMOUNT, null, 0, 0.0D);
            }
            pendingOrder.setRequestedAmount(requestedAmount);
            // The pending entry is kept, so the next input becomes the price.
            return new OrderPromptResult(OrderPromptResult.Status.AMOUNT_ACCEPTED, null, requestedAmount, 0.0D);
        }

        Double pricePerItem = NumberUtils.parsePositiveAmount(trimmedInput);
        if (pricePerItem == null) {
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_PRICE, null, pendingOrder.getRequestedAmount(), 0.0D);
        }

        int requestedAmount = pendingOrder.getRequestedAmount();
        // The total can overflow to infinity or come out non-positive for extreme prices, and both
        // are rejected before any money moves.
        double totalCost = NumberUtils.normalizeAmount(requestedAmount * pricePerItem);
        if (!Double.isFinite(totalCost) || totalCost <= 0.0D) {
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_PRICE, null, requestedAmount, 0.0D);
        }
        if (!economyManager.withdraw(player.getUniqueId(), totalCost)) {
            // On failed payment the pending entry stays, so the player can enter a lower price or
            // cancel.
            return new OrderPromptResult(OrderPromptResult.Status.INSUFFICIENT_FUNDS, null, requestedAmount, totalCost);
        }

        // The pending entry is removed only after the withdrawal succeeds.
        pendingOrders.remove(player.getUniqueId());
        OrderListing order = createListing(player, pendingOrder.getItemStack(), requestedAmount, pricePerItem);
        return new OrderPromptResult(OrderPromptResult.Status.CREATED, order, requestedAmount, totalCost);
    }

    public synchronized OrderPromptResult createOrder(Player player, ItemStack itemStack, int requestedAmount, double pricePerItem) {
        if (itemStack == null || itemStack.getType().isAir()) {
            // A missing or air item is reported under the amount status, since the result has no
            // separate status for it.
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_AMOUNT, null, requestedAmount, 0.0D);
        }
        // Direct creation applies the same limits as the chat prompt: from 1 up to
        // MAX_ORDER_AMOUNT.
        if (requestedAmount <= 0 || requestedAmount > MAX_ORDER_AMOUNT) {
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_AMOUNT, null, requestedAmount, 0.0D);
        }
        double normalizedPrice = NumberUtils.normalizeAmount(pricePerItem);
        if (!Double.isFinite(normalizedPrice) || normalizedPrice <= 0.0D) {
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_PRICE, null, requestedAmount, 0.0D);
        }
        double totalCost = NumberUtils.normalizeAmount(requestedAmount * normalizedPrice);
        if (!Double.isFinite(totalCost) || totalCost <= 0.0D) {
            return new OrderPromptResult(OrderPromptResult.Status.INVALID_PRICE, null, requestedAmount, 0.0D);
        }
        if (!economyManager.withdraw(player.getUniqueId(), totalCost)) {
            return new OrderPromptResult(OrderPromptResult.Status.INSUFFICIENT_FUNDS, null, requestedAmount, totalCost);
        }

        // The stored price is the normalized one, matching what was charged.
        OrderListing order = createListing(player, itemStack, requestedAmount, normalizedPrice);
        return new OrderPromptResult(OrderPromptResult.Status.CREATED, order, requestedAmount, totalCost);
    }

    public synchronized void clearPendingOrder(UUID playerId) {
        pendingOrders.remove(playerId);
    }

    public synchronized void runExpiryCleanup() {
        expireAndPurgeOrders();
    }

    public synchronized OrderDeliveryResult deliverItems(Player seller, String orderId, int offeredAmount) {
        expireAndPurgeOrders();
        OrderListing order = storage.getOrder(orderId);
        // Inactive orders are reported as not found. The order is still returned when it exists.
        if (order == null || !order.isActive()) {
            return new OrderDeliveryResult(OrderDeliveryResult.Status.NOT_FOUND, order, 0, 0.0D);
        }
        if (order.getBuyerId().equals(seller.getUniqueId())) {
            return new OrderDeliveryResult(OrderDeliveryResult.Status.OWN_ORDER, order, 0, 0.0D);
        }

        // addDelivered caps the count at what is still missing, so over-offering is safe. The
        // seller's inventory is not touched here.
        int deliveredAmount = order.addDelivered(offeredAmount);
        if (deliveredAmount <= 0) {
            return new OrderDeliveryResult(OrderDeliveryResult.Status.NOTHING_NEEDED, order, 0, 0.0D);
        }

        // The seller is paid only for accepted items. For example, 4 accepted at 2.5 each gives
        // 10.0.
        double payout = NumberUtils.normalizeAmount(deliveredAmount * order.getPricePerItem());
        economyManager.deposit(seller.getUniqueId(), payout);
        storage.saveOrder(order);
        return new OrderDeliveryResult(OrderDeliveryResult.Status.SUCCESS, order, deliveredAmount, payout);
    }

    public synchronized OrderCancelResult cancelOrder(Player buyer, String orderId) {
        expireAndPurgeOrders();
        OrderListing order = storage.getOrder(orderId);
        if (order == null) {
            return new OrderCancelResult(OrderCancelResult.Status.NOT_FOUND, null, 0.0D);
        }
        if (!order.getBuyerId().equals(buyer.getUniqueId())) {
            return new OrderCancelResult(OrderCancelResult.Status.NOT_OWNER, order, 0.0D);
        }
        if (!order.isActive()) {
            return new OrderCancelResult(OrderCancelResult.Status.NOT_ACTIVE, order, 0.0D);
        }

        // Refunds only the undelivered part. Money for delivered items has already gone to
        // sellers.
        double refund = order.getRemainingEscrow();
        if (refund > 0.0D) {
            economyManager.deposit(buyer.getUniqueId(), refund);
        }
        order.cancel();
        // A cancelled order with delivered but uncollected items is kept so the buyer can still
        // collect them. Otherwise it is deleted at once.
        if (order.getUncollectedAmount() <= 0) {
            storage.removeOrder(orderId);
        } else {
            storage.saveOrder(order);
        }
        return new OrderCancelResult(OrderCancelResult.Status.SUCCESS, order, refund);
    }

    public synchronized OrderCollectResult collectOrderItems(Player buyer, String orderId) {
        expireAndPurgeOrders();
        OrderListing order = storage.getOrder(orderId);
        if (order == null) {
            return new OrderCollectResult(OrderCollectResult.Status.NOT_FOUND, null, 0);
        }
        if (!order.getBuyerId().equals(buyer.getUniqueId())) {
            return new OrderCollectResult(OrderCollectResult.Status.NOT_OWNER, order, 0);
        }

        int uncollectedAmount = order.getUncollectedAmount();
        // Only an expired order returns its leftover escrow on collect. A cancelled order was
        // refunded when it was cancelled.
        double refund = order.getStatus() == OrderStatus.EXPIRED ? order.getRemainingEscrow() : 0.0D;
        if (uncollectedAmount <= 0 && refund <= 0.0D) {
            return new OrderCollectResult(OrderCollectResult.Status.NOTHING_TO_COLLECT, order, 0);
        }

        if (uncollectedAmount > 0) {
            // Items are handed over before the counter is updated, and addCollected then records
            // the same count.
            giveItems(buyer, order.getItemStack(), uncollectedAmount);
        }

        if (refund > 0.0D) {
            economyManager.deposit(buyer.getUniqueId(), refund);
        }

        int collectedAmount = order.addCollected(uncollectedAmount);
        // An expired order is deleted after one collect, because this call paid out both its items
        // and its refund.
        if (order.getStatus() == OrderStatus.EXPIRED) {
            storage.removeOrder(orderId);
        } else if (!order.isActive() && order.getUncollectedAmount() <= 0) {
            storage.removeOrder(orderId);
        } else {
            storage.saveOrder(order);
        }
        return new OrderCollectResult(OrderCollectResult.Status.SUCCESS, order, collectedAmount, refund);
    }

    private void expireAndPurgeOrders() {
        long now = System.currentTimeMillis();
        for (OrderListing order : storage.getOrders()) {
            // Purging is checked first, so an order past its claim deadline is removed without
            // being saved.
            if (order.shouldPurge(now)) {
                storage.removeOrder(order.getId());
                continue;
            }
            // Only orders that changed status are written back.
            if (order.expire(now)) {
                storage.saveOrder(order);
            }
        }
    }

    private OrderListing createListing(Player buyer, ItemStack itemStack, int requestedAmount, double pricePerItem) {
        // Fresh orders start with nothing delivered or collected, a random UUID string as id, and
        // an expiry based on the current time.
        OrderListing order = new OrderListing(
                UUID.randomUUID().toString(),
                buyer.getUniqueId(),
                buyer.getName(),
                itemStack,
                requestedAmount,
                0,
                0,
                pricePerItem,
                System.currentTimeMillis(),
                OrderStatus.ACTIVE
        );
        storage.addOrder(order);
        return order;
    }

    private Integer parseRequestedAmount(String input) {
        try {
            // Non-integer text such as "2.5" or "ten" throws and yields null, the same as
            // out-of-range values.
            int amount = Integer.parseInt(input);
            if (amount <= 0 || amount > MAX_ORDER_AMOUNT) {
                return null;
            }
            return amount;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private void giveItems(Player player, ItemStack templateItem, int amount) {
        ItemStack stackTemplate = templateItem.clone();
        // Split into full stacks. For example, 130 items with a maximum of 64 gives 64, 64 and 2.
        // The floor of 1 stops the loop from stalling on a zero maximum.
        int maxStackSize = Math.max(1, stackTemplate.getMaxStackSize());
        int remainingAmount = amount;
        while (remainingAmount > 0) {
            int stackAmount = Math.min(maxStackSize, remainingAmount);
            ItemStack itemStack = stackTemplate.clone();
            itemStack.setAmount(stackAmount);
            InventoryUtils.giveOrDrop(player, itemStack);
            remainingAmount -= stackAmount;
        }
    }
}
