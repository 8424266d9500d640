// Stand-in server for GhostSMP's tests and console start: a block of a world and snapshots of its state.
package standin;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Hopper;
import org.bukkit.block.Sign;
import org.bukkit.block.sign.Side;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class StandinBlock implements Block {
    private final StandinWorld world;
    private final int x;
    private final int y;
    private final int z;

    private StandinBlock(StandinWorld world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    static StandinBlock at(StandinWorld world, int x, int y, int z) {
        return new StandinBlock(world, x, y, z);
    }

    @Override
    public Material getType() {
        return world.typeAt(x, y, z);
    }

    @Override
    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    @Override
    public int getX() {
        return x;
    }

    @Override
    public int getY() {
        return y;
    }

    @Override
    public int getZ() {
        return z;
    }

    @Override
    public World getWorld() {
        return world;
    }

    @Override
    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    @Override
    public Block getRelative(BlockFace face) {
        return getRelative(face.getModX(), face.getModY(), face.getModZ());
    }

    @Override
    public Block getRelative(int modX, int modY, int modZ) {
        return at(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        return state(this, getType(), world.tile(x, y, z));
    }

    static BlockState state(StandinBlock block, Material type, StandinWorld.Tile tile) {
        if (tile == null) {
            return new State(block, type);
        }
        return switch (type) {
            case SPAWNER -> new SpawnerState(block, type, tile);
            case HOPPER -> new HopperState(block, type, tile);
            case CHEST -> new ChestState(block, type, tile);
            default -> new SignState(block, type, tile);
        };
    }

    StandinWorld.Tile tile() {
        return world.tile(x, y, z);
    }

    @Override
    public boolean isEmpty() {
        return getType().isAir();
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean isSolid() {
        return getType().isSolid();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
    }

    @Override
    public String toString() {
        return "StandinBlock{" + world.getName() + "," + x + "," + y + "," + z + ",type=" + getType() + "}";
    }

    /** A snapshot of a block: update() writes its type (and, in the kinds below, its data) back. */
    static class State implements BlockState {
        final StandinBlock block;
        final Material type;

        State(StandinBlock block, Material type) {
            this.block = block;
            this.type = type;
        }

        @Override
        public Material getType() {
            return type;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public Location getLocation() {
            return block.getLocation();
        }

        @Override
        public World getWorld() {
            return block.getWorld();
        }

        @Override
        public boolean update() {
            return update(false, true);
        }

        @Override
        public boolean update(boolean force) {
            return update(force, true);
        }

        // As on a server: a block whose type changed since the snapshot is only written when forced.
        @Override
        public boolean update(boolean force, boolean applyPhysics) {
            if (block.getType() != type) {
                if (!force) {
                    return false;
                }
                block.setType(type);
            }
            StandinWorld.Tile tile = block.tile();
            if (tile != null) {
                apply(tile);
            }
            return true;
        }

        void apply(StandinWorld.Tile tile) {
        }
    }

    static final class SpawnerState extends State implements CreatureSpawner {
        private EntityType spawnedType;
        private int delay;
        private int minSpawnDelay;
        private int maxSpawnDelay;
        private int requiredPlayerRange;
        private int spawnCount;

        SpawnerState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type);
            spawnedType = tile.spawnedType;
            delay = tile.delay;
            minSpawnDelay = tile.minSpawnDelay;
            maxSpawnDelay = tile.maxSpawnDelay;
            requiredPlayerRange = tile.requiredPlayerRange;
            spawnCount = tile.spawnCount;
        }

        @Override
        void apply(StandinWorld.Tile tile) {
            tile.spawnedType = spawnedType;
            tile.delay = delay;
            tile.minSpawnDelay = minSpawnDelay;
            tile.maxSpawnDelay = maxSpawnDelay;
            tile.requiredPlayerRange = requiredPlayerRange;
            tile.spawnCount = spawnCount;
        }

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
        }

        @Override
        public int getDelay() {
            return delay;
        }

        @Override
        public void setDelay(int delay) {
            this.delay = delay;
        }

        @Override
        public int getMinSpawnDelay() {
            return minSpawnDelay;
        }

        @Override
        public void setMinSpawnDelay(int delay) {
            minSpawnDelay = delay;
        }

        @Override
        public int getMaxSpawnDelay() {
            return maxSpawnDelay;
        }

        @Override
        public void setMaxSpawnDelay(int delay) {
            maxSpawnDelay = delay;
        }

        @Override
        public int getRequiredPlayerRange() {
            return requiredPlayerRange;
        }

        @Override
        public void setRequiredPlayerRange(int range) {
            requiredPlayerRange = range;
        }

        @Override
        public int getSpawnCount() {
            return spawnCount;
        }

        @Override
        public void setSpawnCount(int count) {
            spawnCount = count;
        }
    }

    /** As on a server, a container state's inventory is the live inventory of the block. */
    static class ContainerState extends State implements InventoryHolder {
        private final Inventory inventory;

        ContainerState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type);
            inventory = tile.inventory;
        }

        @Override
        public Inventory getInventory() {
            return inventory;
        }
    }

    static final class HopperState extends ContainerState implements Hopper {
        HopperState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type, tile);
        }
    }

    static final class ChestState extends ContainerState {
        ChestState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type, tile);
        }
    }

    static final class SignState extends State implements Sign {
        private boolean waxed;
        private UUID allowedEditor;

        SignState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type);
            waxed = tile.waxed;
            allowedEditor = tile.allowedEditor;
        }

        @Override
        void apply(StandinWorld.Tile tile) {
            tile.waxed = waxed;
            tile.allowedEditor = allowedEditor;
        }

        // Flat signs face the player from the front here.
        @Override
        public Side getInteractableSideFor(Entity entity) {
            return Side.FRONT;
        }

        @Override
        public void setAllowedEditorUniqueId(UUID uniqueId) {
            allowedEditor = uniqueId;
        }

        @Override
        public boolean isWaxed() {
            return waxed;
        }

        @Override
        public void setWaxed(boolean waxed) {
            this.waxed = waxed;
        }
    }
}
