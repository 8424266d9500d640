package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerData;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerMenuHolder;
import me.miretec.ghostsmp.smartspawners.SmartSpawnerService;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Hands spawner blocks and the smart spawner menu over to SmartSpawnerService: right-clicks stack
 * or open, placing registers, breaking drops the stack, and menu clicks become button actions.
 */
public final class SmartSpawnerListener implements Listener {

    private final GhostSMP plugin;

    public SmartSpawnerListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Every click is cancelled while the menu is on top, the player's own inventory included, so
     * no item moves. Only a non-empty slot of the menu itself is passed on as a button.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Inventory topInventory = event.getView().getTopInventory();
        if (!(topInventory.getHolder() instanceof SmartSpawnerMenuHolder holder)) {
            return;
        }

        event.setCancelled(true);
        if (!(event.getWhoClicked() instanceof Player player)) {
            return;
        }

        int rawSlot = event.getRawSlot();
        ItemStack clickedItem = event.getCurrentItem();
        if (rawSlot < 0 || rawSlot >= topInventory.getSize() || clickedItem == null || clickedItem.getType().isAir()) {
            return;
        }

        plugin.getSmartSpawnerService().handleMenuClick(player, holder, clickedItem);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (event.getView().getTopInventory().getHolder() instanceof SmartSpawnerMenuHolder) {
            event.setCancelled(true);
        }
    }

    /**
     * A spawner item in the main hand tries to stack onto the clicked spawner. When it does not
     * stack, the vanilla placement goes ahead. With any other item the spawner's menu opens,
     * registering a plain spawner of a supported type first.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || block.getType() != Material.SPAWNER) {
            return;
        }

        Player player = event.getPlayer();
        SmartSpawnerService service = plugin.getSmartSpawnerService();
        // The live hand stack, so stacking takes the spawner out of the player's inventory.
        ItemStack heldItem = player.getInventory().getItemInMainHand();
        if (heldItem.getType() == Material.SPAWNER) {
            if (service.tryStackSpawner(player, block, heldItem)) {
                event.setCancelled(true);
            }
            return;
        }

        SmartSpawnerData data = service.getOrRegisterSpawner(block);
        if (data == null) {
            return;
        }

        event.setCancelled(true);
        service.openMenu(player, data);
    }

    /**
     * MONITOR registers only placements no other listener cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event.getBlockPlaced().getType() != Material.SPAWNER) {
            return;
        }

        plugin.getSmartSpawnerService().registerPlacedSpawner(event.getBlockPlaced(), event.getItemInHand());
    }

    /**
     * The stack and its stored drops fall as items except in creative mode. The vanilla XP orb is
     * removed, since stored XP is collected from the menu instead. A record whose block is no
     * longer a spawner, say after an explosion, drops nothing when another block there is broken.
     */
    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        Block block = event.getBlock();
        SmartSpawnerService service = plugin.getSmartSpawnerService();
        if (block.getType() != Material.SPAWNER || !service.isSmartSpawner(block)) {
            return;
        }

        event.setExpToDrop(0);
        service.breakSpawner(block, event.getPlayer().getGameMode() != GameMode.CREATIVE);
    }
}
