// Stand-in of the Paper API (org.bukkit.BanList): only what GhostSMP calls.
package org.bukkit;

import java.util.Date;

public interface BanList {
    void addBan(String target, String reason, Date expires, String source);

    boolean isBanned(String target);

    void pardon(String target);

    enum Type {
        NAME,
        IP
    }
}
