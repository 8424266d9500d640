/*
 * Runs the auction house on top of a storage backend and the currency economy. Players hand over
 * an item to start a pending listing, then type a price or cancel. A buyer's payment goes to the
 * seller, and the sale is recorded. Expiry is handled lazily: listing queries, purchases,
 * cancellations and runExpiryCleanup first sweep storage, flagging listings past their time and
 * deleting those past their claim deadline. Every public method is synchronized on the service, so
 * the pending map and the sweep-then-act steps never interleave between threads.
 */
package me.miretec.ghostsmp.auction;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.economy.EconomyManager;
import me.miretec.ghostsmp.storage.AuctionStorage;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class AuctionService {

    private final AuctionStorage storage;
    private final EconomyManager economyManager;
    /**
     * Items held while their owners type a price, at most one per player. An entry leaves the map
     * either by becoming a listing or by being handed back through giveOrDrop.
     */
    private final Map<UUID, ItemStack> pendingListings = new HashMap<>();

    public AuctionService(AuctionStorage storage, EconomyManager economyManager) {
        this.storage = storage;
        this.economyManager = economyManager;
    }

    public synchronized List<AuctionListing> getActiveListings() {
        expireAndPurgeListings();
        long now = System.currentTimeMillis();
        // Expired listings can stay in storage until purged, so they are filtered out here; newest
        // first.
        return storage.getActiveListings().stream()
                .filter(listing -> !listing.isExpired(now))
                .sorted(Comparator.comparingLong(AuctionListing::getCreatedAt).reversed())
                .toList();
    }

    public synchronized List<AuctionListing> getListingsForSeller(UUID sellerId) {
        expireAndPurgeListings();
        // No expiry filter, so a seller also sees expired unclaimed listings, which cancelListing
        // can hand back.
        return storage.getActiveListings().stream()
                .filter(listing -> listing.getSellerId().equals(sellerId))
                .sorted(Comparator.comparingLong(AuctionListing::getCreatedAt).reversed())
                .toList();
    }

    public synchronized List<AuctionSaleRecord> getSaleHistory(UUID sellerId) {
        return storage.getSaleHistory(sellerId).stream()
                .sorted(Comparator.comparingLong(AuctionSaleRecord::getSoldAt).reversed())
                .toList();
    }

    public synchronized boolean beginPendingListing(Player player, ItemStack itemStack) {
        // Refuses a second pending item so the first stored item is not overwritten.
        if (pendingListings.containsKey(player.getUniqueId())) {
            return false;
        }

        // A clone is held, so later changes to the caller's stack do not affect what gets listed.
        pendingListings.put(player.getUniqueId(), itemStack.clone());
        return true;
    }

    public synchronized boolean hasPendingListing(UUID playerId) {
        return pendingListings.containsKey(playerId);
    }

    public synchronized AuctionPromptResult handlePendingListingInput(Player player, String input) {
        ItemStack pendingItem = pendingListings.get(player.getUniqueId());
        if (pendingItem == null) {
            return new AuctionPromptResult(AuctionPromptResult.Status.INVALID, null);
        }

        String trimmedInput = input.trim();
        // Matched after trimming and ignoring case, so " Cancel " returns the item.
        if (trimmedInput.equalsIgnoreCase("cancel")) {
            pendingListings.remove(player.getUniqueId());
            InventoryUtils.giveOrDrop(player, pendingItem);
            return new AuctionPromptResult(AuctionPromptResult.Status.CANCELLED, null);
        }

        Double price = NumberUtils.parsePositiveAmount(trimmedInput);
        // The pending item stays in the map, so the player can type another price.
        if (price == null) {
            return new AuctionPromptResult(AuctionPromptResult.Status.INVALID, null);
        }

        // Removed before the listing is created so the item cannot be both listed and handed back
        // later.
        pendingListings.remove(player.getUniqueId());
        AuctionListing listing = createListing(player, pendingItem, price);
        return new AuctionPromptResult(AuctionPromptResult.Status.CREATED, listing);
    }

    public synchronized void returnPendingListing(Player player) {
        ItemStack pendingItem = pendingListings.remove(player.getUniqueId());
        if (pendingItem != null) {
            InventoryUtils.giveOrDrop(player, pendingItem);
        }
    }

    public synchronized void runExpiryCleanup() {
        expireAndPurgeListings();
    }

    public synchronized AuctionPurchaseResult buyListing(Player buyer, String listingId) {
        expireAndPurgeListings();
        AuctionListing listing = storage.getListing(listingId);
        if (listing == null) {
            return new AuctionPurchaseResult(AuctionPurchaseResult.Status.NOT_FOUND, null);
        }

        // Covers a listing whose time passed between the sweep and this check; the flag is saved
        // before EXPIRED is reported.
        if (listing.isExpired(System.currentTimeMillis())) {
            listing.expire(System.currentTimeMillis());
            storage.saveListing(listing);
            return new AuctionPurchaseResult(AuctionPurchaseResult.Status.EXPIRED, listing);
        }

        if (listing.getSellerId().equals(buyer.getUniqueId())) {
            return new AuctionPurchaseResult(AuctionPurchaseResult.Status.OWN_LISTING, listing);
        }

        // Money is taken before the listing is removed; if removal finds nothing, the buyer is
        // paid back and gets NOT_FOUND.
        if (!economyManager.withdraw(buyer.getUniqueId(), listing.getPrice())) {
            return new AuctionPurchaseResult(AuctionPurchaseResult.Status.INSUFFICIENT_FUNDS, listing);
        }

        AuctionListing removedListing = storage.removeListing(listingId);
        if (removedListing == null) {
            economyManager.deposit(buyer.getUniqueId(), listing.getPrice());
            return new AuctionPurchaseResult(AuctionPurchaseResult.Status.NOT_FOUND, null);
        }

        // The seller gets the full price; the item is not given to the buyer here but goes back in
        // the SUCCESS result.
        economyManager.deposit(removedListing.getSellerId(), removedListing.getPrice());
        storage.addSaleRecord(new AuctionSaleRecord(
                removedListing.getSellerId(),
                removedListing.getSellerName(),
                buyer.getUniqueId(),
                buyer.getName(),
                removedListing.getItemStack(),
                removedListing.getPrice(),
                System.currentTimeMillis()
        ));
        return new AuctionPurchaseResult(AuctionPurchaseResult.Status.SUCCESS, removedListing);
    }

    /**
     * Has no expiry check, so sellers can take back expired listings here until they are purged.
     */
    public synchronized AuctionCancelResult cancelListing(Player seller, String listingId) {
        expireAndPurgeListings();
        AuctionListing listing = storage.getListing(listingId);
        if (listing == null) {
            return new AuctionCancelResult(AuctionCancelResult.Status.NOT_FOUND, null);
        }

        if (!listing.getSellerId().equals(seller.getUniqueId())) {
            return new AuctionCancelResult(AuctionCancelResult.Status.NOT_OWNER, listing);
        }

        AuctionListing removedListing = storage.removeListing(listingId);
        if (removedListing == null) {
            return new AuctionCancelResult(AuctionCancelResult.Status.NOT_FOUND, null);
        }

        InventoryUtils.giveOrDrop(seller, removedListing.getItemStack());
        return new AuctionCancelResult(AuctionCancelResult.Status.SUCCESS, removedListing);
    }

    /**
     * Purging is checked before expiring, so a listing past its claim deadline is deleted and its
     * item given to nobody, rather than flagged. Only newly flagged listings are saved.
     */
    private void expireAndPurgeListings() {
        long now = System.currentTimeMillis();
        for (AuctionListing listing : storage.getActiveListings()) {
            if (listing.shouldPurge(now)) {
                storage.removeListing(listing.getId());
                continue;
            }

            if (listing.expire(now)) {
                storage.saveListing(listing);
            }
        }
    }

    /**
     * Uses a random UUID string as the id and the current time as the creation time, so the
     * listing expires 100 hours from now.
     */
    private AuctionListing createListing(Player seller, ItemStack itemStack, double price) {
        AuctionListing listing = new AuctionListing(
                UUID.randomUUID().toString(),
                seller.getUniqueId(),
                seller.getName(),
                itemStack,
                NumberUtils.normalizeAmount(price),
                System.currentTimeMillis()
        );
        storage.addListing(listing);
        return listing;
    }
}
