// Stand-in of the Paper API (org.bukkit.block.Sign): only what GhostSMP calls.
package org.bukkit.block;

import java.util.UUID;

import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;

public interface Sign extends TileState {
    Side getInteractableSideFor(Entity entity);

    // The stand-in's sign editor opens on any sign, so it keeps neither setting.
    default void setAllowedEditorUniqueId(UUID uniqueId) {
    }

    default void setWaxed(boolean waxed) {
    }
}
