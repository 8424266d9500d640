// Stand-in of the Paper API (org.bukkit.persistence.PersistentDataAdapterContext): only what GhostSMP calls.
package org.bukkit.persistence;

public interface PersistentDataAdapterContext {
}
