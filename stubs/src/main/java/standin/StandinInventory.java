// Stand-in server for GhostSMP's tests and console start: an inventory with real slots.
package standin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

import net.kyori.adventure.text.Component;
import org.bukkit.Material;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    protected final ItemStack[] items;
    private final InventoryType type;
    private final Component title;
    private InventoryHolder holder;

    public StandinInventory(InventoryHolder holder, InventoryType type, int size, Component title) {
        this.holder = holder;
        this.type = type;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** The title a view of this inventory shows; null when the type's own name is used. */
    public Component title() {
        return title;
    }

    void setHolder(InventoryHolder holder) {
        this.holder = holder;
    }

    static boolean isEmpty(ItemStack item) {
        return item == null || item.getType() == Material.AIR || item.getAmount() <= 0;
    }

    @Override
    public int getSize() {
        return items.length;
    }

    // As a server's inventory mirror: the stack returned is the one in the slot, null when empty.
    @Override
    public ItemStack getItem(int index) {
        return isEmpty(items[index]) ? null : items[index];
    }

    // As a server: the slot holds a copy of the stack given.
    @Override
    public void setItem(int index, ItemStack item) {
        items[index] = isEmpty(item) ? null : item.clone();
    }

    /** The slots addItem and firstEmpty fill: all of them, or a player's 36 storage slots. */
    protected int storageSize() {
        return items.length;
    }

    private int maxStack(ItemStack item) {
        return Math.min(item.getMaxStackSize(), 64);
    }

    private int firstPartial(ItemStack item) {
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack current = items[slot];
            if (!isEmpty(current) && current.getAmount() < maxStack(current) && current.isSimilar(item)) {
                return slot;
            }
        }
        return -1;
    }

    // As Bukkit: similar stacks are topped up first, then empty slots take the rest; what does not
    // fit is returned by argument index (the argument itself, its amount lowered to the rest).
    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... stacks) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int index = 0; index < stacks.length; index++) {
            ItemStack item = stacks[index];
            while (!isEmpty(item)) {
                int partial = firstPartial(item);
                if (partial >= 0) {
                    ItemStack current = items[partial];
                    int room = maxStack(current) - current.getAmount();
                    int moved = Math.min(room, item.getAmount());
                    current.setAmount(current.getAmount() + moved);
                    if (moved == item.getAmount()) {
                        break;
                    }
                    item.setAmount(item.getAmount() - moved);
                    continue;
                }
                int empty = firstEmpty();
                if (empty < 0) {
                    leftover.put(index, item);
                    break;
                }
                int max = maxStack(item);
                if (item.getAmount() <= max) {
                    setItem(empty, item);
                    break;
                }
                ItemStack part = item.clone();
                part.setAmount(max);
                setItem(empty, part);
                item.setAmount(item.getAmount() - max);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack[] getContents() {
        ItemStack[] contents = new ItemStack[items.length];
        for (int slot = 0; slot < items.length; slot++) {
            contents[slot] = getItem(slot);
        }
        return contents;
    }

    @Override
    public ItemStack[] getStorageContents() {
        return Arrays.copyOf(getContents(), storageSize());
    }

    @Override
    public void setStorageContents(ItemStack[] contents) {
        if (contents.length > storageSize()) {
            throw new IllegalArgumentException("Invalid inventory size (" + contents.length + "); expected " + storageSize() + " or less");
        }
        for (int slot = 0; slot < storageSize(); slot++) {
            setItem(slot, slot < contents.length ? contents[slot] : null);
        }
    }

    @Override
    public void clear() {
        Arrays.fill(items, null);
    }

    @Override
    public int firstEmpty() {
        for (int slot = 0; slot < storageSize(); slot++) {
            if (isEmpty(items[slot])) {
                return slot;
            }
        }
        return -1;
    }

    /** How many of the item addItem would take. */
    int room(ItemStack item) {
        int room = 0;
        for (int slot = 0; slot < storageSize(); slot++) {
            ItemStack current = items[slot];
            if (isEmpty(current)) {
                room += maxStack(item);
            } else if (current.isSimilar(item)) {
                room += Math.max(0, maxStack(current) - current.getAmount());
            }
        }
        return room;
    }

    @Override
    public InventoryType getType() {
        return type;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public Iterator<ItemStack> iterator() {
        return Arrays.asList(getContents()).iterator();
    }
}
