package me.miretec.ghostsmp.homes;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;

/**
 * A saved position that outlives the world object it was taken from. Homes, warps and jails all
 * use it. The world is found again by its id; the name is kept only for display.
 */
public record HomeLocation(UUID worldId, String worldName, double x, double y, double z, float yaw, float pitch) {

    public static HomeLocation fromLocation(Location location) {
        World world = location.getWorld();
        return new HomeLocation(
                world.getUID(),
                world.getName(),
                location.getX(),
                location.getY(),
                location.getZ(),
                location.getYaw(),
                location.getPitch()
        );
    }

    /**
     * Returns null when the world is not loaded, so callers can tell the player instead of
     * teleporting nowhere.
     */
    public Location toLocation() {
        World world = Bukkit.getWorld(worldId);
        if (world == null) {
            return null;
        }
        return new Location(world, x, y, z, yaw, pitch);
    }
}
