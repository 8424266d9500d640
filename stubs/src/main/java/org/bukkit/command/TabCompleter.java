// Stand-in of the Paper API (org.bukkit.command.TabCompleter): only what GhostSMP calls.
package org.bukkit.command;

import java.util.List;

public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args);
}
