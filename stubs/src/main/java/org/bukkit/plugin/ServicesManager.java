// Stand-in of the Paper API (org.bukkit.plugin.ServicesManager): only what GhostSMP calls.
package org.bukkit.plugin;

public interface ServicesManager {
    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
