// Stand-in of the Paper API (org.bukkit.block.Sign): only what GhostSMP calls.
package org.bukkit.block;

import java.util.UUID;

import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;

public interface Sign extends TileState {
    Side getInteractableSideFor(Entity entity);

    void setAllowedEditorUniqueId(UUID uniqueId);

    boolean isWaxed();

    void setWaxed(boolean waxed);
}
