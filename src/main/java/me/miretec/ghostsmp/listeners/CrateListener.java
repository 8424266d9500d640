package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.crates.CrateType;

import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Opens crates on right-click and keeps crate blocks and keys where they are: keys cannot be
 * placed as tripwire hooks, and a crate block cannot be broken until /delcrate removes it.
 */
public final class CrateListener implements Listener {

    private final GhostSMP plugin;

    public CrateListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * Only the main-hand right-click opens a crate, so one click spends one key. The vanilla use of
     * the block, opening the ender chest, is cancelled.
     */
    @EventHandler(ignoreCancelled = true)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.getHand() != EquipmentSlot.HAND || event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }

        Block block = event.getClickedBlock();
        if (block == null || !plugin.getCrateService().isCrate(block)) {
            return;
        }

        event.setCancelled(true);
        plugin.getCrateService().openCrate(event.getPlayer(), block);
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        ItemStack itemStack = event.getItemInHand();
        for (CrateType crateType : CrateType.values()) {
            if (plugin.getCrateService().isMatchingKey(itemStack, crateType)) {
                event.setCancelled(true);
                return;
            }
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (plugin.getCrateService().isCrate(event.getBlock())) {
            event.setCancelled(true);
        }
    }
}
