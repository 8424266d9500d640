// Stand-in of the Paper API (org.bukkit.block.sign.Side): only what GhostSMP calls.
package org.bukkit.block.sign;

public enum Side {
    FRONT
}
