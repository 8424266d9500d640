/*
 * Fixed catalogue of gem shop goods, each with a lookup id, display name, gem price and the item
 * it becomes. Spawner entries use the EntityType constructor, which forces Material.SPAWNER and
 * records the mob type. Key entries use the Material constructor and leave spawnerType null, which
 * is exactly what isSpawner tests. findById maps an id stored on an item back to its entry.
 */
package me.miretec.ghostsmp.gems;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

public enum GemShopItem {
  /**
   * Declaration order matters: GemShopMenuService lays buttons out in values() order, and only as
   * many entries as it has button slots get shown.
   */
  PIG_SPAWNER("pig_spawner", "Pig Spawner", 1500L, EntityType.PIG),
  COW_SPAWNER("cow_spawner", "Cow Spawner", 1500L, EntityType.COW),
  ZOMBIE_SPAWNER("zombie_spawner", "Zombie Spawner", 1500L, EntityType.ZOMBIE),
  SPIDER_SPAWNER("spider_spawner", "Spider Spawner", 1500L, EntityType.SPIDER),
  SKELETON_SPAWNER("skeleton_spawner", "Skeleton Spawner", 1500L, EntityType.SKELETON),
  CREEPER_SPAWNER("creeper_spawner", "Creeper Spawner", 1500L, EntityType.CREEPER),
  ZOMBIFIED_PIGLIN_SPAWNER("zombified_piglin_spawner", "Zombified Piglin Spawner", 1500L, EntityType.ZOMBIFIED_PIGLIN),
  BLAZE_SPAWNER("blaze_spawner", "Blaze Spawner", 1500L, EntityType.BLAZE),
  IRON_GOLEM_SPAWNER("iron_golem_spawner", "Iron Golem Spawner", 1500L, EntityType.IRON_GOLEM),
  COMMON_KEY("common_key", "Common Key", 200L, Material.TRIPWIRE_HOOK),
  PRIME_KEY("prime_key", "Prime Key", 1500L, Material.TRIPWIRE_HOOK),
  CRIMSON_KEY("crimson_key", "Crimson Key", 1500L, Material.TRIPWIRE_HOOK);

  private final String id;
  private final String displayName;
  private final long price;
  private final Material material;
  private final EntityType spawnerType;

  GemShopItem(String id, String displayName, long price, Material material) {
    this.id = id;
    this.displayName = displayName;
    this.price = price;
    this.material = material;
    this.spawnerType = null;
  }

  GemShopItem(String id, String displayName, long price, EntityType spawnerType) {
    this.id = id;
    this.displayName = displayName;
    this.price = price;
    this.material = Material.SPAWNER;
    this.spawnerType = spawnerType;
  }

  public String getId() {
    return id;
  }

  public String getDisplayName() {
    return displayName;
  }

  public long getPrice() {
    return price;
  }

  public Material getMaterial() {
    return material;
  }

  public EntityType getSpawnerType() {
    return spawnerType;
  }

  public boolean isSpawner() {
    return spawnerType != null;
  }

  /**
   * A linear scan over values(). It returns null for an unknown id, including a null id, since
   * equals(null) is false.
   */
  public static GemShopItem findById(String id) {
    for (GemShopItem item : values()) {
      if (item.id.equals(id)) {
        return item;
      }
    }

    return null;
  }
}
