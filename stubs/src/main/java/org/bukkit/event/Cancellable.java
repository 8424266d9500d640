// Stand-in of the Paper API (org.bukkit.event.Cancellable): only what GhostSMP calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
}
