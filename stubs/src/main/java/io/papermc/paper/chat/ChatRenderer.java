// Stand-in of the Paper API (io.papermc.paper.chat.ChatRenderer): only what GhostSMP calls.
package io.papermc.paper.chat;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;

public interface ChatRenderer {
    Component render(Player source, Component sourceDisplayName, Component message, Audience viewer);

    /** The vanilla line: {@code <name> message}. */
    static ChatRenderer defaultRenderer() {
        // Builds the line as literal text, whereas Paper's default renderer returns a translatable
        // component that clients show in the same form.
        return viewerUnaware((source, sourceDisplayName, message) ->
                Component.text("<").append(sourceDisplayName).append(Component.text("> ")).append(message));
    }

    static ChatRenderer viewerUnaware(ViewerUnaware renderer) {
        return (source, sourceDisplayName, message, viewer) -> renderer.render(source, sourceDisplayName, message);
    }

    interface ViewerUnaware {
        Component render(Player source, Component sourceDisplayName, Component message);
    }
}
