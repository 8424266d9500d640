// Stand-in of the Paper API (org.bukkit.command.CommandSender): only what GhostSMP calls.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    String getName();

    void sendMessage(String message);

    boolean hasPermission(String name);

    boolean isPermissionSet(String name);
}
