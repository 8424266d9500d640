// Stand-in of the Paper API (org.bukkit.World): only what GhostSMP calls.
package org.bukkit;

import java.util.List;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.ItemStack;

public interface World extends WorldInfo {
    Block getBlockAt(int x, int y, int z);

    Block getHighestBlockAt(int x, int z);

    Block getHighestBlockAt(Location location);

    Location getSpawnLocation();

    boolean setSpawnLocation(Location location);

    boolean isChunkLoaded(int x, int z);

    Chunk[] getLoadedChunks();

    List<Entity> getEntities();

    Item dropItemNaturally(Location location, ItemStack item);

    boolean generateTree(Location location, TreeType type);

    <T extends Entity> T spawn(Location location, Class<T> clazz, Consumer<? super T> function);

    Entity spawnEntity(Location location, EntityType type);

    LightningStrike strikeLightning(Location location);

    long getTime();

    void setTime(long time);

    boolean hasStorm();

    void setStorm(boolean hasStorm);

    boolean isThundering();

    void setThundering(boolean thundering);
}
