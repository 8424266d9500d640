// Stand-in of the Paper API (org.bukkit.block.BlockFace): only what GhostSMP calls.
package org.bukkit.block;

/**
 * Only UP and DOWN exist here; Bukkit also defines the horizontal faces and SELF.
 */
public enum BlockFace {
    UP(0, 1, 0),
    DOWN(0, -1, 0);

    private final int modX;
    private final int modY;
    private final int modZ;

    BlockFace(int modX, int modY, int modZ) {
        this.modX = modX;
        this.modY = modY;
        this.modZ = modZ;
    }

    public int getModX() {
        return modX;
    }

    public int getModY() {
        return modY;
    }

    public int getModZ() {
        return modZ;
    }
}
