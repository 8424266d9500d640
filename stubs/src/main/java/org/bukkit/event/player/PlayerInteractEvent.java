// Stand-in of the Paper API (org.bukkit.event.player.PlayerInteractEvent): only what GhostSMP calls.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private final Action action;
    private final ItemStack item;
    private final Block clickedBlock;
    private final EquipmentSlot hand;
    private Event.Result useInteractedBlock;
    private Event.Result useItemInHand = Event.Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, EquipmentSlot hand) {
        super(who);
        this.action = action;
        this.item = item;
        this.clickedBlock = clickedBlock;
        this.hand = hand;
        // As on the server, a click into the air has no block to use and so arrives cancelled.
        this.useInteractedBlock = clickedBlock == null ? Event.Result.DENY : Event.Result.ALLOW;
    }

    public Action getAction() {
        return action;
    }

    public ItemStack getItem() {
        return item;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public EquipmentSlot getHand() {
        return hand;
    }

    public Event.Result useItemInHand() {
        return useItemInHand;
    }

    // The event counts as cancelled while its block use is denied; cancelling denies the item too.
    @Override
    public boolean isCancelled() {
        return useInteractedBlock == Event.Result.DENY;
    }

    public void setCancelled(boolean cancel) {
        this.useInteractedBlock = cancel ? Event.Result.DENY : Event.Result.ALLOW;
        this.useItemInHand = cancel ? Event.Result.DENY : Event.Result.DEFAULT;
    }
}
