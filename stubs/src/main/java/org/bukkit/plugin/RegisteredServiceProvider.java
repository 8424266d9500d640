// Stand-in of the Paper API (org.bukkit.plugin.RegisteredServiceProvider): only what GhostSMP calls.
package org.bukkit.plugin;

public class RegisteredServiceProvider<T> {
    private final T provider;

    public RegisteredServiceProvider(T provider) {
        this.provider = provider;
    }

    public T getProvider() {
        return provider;
    }
}
