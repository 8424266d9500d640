// Stand-in of the Paper API (org.bukkit.entity.EntityType): only what GhostSMP calls.
package org.bukkit.entity;

public enum EntityType {
    ITEM(false), EXPERIENCE_ORB(false), AREA_EFFECT_CLOUD(false), EGG(false), LEASH_KNOT(false), PAINTING(false),
    ARROW(false), SNOWBALL(false), FIREBALL(false), SMALL_FIREBALL(false), ENDER_PEARL(false), EYE_OF_ENDER(false),
    POTION(false), EXPERIENCE_BOTTLE(false), ITEM_FRAME(false), GLOW_ITEM_FRAME(false), WITHER_SKULL(false), TNT(false),
    FALLING_BLOCK(false), FIREWORK_ROCKET(false), SPECTRAL_ARROW(false), SHULKER_BULLET(false), DRAGON_FIREBALL(false),
    WIND_CHARGE(false), EVOKER_FANGS(false), TRIDENT(false), LLAMA_SPIT(false), END_CRYSTAL(false), MARKER(false),
    INTERACTION(false), BLOCK_DISPLAY(false), ITEM_DISPLAY(false), TEXT_DISPLAY(false), MINECART(false),
    CHEST_MINECART(false), HOPPER_MINECART(false), TNT_MINECART(false), OAK_BOAT(false), OAK_CHEST_BOAT(false),
    LIGHTNING_BOLT(false), FISHING_BOBBER(false), ARMOR_STAND,
    ELDER_GUARDIAN, WITHER_SKELETON, STRAY, HUSK, ZOMBIE_VILLAGER, SKELETON_HORSE, ZOMBIE_HORSE, DONKEY, MULE, EVOKER,
    VEX, VINDICATOR, ILLUSIONER, CREEPER, SKELETON, SPIDER, GIANT, ZOMBIE, SLIME, GHAST, ZOMBIFIED_PIGLIN, ENDERMAN,
    CAVE_SPIDER, SILVERFISH, BLAZE, MAGMA_CUBE, ENDER_DRAGON, WITHER, BAT, WITCH, ENDERMITE, GUARDIAN, SHULKER, PIG,
    SHEEP, COW, CHICKEN, SQUID, WOLF, MOOSHROOM, SNOW_GOLEM, OCELOT, IRON_GOLEM, HORSE, RABBIT, POLAR_BEAR, LLAMA,
    PARROT, VILLAGER, TURTLE, PHANTOM, COD, SALMON, PUFFERFISH, TROPICAL_FISH, DROWNED, DOLPHIN, CAT, PANDA, PILLAGER,
    RAVAGER, TRADER_LLAMA, WANDERING_TRADER, FOX, BEE, HOGLIN, PIGLIN, STRIDER, ZOGLIN, PIGLIN_BRUTE, AXOLOTL,
    GLOW_SQUID, GOAT, ALLAY, FROG, TADPOLE, WARDEN, CAMEL, SNIFFER, ARMADILLO, BREEZE, BOGGED,
    PLAYER, UNKNOWN(false);

    private final boolean alive;

    EntityType() {
        this(true);
    }

    EntityType(boolean alive) {
        this.alive = alive;
    }

    public boolean isAlive() {
        return alive;
    }

    public boolean isSpawnable() {
        return this != PLAYER && this != FISHING_BOBBER && this != UNKNOWN;
    }
}
