// Stand-in of the Paper API (org.bukkit.Keyed): only what GhostSMP calls.
package org.bukkit;

public interface Keyed {
    NamespacedKey getKey();
}
