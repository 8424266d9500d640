// Stand-in of the Paper API (org.bukkit.event.Listener): only what GhostSMP calls.
package org.bukkit.event;

public interface Listener {
}
