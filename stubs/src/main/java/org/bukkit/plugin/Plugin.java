// Stand-in of the Paper API (org.bukkit.plugin.Plugin): only what GhostSMP calls.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();
}
