// Stand-in of the Paper API (org.bukkit.command.Command): only what GhostSMP calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private String usageMessage;
    private String permission;
    private List<String> aliases = new ArrayList<>();

    protected Command(String name) {
        this.name = name;
        this.usageMessage = "/" + name;
    }

    public String getName() {
        return name;
    }

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getUsage() {
        return usageMessage;
    }

    public Command setUsage(String usage) {
        this.usageMessage = usage == null ? "" : usage;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    /**
     * Keeps the caller's list itself, so getAliases hands back that same list; Bukkit copies it
     * into the active aliases.
     */
    public Command setAliases(List<String> aliases) {
        this.aliases = aliases;
        return this;
    }
}
