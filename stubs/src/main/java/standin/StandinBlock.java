// Stand-in server for GhostSMP's tests and console start: a block of a world and snapshots of its state.
package standin;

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

    public Block getRelative(int modX, int modY, int modZ) {
        return at(world, x + modX, y + modY, z + modZ);
    }

    @Override
    public BlockState getState() {
        return state(this, getType(), world.tile(x, y, z));
    }

    static BlockState state(StandinBlock block, Material type, StandinWorld.Tile tile) {
        if (tile == null) {
            return type.name().endsWith("_SIGN") ? new SignState(block, type) : new State(block, type);
        }
        // The kind of snapshot follows the tile rather than the block type: any tiled block that
        // is not a spawner or hopper becomes a plain container state, whereas on a server the
        // state class follows the block's type.
        return switch (type) {
            case SPAWNER -> new SpawnerState(block, type, tile);
            case HOPPER -> new HopperState(block, type, tile);
            default -> new ContainerState(block, type, tile);
        };
    }

    StandinWorld.Tile tile() {
        return world.tile(x, y, z);
    }

    @Override
    public boolean isLiquid() {
        return getType() == Material.WATER || getType() == Material.LAVA;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof StandinBlock block && block.world == world && block.x == x && block.y == y && block.z == z;
    }

    @Override
    public int hashCode() {
        return ((world.hashCode() * 31 + x) * 31 + y) * 31 + z;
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
        public Location getLocation() {
            return block.getLocation();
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

        SpawnerState(StandinBlock block, Material type, StandinWorld.Tile tile) {
            super(block, type);
            spawnedType = tile.spawnedType;
        }

        @Override
        void apply(StandinWorld.Tile tile) {
            tile.spawnedType = spawnedType;
        }

        @Override
        public EntityType getSpawnedType() {
            return spawnedType;
        }

        @Override
        public void setSpawnedType(EntityType type) {
            spawnedType = type;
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

    static final class SignState extends State implements Sign {
        SignState(StandinBlock block, Material type) {
            super(block, type);
        }

        // Flat signs face the player from the front here.
        @Override
        public Side getInteractableSideFor(Entity entity) {
            // Always the front, wherever the entity stands; on a server the side depends on which
            // side of the sign the entity is on.
            return Side.FRONT;
        }
    }
}
