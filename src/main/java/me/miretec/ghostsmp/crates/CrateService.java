/*
 * Turns blocks into crates and settles crate openings. Crate locations and their types live in
 * CrateStorage. openCrate looks up the block's type and requires a matching key in either hand. It
 * then spends one key, draws a weighted reward from a fixed per-type table, and pays it as gems
 * through the gem manager or as an item through InventoryUtils. A key is a tripwire hook whose
 * persistent data under gem_shop_item equals the crate type's key item id.
 */
package me.miretec.ghostsmp.crates;

import java.util.List;
import java.util.Map;
import java.util.Random;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.CrateStorage;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;


import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public final class CrateService {
    private final GhostSMP plugin;
    private final CrateStorage storage;
    private final NamespacedKey gemShopItemKey;

    private final Random random = new Random();

    public CrateService(GhostSMP plugin, CrateStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.gemShopItemKey = new NamespacedKey(plugin, "gem_shop_item");
    }

    public void setCrate(Block block, CrateType crateType) {
        // The block becomes an ender chest before its location is registered, so a newly set crate
        // shows as one.
        block.setType(Material.ENDER_CHEST);
        storage.setCrate(CrateLocation.fromBlock(block), crateType);
    }

    public boolean deleteCrate(Block block) {
        return storage.deleteCrate(CrateLocation.fromBlock(block));
    }

    public boolean isCrate(Block block) {
        return getCrateType(block) != null;
    }

    public CrateType getCrateType(Block block) {
        return storage.getCrate(CrateLocation.fromBlock(block));
    }

    public Map<CrateLocation, CrateType> getCrates() {
        return storage.getCrates();
    }

    public void openCrate(Player player, Block block) {
        CrateType crateType = getCrateType(block);
        // Blocks with no registered type return here without any message.
        if (crateType == null) {
            return;
        }

        ItemStack key = findKey(player, crateType);
        if (key == null) {
            player.sendMessage(MessageUtils.error("You need a " + crateType.getKeyDisplayName() + " to open this crate."));
            return;
        }

        // The key is spent before the roll, and no later branch gives it back.
        consumeOne(key);

        CrateReward reward = rollReward(crateType);
        // Only rewards with gems above zero are deposited; every other reward is handed to
        // giveOrDrop as the stack from createItem.
        if (reward.givesGems()) {
            plugin.getGemManager().deposit(player.getUniqueId(), reward.gems());
        } else {
            InventoryUtils.giveOrDrop(player, reward.createItem());
        }

        player.sendMessage(MessageUtils.success("Opened a " + crateType.getDisplayName() + " Crate and won " + reward.displayName() + "."));
    }

    public boolean isMatchingKey(ItemStack itemStack, CrateType crateType) {
        // Only tripwire hooks qualify, and a null stack is rejected before its meta is read.
        if (itemStack == null || itemStack.getType() != Material.TRIPWIRE_HOOK) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta == null) {
            return false;
        }

        // A hook without the tag yields null, and calling equals on the key id side keeps that
        // null from throwing, so untagged hooks fail the match.
        String itemId = meta.getPersistentDataContainer().get(gemShopItemKey, PersistentDataType.STRING);
        return crateType.getKeyItemId().equals(itemId);
    }

    private ItemStack findKey(Player player, CrateType crateType) {
        // The main hand is checked first, so with a key in each hand the main-hand key is spent.
        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (isMatchingKey(mainHand, crateType)) {
            return mainHand;
        }

        ItemStack offHand = player.getInventory().getItemInOffHand();
        if (isMatchingKey(offHand, crateType)) {
            return offHand;
        }

        return null;
    }

    private void consumeOne(ItemStack itemStack) {
        // Clamped at zero so the amount never goes negative; a stack of 1 goes to 0.
        itemStack.setAmount(Math.max(0, itemStack.getAmount() - 1));
    }

    private CrateReward rollReward(CrateType crateType) {
        List<CrateReward> rewards = rewardsFor(crateType);
        // The weights need a positive sum, since Random.nextInt throws for a bound of 0. For
        // COMMON the weights 25+20+18+14+10+8+5 give 100; a roll of 50 passes the running totals
        // 25 and 45 and stops at 63, picking the gold ingots.
        int totalWeight = rewards.stream().mapToInt(CrateReward::weight).sum();
        int roll = random.nextInt(totalWeight);

        int current = 0;
        for (CrateReward reward : rewards) {
            current += reward.weight();
            if (roll < current) {
                return reward;
            }
        }

        // Fallback after the loop; the running total equals totalWeight at the last entry, so any
        // roll below it returns inside the loop.
        return rewards.getLast();
    }

    private List<CrateReward> rewardsFor(CrateType crateType) {
        // A switch expression over the enum with no default must cover every constant, so a new
        // CrateType needs a case here before the code compiles.
        return switch (crateType) {
            // Common and Prime weights each sum to 100, so each weight reads directly as a percent
            // chance.
            case COMMON -> List.of(
                CrateReward.item(25, Material.DIAMOND, 12, "12 diamonds"),
                CrateReward.item(20, Material.EMERALD, 16, "16 emeralds"),
                CrateReward.item(18, Material.GOLD_INGOT, 24, "24 gold ingots"),
                CrateReward.item(14, Material.EXPERIENCE_BOTTLE, 24, "24 experience bottles"),
                CrateReward.item(10, Material.GOLDEN_APPLE, 4, "4 golden apples"),
                CrateReward.gems(8, 75L),
                CrateReward.item(5, Material.NETHERITE_SCRAP, 1, "1 netherite scrap")
            );
            case PRIME -> List.of(
                CrateReward.item(22, Material.DIAMOND_BLOCK, 3, "3 diamond blocks"),
                CrateReward.item(18, Material.EMERALD_BLOCK, 4, "4 emerald blocks"),
                CrateReward.item(16, Material.EXPERIENCE_BOTTLE, 48, "48 experience bottles"),
                CrateReward.item(14, Material.GOLDEN_APPLE, 8, "8 golden apples"),
                CrateReward.gems(12, 250L),
                CrateReward.item(10, Material.NETHERITE_SCRAP, 3, "3 netherite scraps"),
                CrateReward.item(8, Material.NETHERITE_INGOT, 1, "1 netherite ingot")
            );
            // Crimson weights sum to 94, not 100, so the 750-gem prize comes up 12 times in 94,
            // about 12.8%.
            case CRIMSON -> List.of(
                CrateReward.item(20, Material.DIAMOND_BLOCK, 8, "8 diamond blocks"),
                CrateReward.item(18, Material.NETHERITE_SCRAP, 6, "6 netherite scraps"),
                CrateReward.item(14, Material.NETHERITE_INGOT, 2, "2 netherite ingots"),
                CrateReward.item(12, Material.TOTEM_OF_UNDYING, 1, "1 totem of undying"),
                CrateReward.gems(12, 750L),
                CrateReward.item(10, Material.ENDER_CHEST, 4, "4 ender chests"),
                CrateReward.item(8, Material.ENCHANTED_GOLDEN_APPLE, 1, "1 enchanted golden apple")
            );
        };
    }
}
