// Stand-in of the Paper API (org.bukkit.configuration.MemoryConfiguration): only what GhostSMP calls.
package org.bukkit.configuration;

public class MemoryConfiguration extends MemorySection {
    private MemoryConfiguration defaults;

    public MemoryConfiguration() {
    }

    public MemoryConfiguration getDefaults() {
        return defaults;
    }

    public void setDefaults(MemoryConfiguration defaults) {
        this.defaults = defaults;
    }
}
