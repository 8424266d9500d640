/*
 * Immutable record of one completed sale, built by AuctionService when a purchase succeeds and
 * returned in a seller's history. Null ids or item are rejected at once, and null names become
 * "Unknown". The price goes through the same normalization as listings. The item is cloned when
 * stored and when read, so callers cannot alter the recorded stack.
 */
package me.miretec.ghostsmp.auction;

import java.util.Objects;
import java.util.UUID;

import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.inventory.ItemStack;

public final class AuctionSaleRecord {

    private final UUID sellerId;
    private final String sellerName;
    private final UUID buyerId;
    private final String buyerName;
    private final ItemStack itemStack;
    private final double price;
    private final long soldAt;

    public AuctionSaleRecord(UUID sellerId, String sellerName, UUID buyerId, String buyerName,
                             ItemStack itemStack, double price, long soldAt) {
        this.sellerId = Objects.requireNonNull(sellerId, "sellerId");
        this.sellerName = Objects.requireNonNullElse(sellerName, "Unknown");
        this.buyerId = Objects.requireNonNull(buyerId, "buyerId");
        this.buyerName = Objects.requireNonNullElse(buyerName, "Unknown");
        this.itemStack = Objects.requireNonNull(itemStack, "itemStack").clone();
        this.price = NumberUtils.normalizeAmount(price);
        // Epoch milliseconds at the moment of sale; getSaleHistory sorts on this, newest first.
        this.soldAt = soldAt;
    }

    public UUID getSellerId() {
        return sellerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public UUID getBuyerId() {
        return buyerId;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public ItemStack getItemStack() {
        return itemStack.clone();
    }

    public double getPrice() {
        return price;
    }

    public long getSoldAt() {
        return soldAt;
    }
}
