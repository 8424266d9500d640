/*
 * Sends bounty menu clicks and drags to the bounty menu service and pays out bounties when one
 * player kills another. On a kill, the victim's UUID and the killer go to the bounty service. Only
 * a SUCCESS result leads to a server-wide message naming the killer, the target and the payout.
 */
package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.bounty.BountyClaimResult;
import me.miretec.ghostsmp.utils.MessageUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;

public final class BountyListener implements Listener {

    private final GhostSMP plugin;

    public BountyListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // No holder check is made here, so any filtering of clicks outside the bounty menu is up
        // to the service.
        plugin.getBountyMenuService().handleClick(event);
    }

    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        plugin.getBountyMenuService().handleDrag(event);
    }

    /**
     * Only a kill by another player claims the bounty. A death with no killer, or by your own
     * hand, leaves it in place.
     */
    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        Player victim = event.getPlayer();
        // getKiller is the player the server credits with the kill, or null when no player caused
        // the death.
        Player killer = victim.getKiller();
        if (killer == null || killer.equals(victim)) {
            return;
        }

        // The result carries a status and, on success, the claimed bounty and its payout, which
        // the broadcast below reads.
        BountyClaimResult result = plugin.getBountyService().claimBounty(victim.getUniqueId(), killer);
        // Any status other than SUCCESS ends silently, with no message to the killer.
        if (result.status() != BountyClaimResult.Status.SUCCESS) {
            return;
        }

        // The target's name comes from the stored bounty, not from the victim object. The line
        // reads "<killer> claimed the bounty on <target> for <symbol><amount>.", with the currency
        // symbol placed directly before the formatted payout.
        Bukkit.broadcast(Component.text()
                .append(Component.text(killer.getName(), NamedTextColor.YELLOW))
                .append(Component.text(" claimed the bounty on ", NamedTextColor.GRAY))
                .append(Component.text(result.bounty().getTargetName(), NamedTextColor.RED))
                .append(Component.text(" for ", NamedTextColor.GRAY))
                .append(Component.text(plugin.getCurrencySymbol() + MessageUtils.formatAmount(result.payout()), NamedTextColor.GREEN))
                .append(Component.text(".", NamedTextColor.GRAY))
                .build());
    }
}
