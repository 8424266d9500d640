// Stand-in server part (standin.item.ItemMetaImpl): item meta behind the Paper API stand-in, only what GhostSMP calls.
package standin.item;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.BookMeta;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.EnchantmentStorageMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Item meta with every field any kind of item can carry; the nested sub-classes only open up the
 * sub-interface their material calls for. Two metas are equal when class and every field match.
 */
public class ItemMetaImpl implements ItemMeta {
    private static final GsonComponentSerializer JSON = GsonComponentSerializer.gson();

    private Component displayName;
    private List<Component> lore;
    private Map<Enchantment, Integer> enchants = new LinkedHashMap<>();
    private Set<ItemFlag> flags = EnumSet.noneOf(ItemFlag.class);
    private PersistentDataContainerImpl container = new PersistentDataContainerImpl();
    int damage;
    List<String> pages = new ArrayList<>();
    Map<Enchantment, Integer> storedEnchants = new LinkedHashMap<>();
    UUID skullOwner;
    EntityType spawnedType;

    /** A fresh meta of the class the material calls for, holding a copy of source's fields (source may be null). */
    public static ItemMetaImpl forMaterial(Material type, ItemMetaImpl source) {
        ItemMetaImpl meta = switch (type) {
            case SPAWNER -> new BlockStateMetaImpl();
            case ENCHANTED_BOOK -> new EnchantmentStorageMetaImpl();
            case WRITABLE_BOOK, WRITTEN_BOOK -> new BookMetaImpl();
            case PLAYER_HEAD -> new SkullMetaImpl();
            default -> type.getMaxDurability() > 0 ? new DamageableImpl() : new ItemMetaImpl();
        };

        if (source != null) {
            ItemMetaImpl copy = source.clone();
            meta.displayName = copy.displayName;
            meta.lore = copy.lore;
            meta.enchants = copy.enchants;
            meta.flags = copy.flags;
            meta.container = copy.container;
            meta.damage = copy.damage;
            meta.pages = copy.pages;
            meta.storedEnchants = copy.storedEnchants;
            meta.skullOwner = copy.skullOwner;
            meta.spawnedType = copy.spawnedType;
        }
        return meta;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && enchants.isEmpty() && flags.isEmpty() && container.isEmpty()
                && damage == 0 && pages.isEmpty() && storedEnchants.isEmpty() && skullOwner == null && spawnedType == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public Component displayName() {
        return displayName;
    }

    @Override
    public void displayName(Component displayName) {
        this.displayName = displayName;
    }

    @Override
    public boolean hasLore() {
        return lore != null;
    }

    @Override
    public List<Component> lore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void lore(List<? extends Component> lore) {
        this.lore = lore == null || lore.isEmpty() ? null : new ArrayList<>(lore);
    }

    @Override
    public int getEnchantLevel(Enchantment ench) {
        return enchants.getOrDefault(ench, 0);
    }

    @Override
    public Map<Enchantment, Integer> getEnchants() {
        return Collections.unmodifiableMap(new LinkedHashMap<>(enchants));
    }

    @Override
    public boolean addEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
        return addTo(enchants, ench, level, ignoreLevelRestriction);
    }

    @Override
    public boolean removeEnchant(Enchantment ench) {
        return enchants.remove(ench) != null;
    }

    static boolean addTo(Map<Enchantment, Integer> map, Enchantment ench, int level, boolean ignoreLevelRestriction) {
        if (!ignoreLevelRestriction && (level < ench.getStartLevel() || level > ench.getMaxLevel())) {
            return false;
        }
        Integer old = map.put(ench, level);
        return old == null || old != level;
    }

    @Override
    public void addItemFlags(ItemFlag... itemFlags) {
        flags.addAll(Arrays.asList(itemFlags));
    }

    @Override
    public PersistentDataContainerImpl getPersistentDataContainer() {
        return container;
    }

    @Override
    public ItemMetaImpl clone() {
        try {
            ItemMetaImpl copy = (ItemMetaImpl) super.clone();
            copy.lore = lore == null ? null : new ArrayList<>(lore);
            copy.enchants = new LinkedHashMap<>(enchants);
            copy.flags = flags.isEmpty() ? EnumSet.noneOf(ItemFlag.class) : EnumSet.copyOf(flags);
            copy.container = container.copy();
            copy.pages = new ArrayList<>(pages);
            copy.storedEnchants = new LinkedHashMap<>(storedEnchants);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemMetaImpl other && getClass() == other.getClass()
                && Objects.equals(displayName, other.displayName) && Objects.equals(lore, other.lore)
                && enchants.equals(other.enchants) && flags.equals(other.flags) && container.equals(other.container)
                && damage == other.damage && pages.equals(other.pages) && storedEnchants.equals(other.storedEnchants)
                && Objects.equals(skullOwner, other.skullOwner) && spawnedType == other.spawnedType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, enchants, flags, container, damage, pages, storedEnchants, skullOwner, spawnedType);
    }

    /** YAML form: only the fields that are set; components as JSON text, enchantments by key. */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();

