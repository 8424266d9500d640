/*
 * Runs smart spawners: spawner blocks kept in storage that build up drops and XP from elapsed time
 * instead of spawning mobs. A repeating scheduler task calls tickAll, which catches up generation
 * for each stored spawner, pushes drops into a hopper below it, and saves storage once if anything
 * changed. Players act through a menu: openMenu catches up generation and rebuilds the inventory,
 * and handleMenuClick reads the action tag on the clicked button, runs it, saves and reopens.
 * Placing, stacking and breaking add, grow or delete entries in the shared storage. Spawner items
 * carry their type in a persistent data tag, which getSpawnerType reads back.
 */
package me.miretec.ghostsmp.smartspawners;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.storage.SmartSpawnerStorage;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.block.Hopper;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.scheduler.BukkitTask;

public final class SmartSpawnerService {

    /**
     * Slot indices in the holder's inventory. CLOSE_SLOT 49 needs an inventory of at least 50
     * slots.
     */
    private static final int INFO_SLOT = 4;
    private static final int COLLECT_SLOT = 20;
    private static final int SELL_SLOT = 22;
    private static final int EXPERIENCE_SLOT = 24;
    private static final int HOPPER_SLOT = 40;
    private static final int CLOSE_SLOT = 49;

    /**
     * Seven slots for stored drops. decorate empties them, and openMenu fills them in
     * material-name order, so a spawner with more than seven drop materials shows only the first
     * seven.
     */
    private static final int[] DROP_SLOTS = {
            28, 29, 30, 31, 32, 33, 34
    };

    private final GhostSMP plugin;
    private final SmartSpawnerStorage storage;
    /**
     * actionKey tags menu buttons with the action string that handleMenuClick switches on.
     * spawnerTypeKey tags spawner items with an entity type name that getSpawnerType resolves.
     */
    private final NamespacedKey actionKey;
    private final NamespacedKey spawnerTypeKey;
    private final PlainTextComponentSerializer plainTextSerializer = PlainTextComponentSerializer.plainText();

    /**
     * The repeating tick task. It is null when not running.
     */
    private BukkitTask task;

    public SmartSpawnerService(GhostSMP plugin, SmartSpawnerStorage storage) {
        this.plugin = plugin;
        this.storage = storage;
        this.actionKey = new NamespacedKey(plugin, "smart_spawner_action");
        this.spawnerTypeKey = new NamespacedKey(plugin, "smart_spawner_type");
    }

