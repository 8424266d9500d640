// Stand-in of the Paper API (org.bukkit.inventory.meta.BookMeta): only what GhostSMP calls.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta extends ItemMeta {
    List<String> getPages();

    void setPages(List<String> pages);
}
