package me.miretec.ghostsmp.listeners;

import me.miretec.ghostsmp.GhostSMP;

import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public final class CombatListener implements Listener {

    private final GhostSMP plugin;

    public CombatListener(GhostSMP plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR with ignoreCancelled means only hits that went through, after god mode and other
     * listeners had their say, tag anyone.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }

        // A projectile counts as the hit of the player who shot it.
        Player attacker = null;
        if (event.getDamager() instanceof Player player) {
            attacker = player;
        } else if (event.getDamager() instanceof Projectile projectile && projectile.getShooter() instanceof Player shooter) {
            attacker = shooter;
        }

        // Hitting yourself, e.g. with your own arrow, starts no combat.
        if (attacker == null || attacker.equals(victim)) {
            return;
        }

        plugin.getCombatService().tag(attacker.getUniqueId());
        plugin.getCombatService().tag(victim.getUniqueId());
    }

    @EventHandler
    public void onPlayerDeath(PlayerDeathEvent event) {
        plugin.getCombatService().untag(event.getPlayer().getUniqueId());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getCombatService().untag(event.getPlayer().getUniqueId());
    }
}
