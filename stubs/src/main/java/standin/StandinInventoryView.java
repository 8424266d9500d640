// Stand-in server for GhostSMP's tests and console start: an open inventory window with vanilla raw slots.
package standin;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

/**
 * Raw slots as vanilla numbers them: the top inventory first, then the player's storage 9..35,
 * then the hotbar 0..8. The player's own crafting window instead has result and grid 0..4,
 * armour 5..8 (helmet first), storage 9..35, hotbar 36..44 and the off hand 45.
 */
public final class StandinInventoryView implements InventoryView {
    private final Inventory top;
    private final StandinPlayerInventory bottom;
    private final HumanEntity player;
    private final String title;

    StandinInventoryView(Inventory top, StandinPlayerInventory bottom, HumanEntity player, String title) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
        this.title = title;
    }

    static String defaultTitle(Inventory inventory) {
        if (inventory instanceof StandinInventory standin && standin.title() != null) {
            return PlainTextComponentSerializer.plainText().serialize(standin.title());
        }
        return switch (inventory.getType()) {
            case CRAFTING, WORKBENCH -> "Crafting";
            case ENDER_CHEST -> "Ender Chest";
            case PLAYER -> inventory.getHolder() instanceof HumanEntity human ? human.getName() : "Inventory";
            case SMITHING -> "Upgrade Gear";
            default -> {
                String name = inventory.getType().name().replace('_', ' ').toLowerCase(java.util.Locale.ROOT);
                yield Character.toUpperCase(name.charAt(0)) + name.substring(1);
            }
        };
    }

    boolean isCrafting() {
        return top.getType() == InventoryType.CRAFTING;
    }

    @Override
    public Inventory getTopInventory() {
        return top;
    }

    public Inventory getBottomInventory() {
        return bottom;
    }

    @Override
    public HumanEntity getPlayer() {
        return player;
    }

    @Override
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0 || rawSlot >= countSlots()) {
            return null;
        }
        return rawSlot < top.getSize() ? top : bottom;
    }

    @Override
    public int convertSlot(int rawSlot) {
        int topSize = top.getSize();
        if (rawSlot < topSize) {
            return rawSlot;
        }
        if (isCrafting()) {
            if (rawSlot <= 8) {
                return 39 - (rawSlot - 5);
            }
            if (rawSlot == 45) {
                return 40;
            }
            return rawSlot >= 36 ? rawSlot - 36 : rawSlot;
        }
        int slot = rawSlot - topSize;
        return slot < 27 ? slot + 9 : slot - 27;
    }

    public int countSlots() {
        return isCrafting() ? 46 : top.getSize() + 36;
    }

    public String getTitle() {
        return title;
    }
}
