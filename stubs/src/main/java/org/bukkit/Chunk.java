// Stand-in of the Paper API (org.bukkit.Chunk): only what GhostSMP calls.
package org.bukkit;

public interface Chunk {
}
