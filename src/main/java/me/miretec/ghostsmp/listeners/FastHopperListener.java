package me.miretec.ghostsmp.listeners;

import java.util.Map;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.Material;
import org.bukkit.block.BrewingStand;
import org.bukkit.block.Furnace;
import org.bukkit.block.Hopper;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryMoveItemEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

/**
 * Speeds up hoppers by topping up each vanilla move to the configured item count.
 */
public final class FastHopperListener implements Listener {

    private final GhostSMP plugin;

    public FastHopperListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR sees the move only after every other listener has had the chance to cancel it;
     * cancelled moves are skipped.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onInventoryMoveItem(InventoryMoveItemEvent event) {
        // Values below 1 are raised to 1, which turns the feature off; the default 8 adds 7 items
        // per move.
        int itemsPerMove = Math.max(1, plugin.getConfig().getInt("fast-hoppers.items-per-move", 8));
        int extraItems = itemsPerMove - 1;
        if (extraItems <= 0) {
            return;
        }

        if (!involvesHopper(event.getSource(), event.getDestination())) {
            return;
        }

        Inventory source = event.getSource();
        Inventory destination = event.getDestination();
        ItemStack movedItem = event.getItem().clone();
        // The vanilla move has already transferred one item; move the rest on the next tick.
        plugin.getServer().getScheduler().runTask(plugin, () -> moveExtraItems(source, destination, extraItems, movedItem));
    }

    private boolean involvesHopper(Inventory source, Inventory destination) {
        return isHopper(source.getHolder()) || isHopper(destination.getHolder());
    }

    private boolean isHopper(InventoryHolder holder) {
        return holder instanceof Hopper;
    }

    /**
     * Furnaces and brewing stands keep each item in its own slot, which vanilla picks by the side
     * the hopper is on.
     */
    private boolean isWorkstation(Inventory inventory) {
        return inventory.getHolder() instanceof Furnace || inventory.getHolder() instanceof BrewingStand;
    }

    private void moveExtraItems(Inventory source, Inventory destination, int maxItems, ItemStack movedItem) {
        boolean workstation = isWorkstation(source) || isWorkstation(destination);
        int movedItems = 0;
        // Slots are scanned in order until maxItems have moved, so one top-up can draw from
        // several stacks: stacks of 3 and 10 with maxItems 7 give 3, then 4.
        for (int slot = 0; slot < source.getSize() && movedItems < maxItems; slot++) {
            ItemStack sourceItem = source.getItem(slot);
            // Next to a furnace or brewing stand only more of the item vanilla moved goes.
            if (sourceItem == null || sourceItem.getType() == Material.AIR
                    || (workstation && !sourceItem.isSimilar(movedItem))) {
                continue;
            }

            int amount = Math.min(sourceItem.getAmount(), maxItems - movedItems);
            // The clone keeps the stack handed to addItem separate from the one still in the
            // source slot.
            ItemStack movingItem = sourceItem.clone();
            movingItem.setAmount(amount);

            Map<Integer, ItemStack> overflow = isWorkstation(destination)
                    ? topUpSimilarStacks(destination, movingItem)
                    : destination.addItem(movingItem);
            // addItem returns whatever did not fit; only the accepted part is taken from the
            // source, and a full destination just moves on to the next slot.
            int accepted = amount - countItems(overflow);
            if (accepted <= 0) {
                continue;
            }

            sourceItem.setAmount(sourceItem.getAmount() - accepted);
            if (sourceItem.getAmount() <= 0) {
                // An emptied slot is cleared rather than left holding a zero-amount stack.
                source.setItem(slot, null);
            } else {
                source.setItem(slot, sourceItem);
            }
            movedItems += accepted;
        }
    }

    /**
     * Adds only to stacks of the same item, such as the one the vanilla move filled, so nothing
     * lands in a free slot meant for something else. What does not fit is returned as by addItem.
     */
    private Map<Integer, ItemStack> topUpSimilarStacks(Inventory destination, ItemStack item) {
        ItemStack rest = item.clone();
        for (int slot = 0; slot < destination.getSize() && rest.getAmount() > 0; slot++) {
            ItemStack current = destination.getItem(slot);
            if (current == null || !current.isSimilar(rest)) {
                continue;
            }

            int transfer = Math.min(rest.getAmount(), current.getMaxStackSize() - current.getAmount());
            if (transfer > 0) {
                current.setAmount(current.getAmount() + transfer);
                destination.setItem(slot, current);
                rest.setAmount(rest.getAmount() - transfer);
            }
        }
        return rest.getAmount() > 0 ? Map.of(0, rest) : Map.of();
    }

    private int countItems(Map<Integer, ItemStack> itemStacks) {
        return itemStacks.values().stream().mapToInt(ItemStack::getAmount).sum();
    }
}