        if (displayName != null) {
            result.put("display-name", JSON.serialize(displayName));
        }
        if (lore != null) {
            result.put("lore", lore.stream().map(JSON::serialize).toList());
        }
        if (!enchants.isEmpty()) {
            result.put("enchants", serializeEnchants(enchants));
        }
        if (!flags.isEmpty()) {
            result.put("flags", flags.stream().map(ItemFlag::name).toList());
        }
        if (!container.isEmpty()) {
            result.put("persistent-data", container.serialize());
        }
        if (damage != 0) {
            result.put("damage", damage);
        }
        if (!pages.isEmpty()) {
            result.put("pages", new ArrayList<>(pages));
        }
        if (!storedEnchants.isEmpty()) {
            result.put("stored-enchants", serializeEnchants(storedEnchants));
        }
        if (skullOwner != null) {
            result.put("skull-owner", skullOwner.toString());
        }
        if (spawnedType != null) {
            result.put("spawned-type", spawnedType.name());
        }
        return result;
    }

    public static ItemMetaImpl deserialize(Material type, Map<String, Object> map) {
        ItemMetaImpl meta = forMaterial(type, null);

        if (map.get("display-name") != null) {
            meta.displayName = JSON.deserialize(String.valueOf(map.get("display-name")));
        }
        if (map.get("lore") instanceof List<?> lines) {
            meta.lore = new ArrayList<>(lines.stream().map(line -> JSON.deserialize(String.valueOf(line))).toList());
        }
        if (map.get("enchants") instanceof Map<?, ?> enchants) {
            meta.enchants = deserializeEnchants(enchants);
        }
        if (map.get("flags") instanceof List<?> flags) {
            flags.forEach(flag -> meta.flags.add(ItemFlag.valueOf(String.valueOf(flag))));
        }
        if (map.get("persistent-data") instanceof Map<?, ?> data) {
            meta.container = PersistentDataContainerImpl.deserialize(data);
        }
        if (map.get("damage") instanceof Number number) {
            meta.damage = number.intValue();
        }
        if (map.get("pages") instanceof List<?> pages) {
            pages.forEach(page -> meta.pages.add(String.valueOf(page)));
        }
        if (map.get("stored-enchants") instanceof Map<?, ?> stored) {
            meta.storedEnchants = deserializeEnchants(stored);
        }
        if (map.get("skull-owner") != null) {
            meta.skullOwner = UUID.fromString(String.valueOf(map.get("skull-owner")));
        }
        if (map.get("spawned-type") != null) {
            meta.spawnedType = EntityType.valueOf(String.valueOf(map.get("spawned-type")));
        }
        return meta;
    }

    private static Map<String, Object> serializeEnchants(Map<Enchantment, Integer> enchants) {
        Map<String, Object> result = new LinkedHashMap<>();
        enchants.forEach((ench, level) -> result.put(ench.getKey().toString(), level));
        return result;
    }

    private static Map<Enchantment, Integer> deserializeEnchants(Map<?, ?> map) {
        Map<Enchantment, Integer> result = new LinkedHashMap<>();
        map.forEach((key, level) -> {
            Enchantment ench = Enchantment.getByKey(NamespacedKey.fromString(String.valueOf(key)));

            if (ench != null) {
                result.put(ench, ((Number) level).intValue());
            }
        });
        return result;
    }

    static final class DamageableImpl extends ItemMetaImpl implements Damageable {
        @Override
        public boolean hasDamage() {
            return damage > 0;
        }

        @Override
        public void setDamage(int damage) {
            this.damage = damage;
        }
    }

    static final class BookMetaImpl extends ItemMetaImpl implements BookMeta {
        @Override
        public List<String> getPages() {
            return List.copyOf(pages);
        }

        @Override
        public void setPages(List<String> pages) {
            this.pages = new ArrayList<>(pages);
        }
    }

    static final class EnchantmentStorageMetaImpl extends ItemMetaImpl implements EnchantmentStorageMeta {
        @Override
        public int getStoredEnchantLevel(Enchantment ench) {
            return storedEnchants.getOrDefault(ench, 0);
        }

        @Override
        public Map<Enchantment, Integer> getStoredEnchants() {
            return Collections.unmodifiableMap(new LinkedHashMap<>(storedEnchants));
        }

        @Override
        public boolean addStoredEnchant(Enchantment ench, int level, boolean ignoreLevelRestriction) {
            return addTo(storedEnchants, ench, level, ignoreLevelRestriction);
        }

        @Override
        public boolean removeStoredEnchant(Enchantment ench) {
            return storedEnchants.remove(ench) != null;
        }
    }

    static final class SkullMetaImpl extends ItemMetaImpl implements SkullMeta {
        @Override
        public OfflinePlayer getOwningPlayer() {
            return skullOwner == null ? null : Bukkit.getOfflinePlayer(skullOwner);
        }

        @Override
        public boolean setOwningPlayer(OfflinePlayer owner) {
            this.skullOwner = owner == null ? null : owner.getUniqueId();
            return true;
        }
    }

    static final class BlockStateMetaImpl extends ItemMetaImpl implements BlockStateMeta {
        @Override
        public boolean hasBlockState() {
            return spawnedType != null;
        }

        @Override
        public BlockState getBlockState() {
            return new SpawnerState(spawnedType);
        }

        @Override
        public void setBlockState(BlockState blockState) {
            if (!(blockState instanceof CreatureSpawner spawner)) {
                throw new IllegalArgumentException("Invalid blockState for SPAWNER");
            }
            this.spawnedType = spawner.getSpawnedType();
        }
    }
}