    /**
     * Calling stop first cancels any earlier timer, so calling start twice still leaves only one
     * task running. It also saves storage.
     */
    public void start() {
        stop();

        // The interval is in server ticks, with a floor of 20. For example, a configured 5 becomes
        // 20, and the default is 100. The first run comes after one interval, on the main thread.
        long interval = Math.max(20L, plugin.getConfig().getLong("smart-spawners.tick-interval-ticks", 100L));
        this.task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAll, interval, interval);
    }

    /**
     * Storage is saved even when no task was running.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }

        storage.save();
    }

    public Map<SmartSpawnerLocation, SmartSpawnerData> getSpawners() {
        return storage.getSpawners();
    }

    public SmartSpawnerData getSpawner(Block block) {
        return storage.getSpawner(SmartSpawnerLocation.fromBlock(block));
    }

    public SmartSpawnerData getSpawner(SmartSpawnerLocation location) {
        return storage.getSpawner(location);
    }

    /**
     * Returns the existing entry, or converts a plain vanilla spawner whose entity type maps to a
     * SmartSpawnerType. Returns null for a non-spawner block or an unsupported mob.
     */
    public SmartSpawnerData getOrRegisterSpawner(Block block) {
        if (block == null || block.getType() != Material.SPAWNER) {
            return null;
        }

        SmartSpawnerData data = getSpawner(block);

        if (data != null) {
            return data;
        }

        if (!(block.getState() instanceof CreatureSpawner spawner)) {
            return null;
        }

        SmartSpawnerType type = SmartSpawnerType.findByEntityType(spawner.getSpawnedType());

        if (type == null) {
            return null;
        }

        return registerSpawner(block, type);
    }

    public boolean isSmartSpawner(Block block) {
        return getSpawner(block) != null;
    }

    /**
     * The type tagged on the placed item wins over the block's spawned type. If neither resolves,
     * the block is left unregistered and false is returned.
     */
    public boolean registerPlacedSpawner(Block block, ItemStack placedItem) {
        SmartSpawnerType type = getSpawnerType(placedItem);

        if (type == null && block.getState() instanceof CreatureSpawner spawner) {
            type = SmartSpawnerType.findByEntityType(spawner.getSpawnedType());
        }

        if (type == null) {
            return false;
        }

        registerSpawner(block, type);
        return true;
    }

    /**
     * Builds a fresh entry with stack size 1, an empty drop map, hopper output on and the current
     * time. The vanilla spawner is then neutralised so that it stops spawning mobs.
     */
    private SmartSpawnerData registerSpawner(Block block, SmartSpawnerType type) {
        SmartSpawnerLocation location = SmartSpawnerLocation.fromBlock(block);
        SmartSpawnerData data = new SmartSpawnerData(
                location,
                type,
                1L,
                Map.of(),
                0L,
                System.currentTimeMillis(),
                true
        );

        // Stored before the block is touched, so the entry exists even if the block state is not a
        // CreatureSpawner.
        storage.setSpawner(data);
        configureVanillaSpawner(block, type);
        return data;
    }

    /**
     * Generation is caught up and saved first, so the counts shown are current. A new inventory
     * and holder are built on every open, and the holder remembers location, type and stack size.
     */
    public void openMenu(Player player, SmartSpawnerData data) {
        generateDrops(data, System.currentTimeMillis());
        storage.saveSpawner(data);

        SmartSpawnerMenuHolder holder = new SmartSpawnerMenuHolder(data.getLocation(), data.getType(), data.getStackSize());
        Inventory inventory = holder.getInventory();
        decorate(inventory);

        inventory.setItem(INFO_SLOT, createDisplayItem(Material.SPAWNER,
                Component.text(data.getType().getSpawnerName() + " x" + data.getStackSize(), NamedTextColor.LIGHT_PURPLE),
                detailLine("Spawners: ", String.valueOf(data.getStackSize())),
                detailLine("Stored Items: ", String.valueOf(data.getStoredDropCount())),
                detailLine("Location: ", data.getLocation().display())));

        inventory.setItem(COLLECT_SLOT, createActionButton(Material.CHEST,
                Component.text("Collect Drops", NamedTextColor.GREEN),
                "collect",
                Component.text("Move stored drops into your inventory.", NamedTextColor.GRAY)));

        inventory.setItem(SELL_SLOT, createActionButton(Material.GOLD_INGOT,
                Component.text("Sell Drops", NamedTextColor.GOLD),
                "sell",
                Component.text("Sell stored drops with configured /sell prices.", NamedTextColor.GRAY)));

        inventory.setItem(EXPERIENCE_SLOT, createActionButton(Material.EXPERIENCE_BOTTLE,
                Component.text("Collect XP", NamedTextColor.YELLOW),
                "experience",
                detailLine("Stored XP: ", String.valueOf(data.getStoredExperience()))));

        inventory.setItem(HOPPER_SLOT, createActionButton(
                data.isHopperOutputEnabled() ? Material.HOPPER : Material.BARRIER,
                Component.text("Hopper Output: " + (data.isHopperOutputEnabled() ? "On" : "Off"), data.isHopperOutputEnabled() ? NamedTextColor.GREEN : NamedTextColor.RED),
                "hopper",
                Component.text("Outputs stored drops to a hopper below.", NamedTextColor.GRAY)));

        inventory.setItem(CLOSE_SLOT, createActionButton(Material.BARRIER,
                Component.text("Close", NamedTextColor.RED),
                "close"));

        int index = 0;

        // Sorting by enum name keeps the slot order the same on every open, whatever order the map
        // iterates in.
        for (Map.Entry<Material, Long> entry : data.getStoredDrops().entrySet().stream()
                .sorted(Comparator.comparing(entry -> entry.getKey().name()))
                .toList()) {
            if (index >= DROP_SLOTS.length) {
                break;
            }

            inventory.setItem(DROP_SLOTS[index++], createDropDisplay(entry.getKey(), entry.getValue()));
        }

        player.openInventory(inventory);
    }

    /**
     * Clicks on items without an action tag are ignored, such as filler panes and drop displays.
     * The entry is looked up again by location because it may have been broken while the menu was
     * open.
     */
    public void handleMenuClick(Player player, SmartSpawnerMenuHolder holder, ItemStack clickedItem) {
        String action = getString(clickedItem, actionKey);

        if (action == null) {
            return;
        }

        SmartSpawnerData data = storage.getSpawner(holder.getLocation());

        if (data == null) {
            player.closeInventory();
            player.sendMessage(MessageUtils.error("That smart spawner no longer exists."));
            return;
        }

        // Catching up before acting makes collect and sell include everything produced up to this
        // moment.
        generateDrops(data, System.currentTimeMillis());

        switch (action) {
            case "collect" -> collectDrops(player, data);
            case "sell" -> sellDrops(player, data);
            case "experience" -> collectExperience(player, data);
            case "hopper" -> {
                data.setHopperOutputEnabled(!data.isHopperOutputEnabled());
                player.sendMessage(MessageUtils.info("Hopper output is now " + (data.isHopperOutputEnabled() ? "enabled" : "disabled") + "."));
            }
            // Close saves and returns without reopening, and an unknown tag returns without
            // saving. Every other action falls through to save and reopen, so the menu shows the
            // new state.
            case "close" -> {
                storage.saveSpawner(data);
                player.closeInventory();
                return;
            }
            default -> {
                return;
            }
        }

        storage.saveSpawner(data);
        openMenu(player, data);
    }

    /**
     * Returns true when the interaction was handled, whether stacked or refused at the maximum.
     * Returns false so the caller can fall back to normal handling.
     */
    public boolean tryStackSpawner(Player player, Block block, ItemStack itemStack) {
        if (itemStack == null || itemStack.getAmount() <= 0) {
            return false;
        }

        SmartSpawnerData data = getOrRegisterSpawner(block);

        if (data == null) {
            return false;
        }

        SmartSpawnerType heldType = getSpawnerType(itemStack);

        // The held item's resolved type must equal the spawner's type exactly.
        if (heldType != data.getType()) {
            return false;
        }

        // The default cap is Integer.MAX_VALUE, with a floor of 1. Only one item is consumed per
        // call.
        long maxStackSize = Math.max(1L, plugin.getConfig().getLong("smart-spawners.max-stack-size", Integer.MAX_VALUE));

        if (data.getStackSize() >= maxStackSize) {
            player.sendMessage(MessageUtils.error("This spawner stack is already at the configured maximum."));
            return true;
        }

        // Reduces the held stack by one. A stack of 1 drops to 0 and the item is used up.
        itemStack.setAmount(itemStack.getAmount() - 1);
        data.addStack(1L);
        storage.saveSpawner(data);

        player.sendMessage(MessageUtils.success("Stacked 1 " + data.getType().getSpawnerName() + ". Stack size: " + data.getStackSize() + "."));
        return true;
    }

    /**
     * The entry is deleted before anything drops, so a second call finds nothing and cannot drop
     * twice. With dropItems false, the stack and stored drops are discarded.
     */
    public void breakSpawner(Block block, boolean dropItems) {
        SmartSpawnerData data = getSpawner(block);

        if (data == null) {
            return;
        }

        storage.deleteSpawner(data.getLocation());

        if (!dropItems) {
            return;
        }

        World world = block.getWorld();
        // Offsetting by 0.5 drops items from the centre of the block.
        Location dropLocation = block.getLocation().add(0.5D, 0.5D, 0.5D);
        dropSpawnerItems(world, dropLocation, data.getType(), data.getStackSize());

        data.getStoredDrops().forEach((material, amount) -> dropMaterialItems(world, dropLocation, material, amount));
    }

    /**
     * The amount is clamped to 1..64. For example, 0 gives 1 and 100 gives 64. If the meta is not
     * a BlockStateMeta, the result is a plain untagged spawner.
     */
    public ItemStack createSpawnerItem(SmartSpawnerType type, int amount) {
        ItemStack itemStack = new ItemStack(Material.SPAWNER, Math.max(1, Math.min(64, amount)));
        ItemMeta rawMeta = itemStack.getItemMeta();

        if (!(rawMeta instanceof BlockStateMeta meta)) {
            return itemStack;
        }

        if (meta.getBlockState() instanceof CreatureSpawner spawner) {
            spawner.setSpawnedType(type.getEntityType());
            meta.setBlockState(spawner);
        }

        meta.displayName(Component.text(type.getSpawnerName(), NamedTextColor.LIGHT_PURPLE));
        meta.lore(List.of(
                Component.text("Smart spawner item.", NamedTextColor.GRAY),
                Component.text("Place to generate drops without spawning mobs.", NamedTextColor.DARK_PURPLE)
        ));
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        // Stores the entity type's enum name, which getSpawnerType passes to findById.
        meta.getPersistentDataContainer().set(spawnerTypeKey, PersistentDataType.STRING, type.getEntityType().name());
        itemStack.setItemMeta(meta);

        return itemStack;
    }

    /**
     * Resolution order is the persistent tag first, then the spawner block state embedded in the
     * item. This lets vanilla spawner items of a supported mob resolve too. Returns null for
     * non-spawner items.
     */
    public SmartSpawnerType getSpawnerType(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() != Material.SPAWNER) {
            return null;
        }

        ItemMeta rawMeta = itemStack.getItemMeta();

        if (rawMeta == null) {
            return null;
        }

        String storedType = rawMeta.getPersistentDataContainer().get(spawnerTypeKey, PersistentDataType.STRING);
        SmartSpawnerType type = SmartSpawnerType.findById(storedType);

        if (type != null) {
            return type;
        }

        if (rawMeta instanceof BlockStateMeta blockStateMeta && blockStateMeta.getBlockState() instanceof CreatureSpawner spawner) {
            type = SmartSpawnerType.findByEntityType(spawner.getSpawnedType());

            if (type != null) {
                return type;
            }
        }

        return null;
    }

    /**
     * Saves at most once per tick. generateDrops also reports a reset timestamp as a change, so
     * most ticks with spawners present end in a save.
     */
    private void tickAll() {
        boolean dirty = false;
        long now = System.currentTimeMillis();

        for (SmartSpawnerData data : storage.getSpawners().values()) {
            if (generateDrops(data, now)) {
                dirty = true;
            }

            if (exportToHopper(data)) {
                dirty = true;
            }
        }

        if (dirty) {
            storage.save();
        }
    }

    /**
     * Returns true when the data was changed. The cap check comes first, and a full spawner has
     * its timestamp moved to now, so time spent full is never credited later.
     */
    private boolean generateDrops(SmartSpawnerData data, long now) {
        long maxStoredItems = Math.max(64L, plugin.getConfig().getLong("smart-spawners.max-stored-items", 100000L));

        if (data.getStoredDropCount() >= maxStoredItems) {
            data.setLastGeneratedAt(now);
            return true;
        }

        long lastGeneratedAt = data.getLastGeneratedAt();

        // On a first run or a clock that went backwards, the timestamp is reset and nothing is
        // produced.
        if (lastGeneratedAt <= 0L || now <= lastGeneratedAt) {
            data.setLastGeneratedAt(now);
            return true;
        }

        long maxOfflineMinutes = Math.max(1L, plugin.getConfig().getLong("smart-spawners.max-offline-generation-minutes", 720L));
        // Milliseconds become minutes, capped by the offline limit. For example, two days away
        // with the default 720 counts as 720 minutes, not 2880.
        double elapsedMinutes = Math.min((now - lastGeneratedAt) / 60000.0D, maxOfflineMinutes);

        if (elapsedMinutes <= 0.0D) {
            return false;
        }

        // The exponent gives diminishing returns for stacks. For example, stack 10 at 0.9 acts
        // like about 7.94 spawners. A non-finite or non-positive value falls back to 1.0, which is
        // linear.
        double exponent = plugin.getConfig().getDouble("smart-spawners.stack-diminishing-exponent", 0.90D);

        if (!Double.isFinite(exponent) || exponent <= 0.0D) {
            exponent = 1.0D;
        }

        double effectiveStackSize = Math.pow(data.getStackSize(), exponent);
        boolean generated = false;
        // Collects this pass's leftovers. They are written back only if something was produced.
        Map<Material, Double> fractions = new EnumMap<>(Material.class);

        for (SmartSpawnerDrop drop : data.getType().getDrops()) {
            // Amounts are floored. The timestamp moves only when something is produced, so small
            // rates build up across calls. At 0.25 XP per minute and stack 1, nothing is produced
            // for the first three minutes, and 1 XP comes at four. When the timestamp moves, the
            // leftover fraction of every drop and of XP is carried into the next generation.
            double produced = drop.amountPerMinute() * elapsedMinutes * effectiveStackSize + data.getDropFraction(drop.material());
            // Worked example: a rate of 2 per minute over 1.5 minutes at stack 1, with a carried
            // 0.3, gives 3.3. That adds 3 items and keeps a fraction of 0.3.
            long amount = (long) Math.floor(produced);
            fractions.put(drop.material(), produced - amount);

            if (amount <= 0L) {
                continue;
            }

            // The stored-item cap is passed along to addDrop with the amount.
            data.addDrop(drop.material(), amount, maxStoredItems);
            generated = true;
        }

        // XP uses the configured rate, default 0.25 per minute, and the same elapsed time and
        // effective stack as the drops.
        double producedExperience = plugin.getConfig().getDouble("smart-spawners.experience-per-minute", 0.25D)
                * elapsedMinutes
                * effectiveStackSize
                + data.getExperienceFraction();
        long experience = (long) Math.floor(producedExperience);

        if (experience > 0L) {
            data.addExperience(experience);
            generated = true;
        }

        if (generated) {
            data.setLastGeneratedAt(now);
            data.setFractions(fractions, producedExperience - experience);
        }

        return generated;
    }

    /**
     * Returns true only when at least one item moved. Skipped when output is off or nothing is
     * stored.
     */
    private boolean exportToHopper(SmartSpawnerData data) {
        if (!data.isHopperOutputEnabled() || data.getStoredDropCount() <= 0L) {
            return false;
        }

        // The world is looked up by id first, then by name.
        World world = Bukkit.getWorld(data.getLocation().worldId());

        if (world == null) {
            world = Bukkit.getWorld(data.getLocation().worldName());
        }

        // Shifting by 4 gives chunk coordinates. For example, x = -1 gives chunk -1 and x = 37
        // gives chunk 2. Unloaded chunks are skipped, so ticking never loads them.
        if (world == null || !world.isChunkLoaded(data.getLocation().x() >> 4, data.getLocation().z() >> 4)) {
            return false;
        }

        Block block = world.getBlockAt(data.getLocation().x(), data.getLocation().y(), data.getLocation().z());
        Block below = block.getRelative(BlockFace.DOWN);

        if (!(below.getState() instanceof Hopper hopper)) {
            return false;
        }

        // The output budget is shared by all materials in one cycle, default 64 with a floor of 1.
        // Materials are served in name order.
        long remainingOutput = Math.max(1L, plugin.getConfig().getLong("smart-spawners.hopper-output-items-per-cycle", 64L));
        boolean movedAny = false;

        for (Map.Entry<Material, Long> entry : data.getStoredDrops().entrySet().stream()
                .sorted(Comparator.comparing(drop -> drop.getKey().name()))
                .toList()) {
            if (remainingOutput <= 0L) {
                break;
            }

            // Each material moves at most one stack and never more than the remaining budget. For
            // example, 200 stored cobblestone with a budget of 10 offers 10. Whatever addItem
            // hands back as leftovers is subtracted to get the accepted count.
            int amount = (int) Math.min(Math.min(entry.getValue(), entry.getKey().getMaxStackSize()), remainingOutput);
            ItemStack itemStack = new ItemStack(entry.getKey(), amount);
            int accepted = amount - countItems(hopper.getInventory().addItem(itemStack));

            if (accepted <= 0) {
                continue;
            }

            // Only what the hopper actually accepted leaves storage.
            data.removeDrop(entry.getKey(), accepted);
            remainingOutput -= accepted;
            movedAny = true;
        }

        return movedAny;
    }

    /**
     * Gives every stored material to the player in stack-sized pieces, then empties the stored
     * drops.
     */
    private void collectDrops(Player player, SmartSpawnerData data) {
        if (data.getStoredDropCount() <= 0L) {
            player.sendMessage(MessageUtils.info("This spawner has no stored drops."));
            return;
        }

        Map<Material, Long> drops = data.getStoredDrops();
        drops.forEach((material, amount) -> giveMaterialItems(player, material, amount));
        data.clearDrops();
        player.sendMessage(MessageUtils.success("Collected stored spawner drops."));
    }

    /**
     * Only materials with a positive unit price are sold and removed. Unpriced materials stay
     * stored. For example, 100 items at 0.5 add 50 to the total.
     */
    private void sellDrops(Player player, SmartSpawnerData data) {
        double total = 0.0D;
        Map<Material, Long> drops = data.getStoredDrops();

        for (Map.Entry<Material, Long> entry : drops.entrySet()) {
            double unitPrice = plugin.getSellPriceService().getUnitPrice(entry.getKey()).orElse(0.0D);

            if (unitPrice <= 0.0D) {
                continue;
            }

            total += unitPrice * entry.getValue();
            data.removeDrop(entry.getKey(), entry.getValue());
        }

        // The normalised total decides both the deposit and the message.
        total = NumberUtils.normalizeAmount(total);

        if (total <= 0.0D) {
            player.sendMessage(MessageUtils.info("This spawner has no sellable drops."));
            return;
        }

        plugin.getEconomyManager().deposit(player.getUniqueId(), total);
        player.sendMessage(MessageUtils.success("Sold spawner drops for " + plugin.getCurrencySymbol() + MessageUtils.formatAmount(total) + "."));
    }

    private void collectExperience(Player player, SmartSpawnerData data) {
        // The stored XP is taken out, and the loop hands it over in int-sized pieces because
        // giveExp takes an int.
        long experience = data.takeExperience();

        if (experience <= 0L) {
            player.sendMessage(MessageUtils.info("This spawner has no stored XP."));
            return;
        }

        long remaining = experience;

        while (remaining > 0L) {
            int amount = (int) Math.min(Integer.MAX_VALUE, remaining);
            player.giveExp(amount);
            remaining -= amount;
        }

        player.sendMessage(MessageUtils.success("Collected " + experience + " XP."));
    }

    /**
     * Huge delays and a required player range of 0 keep the vanilla spawner from spawning mobs.
     * update(true, false) forces the state without a physics update.
     */
    private void configureVanillaSpawner(Block block, SmartSpawnerType type) {
        if (!(block.getState() instanceof CreatureSpawner spawner)) {
            return;
        }

        spawner.setSpawnedType(type.getEntityType());
        spawner.setDelay(Integer.MAX_VALUE);
        // The maximum is raised before the minimum, so the minimum never exceeds the current
        // maximum while being set.
        spawner.setMaxSpawnDelay(Integer.MAX_VALUE);
        spawner.setMinSpawnDelay(Integer.MAX_VALUE);
        spawner.setRequiredPlayerRange(0);
        spawner.update(true, false);
    }

    /**
     * Fills every slot with an untagged filler pane, which handleMenuClick ignores, then leaves
     * the drop slots empty.
     */
    private void decorate(Inventory inventory) {
        ItemStack filler = createDisplayItem(Material.GRAY_STAINED_GLASS_PANE, Component.text(" ", NamedTextColor.DARK_GRAY));

        for (int slot = 0; slot < inventory.getSize(); slot++) {
            inventory.setItem(slot, filler);
        }

        for (int slot : DROP_SLOTS) {
            inventory.setItem(slot, null);
        }
    }

    private ItemStack createDropDisplay(Material material, long amount) {
        return createDisplayItem(material,
                Component.text(formatMaterialName(material), NamedTextColor.WHITE),
                detailLine("Stored: ", String.valueOf(amount)),
                detailLine("Sell Each: ", plugin.getSellPriceService().getUnitPrice(material)
                        .map(price -> plugin.getCurrencySymbol() + MessageUtils.formatAmount(price))
                        .orElse("Not sellable")));
    }

    /**
     * Same as createDisplayItem, plus the action tag that handleMenuClick reads.
     */
    private ItemStack createActionButton(Material material, Component name, String action, Component... loreLines) {
        ItemStack itemStack = createDisplayItem(material, name, loreLines);
        ItemMeta meta = itemStack.getItemMeta();

        if (meta != null) {
            meta.getPersistentDataContainer().set(actionKey, PersistentDataType.STRING, action);
            itemStack.setItemMeta(meta);
        }

        return itemStack;
    }

    /**
     * Items whose meta is null come back bare, with no name or lore.
     */
    private ItemStack createDisplayItem(Material material, Component name, Component... loreLines) {
        ItemStack itemStack = new ItemStack(material);
        ItemMeta meta = itemStack.getItemMeta();

        if (meta == null) {
            return itemStack;
        }

        meta.displayName(name);
        meta.lore(List.of(loreLines));
        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        itemStack.setItemMeta(meta);
        return itemStack;
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY).append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * Returns null for null or air items, for missing meta, and for items without the key.
     */
    private String getString(ItemStack itemStack, NamespacedKey key) {
        if (itemStack == null || itemStack.getType().isAir()) {
            return null;
        }

        ItemMeta meta = itemStack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
    }

    /**
     * Splits into max-stack pieces. For example, 150 of a 64-stack material gives 64, 64 and 22.
     */
    private void giveMaterialItems(Player player, Material material, long amount) {
        long remaining = amount;

        while (remaining > 0L) {
            int stackAmount = (int) Math.min(material.getMaxStackSize(), remaining);
            InventoryUtils.giveOrDrop(player, new ItemStack(material, stackAmount));
            remaining -= stackAmount;
        }
    }

    /**
     * Same splitting as giveMaterialItems, but each piece is dropped in the world at the location.
     */
    private void dropMaterialItems(World world, Location location, Material material, long amount) {
        long remaining = amount;

        while (remaining > 0L) {
            int stackAmount = (int) Math.min(material.getMaxStackSize(), remaining);
            world.dropItemNaturally(location, new ItemStack(material, stackAmount));
            remaining -= stackAmount;
        }
    }

    /**
     * Stacks of 64 match the clamp in createSpawnerItem. For example, a stack size of 130 drops
     * 64, 64 and 2.
     */
    private void dropSpawnerItems(World world, Location location, SmartSpawnerType type, long amount) {
        long remaining = amount;

        while (remaining > 0L) {
            int stackAmount = (int) Math.min(64L, remaining);
            world.dropItemNaturally(location, createSpawnerItem(type, stackAmount));
            remaining -= stackAmount;
        }
    }

    /**
     * Sums the amounts addItem could not fit. An empty map gives 0, meaning everything was
     * accepted.
     */
    private int countItems(Map<Integer, ItemStack> itemStacks) {
        return itemStacks.values().stream().mapToInt(ItemStack::getAmount).sum();
    }

    /**
     * Turns an enum name into title case. For example, ROTTEN_FLESH becomes "Rotten Flesh".
     */
    private String formatMaterialName(Material material) {
        String[] words = material.name().toLowerCase().split("_");
        StringBuilder builder = new StringBuilder();

        for (String word : words) {
            if (!builder.isEmpty()) {
                builder.append(' ');
            }

            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }

        return builder.toString();
    }
}
