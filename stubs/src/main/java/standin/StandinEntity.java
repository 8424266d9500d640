// Stand-in server for GhostSMP's tests and console start: entities, recorded where the engine would act on them.
package standin;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Item;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.projectiles.ProjectileSource;

public class StandinEntity implements Entity {
    private final EntityType type;
    protected Location location;
    private int fireTicks;

    StandinEntity(Location location, EntityType type) {
        this.location = location;
        this.type = type;
    }

    @Override
    public EntityType getType() {
        return type;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public boolean teleport(Location destination) {
        location = destination.clone();
        return true;
    }

    @Override
    public void remove() {
        if (getWorld() instanceof StandinWorld world) {
            world.remove(this);
        }
    }

    @Override
    public int getFireTicks() {
        return fireTicks;
    }

    @Override
    public void setFireTicks(int ticks) {
        fireTicks = ticks;
    }

    static final class ItemEntity extends StandinEntity implements Item {
        private ItemStack stack;

        ItemEntity(Location location, ItemStack stack) {
            super(location, EntityType.ITEM);
            this.stack = stack;
        }

        @Override
        public ItemStack getItemStack() {
            return stack.clone();
        }

        @Override
        public void setItemStack(ItemStack stack) {
            this.stack = stack.clone();
        }
    }

    static final class Tnt extends StandinEntity implements TNTPrimed {
        Tnt(Location location) {
            super(location, EntityType.TNT);
        }
    }

    static final class FireballEntity extends StandinEntity implements Fireball {
        private ProjectileSource shooter;

        FireballEntity(Location location) {
            super(location, EntityType.FIREBALL);
        }

        @Override
        public ProjectileSource getShooter() {
            return shooter;
        }
    }

    static final class Lightning extends StandinEntity implements LightningStrike {
        Lightning(Location location) {
            super(location, EntityType.LIGHTNING_BOLT);
        }
    }

    /** A mob, without AI: it has health and effects and stands where it was put. */
    static class Living extends StandinEntity implements LivingEntity {
        private final Map<PotionEffectType, PotionEffect> effects = new LinkedHashMap<>();
        private double health = 20;
        Player killer;

        Living(Location location, EntityType type) {
            super(location, type);
        }

        @Override
        public double getHealth() {
            return health;
        }

        @Override
        public void setHealth(double health) {
            if (health < 0 || health > getMaxHealth()) {
                throw new IllegalArgumentException("Health value (" + health + ") must be between 0 and " + getMaxHealth());
            }
            this.health = health;
        }

        @Override
        public double getMaxHealth() {
            // Every mob has a maximum of 20 here, whereas a server takes it from the entity's max
            // health attribute, which differs by type.
            return 20;
        }

        protected Location eyeLocation() {
            Location eye = getLocation();
            // Eye height is 1.62 for players and 1 for every other type, without regard to pose;
            // on a server it depends on the entity type and pose.
            eye.add(0, getType() == EntityType.PLAYER ? 1.62 : 1, 0);
            return eye;
        }

        // Steps along the look direction from the eyes; the first block that is not air is hit.
        @Override
        public Block getTargetBlockExact(int maxDistance) {
            Location eye = eyeLocation();
            double yaw = Math.toRadians(eye.getYaw());
            double pitch = Math.toRadians(eye.getPitch());
            double dx = -Math.sin(yaw) * Math.cos(pitch);
            double dy = -Math.sin(pitch);
            double dz = Math.cos(yaw) * Math.cos(pitch);
            for (double travelled = 0; travelled <= maxDistance; travelled += 0.05) {
                Block block = getWorld().getBlockAt(Location.locToBlock(eye.getX() + dx * travelled),
                        Location.locToBlock(eye.getY() + dy * travelled), Location.locToBlock(eye.getZ() + dz * travelled));
                // Any block that is not air stops the ray here, water and lava included, and each
                // block is treated as a whole cube; a server's exact ray trace ignores fluids by
                // default and follows the blocks' collision shapes.
                if (!block.getType().isAir()) {
                    return block;
                }
            }
            return null;
        }

        @Override
        public Player getKiller() {
            return killer;
        }

        @Override
        public boolean addPotionEffect(PotionEffect effect) {
            effects.put(effect.getType(), effect);
            return true;
        }

        @Override
        public void removePotionEffect(PotionEffectType type) {
            effects.remove(type);
        }

        @Override
        public boolean hasPotionEffect(PotionEffectType type) {
            return effects.containsKey(type);
        }

        Map<PotionEffectType, PotionEffect> effects() {
            return effects;
        }

        // Only fireballs are launched by the plug-in; they are recorded in the world, flying nowhere.
        @Override
        public <T extends Projectile> T launchProjectile(Class<? extends T> projectile) {
            if (!projectile.isAssignableFrom(FireballEntity.class)) {
                throw new UnsupportedOperationException("The stand-in cannot launch " + projectile.getSimpleName());
            }
            FireballEntity fireball = new FireballEntity(eyeLocation());
            fireball.shooter = this;
            ((StandinWorld) getWorld()).add(fireball);
            return projectile.cast(fireball);
        }
    }
}
