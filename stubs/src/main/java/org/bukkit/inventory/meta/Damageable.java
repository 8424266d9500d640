// Stand-in of the Paper API (org.bukkit.inventory.meta.Damageable): only what GhostSMP calls.
package org.bukkit.inventory.meta;

public interface Damageable extends ItemMeta {
    boolean hasDamage();

    void setDamage(int damage);
}
