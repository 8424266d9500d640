// Stand-in of the Paper API (org.bukkit.generator.WorldInfo): only what GhostSMP calls.
package org.bukkit.generator;

import java.util.UUID;

public interface WorldInfo {
    String getName();

    UUID getUID();
}
