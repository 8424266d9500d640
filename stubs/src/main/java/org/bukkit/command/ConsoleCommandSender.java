// Stand-in of the Paper API (org.bukkit.command.ConsoleCommandSender): only what GhostSMP calls.
package org.bukkit.command;

public interface ConsoleCommandSender extends CommandSender {
}
