// Stand-in of the Paper API (org.bukkit.inventory.ItemStack): only what GhostSMP calls.
package org.bukkit.inventory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;
import standin.item.ItemMetaImpl;

public class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    /** Null when the item has no meta; an empty meta is never kept. */
    private ItemMetaImpl meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = Objects.requireNonNull(type, "Material cannot be null");
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    /** A copy of the item's meta, of the sub-interface its material calls for; null for air. */
    public ItemMeta getItemMeta() {
        return type.isAir() ? null : ItemMetaImpl.forMaterial(type, meta);
    }

    public boolean hasItemMeta() {
        return meta != null;
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        ItemMetaImpl copy = itemMeta == null ? null : ItemMetaImpl.forMaterial(type, (ItemMetaImpl) itemMeta);
        // Always returns true here, while Bukkit returns false when the meta does not fit the
        // material.
        this.meta = copy == null || copy.isEmpty() ? null : copy;
        return true;
    }

    public Map<Enchantment, Integer> getEnchantments() {
        return meta == null ? Map.of() : meta.getEnchants();
    }

    public int getEnchantmentLevel(Enchantment ench) {
        return meta == null ? 0 : meta.getEnchantLevel(ench);
    }

    /** Same type and meta; the amount is not compared. */
    public boolean isSimilar(ItemStack stack) {
        return stack != null && (stack == this || type == stack.type && Objects.equals(meta, stack.meta));
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ItemStack stack && amount == stack.amount && isSimilar(stack);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount, meta);
    }

    @Override
    public ItemStack clone() {
        try {
            ItemStack stack = (ItemStack) super.clone();
            stack.meta = meta == null ? null : meta.clone();
            return stack;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    /** The YAML form: type, amount when not 1, and the meta when there is one. */
    public Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("type", type.name());

        if (amount != 1) {
            result.put("amount", amount);
        }
        if (meta != null) {
            result.put("meta", meta.serialize());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static ItemStack deserialize(Map<String, Object> args) {
        Material type = Material.getMaterial(String.valueOf(args.get("type")));
        ItemStack stack = new ItemStack(type == null ? Material.AIR : type,
                args.get("amount") instanceof Number number ? number.intValue() : 1);

        if (args.get("meta") instanceof Map<?, ?> metaMap && type != null) {
            stack.setItemMeta(ItemMetaImpl.deserialize(type, (Map<String, Object>) metaMap));
        }
        return stack;
    }
}
