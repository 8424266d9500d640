/*
 * Pairs a material with how much of it a spawner yields each minute.
 */
package me.miretec.ghostsmp.smartspawners;

import org.bukkit.Material;

public record SmartSpawnerDrop(Material material, double amountPerMinute) {
}
