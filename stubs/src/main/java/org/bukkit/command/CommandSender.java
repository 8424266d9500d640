// Stand-in of the Paper API (org.bukkit.command.CommandSender): only what GhostSMP calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import org.bukkit.permissions.Permission;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    boolean hasPermission(String name);

    boolean hasPermission(Permission permission);

    boolean isPermissionSet(String name);

    boolean isOp();

    void setOp(boolean value);
}
