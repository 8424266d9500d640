// Stand-in of the Paper API (org.bukkit.persistence.PersistentDataHolder): only what GhostSMP calls.
package org.bukkit.persistence;

public interface PersistentDataHolder {
    PersistentDataContainer getPersistentDataContainer();
}
