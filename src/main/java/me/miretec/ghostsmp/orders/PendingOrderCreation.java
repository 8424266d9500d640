package me.miretec.ghostsmp.orders;

import org.bukkit.inventory.ItemStack;

/**
 * The state of the two-step chat dialog for an order made from a held item: the template item,
 * then the amount once typed. The price is the last step and is not kept here.
 */
final class PendingOrderCreation {

    private final ItemStack itemStack;
    private int requestedAmount;

    PendingOrderCreation(ItemStack itemStack) {
        this.itemStack = itemStack.clone();
    }

    /**
     * True until an amount has been set; a requested amount of 0 means none was typed yet.
     */
    boolean needsAmount() {
        return requestedAmount <= 0;
    }

    int getRequestedAmount() {
        return requestedAmount;
    }

    void setRequestedAmount(int requestedAmount) {
        this.requestedAmount = requestedAmount;
    }

    ItemStack getItemStack() {
        // Returns a copy so callers cannot change the stored template.
        return itemStack.clone();
    }
}
