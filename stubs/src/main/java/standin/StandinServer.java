// Stand-in server for GhostSMP's tests and console start: worlds, players, commands, bans and the console verbs.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.luckperms.api.LuckPerms;
import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Statistic;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.CreatureSpawner;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDropItemEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.BlockStateMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.Permission;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Output, one line each: what a player receives as {@code [NAME] text}, the console as
 * {@code [console] text}, plug-in log records as {@code [GhostSMP] LEVEL text}, the server's own
 * notices and errors as {@code [server] text}, and {@code show} as {@code [show NAME] text}.
 */
public final class StandinServer implements Server {
    private static final Pattern COLOUR_CODE = Pattern.compile("[\u00a7&][0-9a-fk-orxA-FK-ORX]");
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final File workDir;
    private final Consumer<String> out;
    private final StandinScheduler scheduler = new StandinScheduler();
    private final StandinPluginManager pluginManager = new StandinPluginManager(this::print);
    private final Services services = new Services();
    private final LuckPermsStandin luckPerms;
    final Map<String, StandinWorld> worlds = new LinkedHashMap<>();
    final Map<UUID, StandinOfflinePlayer> profiles = new LinkedHashMap<>();
    private final Map<UUID, StandinPlayer> online = new LinkedHashMap<>();
    final Map<BanList.Type, Bans> banLists = new EnumMap<>(BanList.Type.class);
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final ConsoleSender console = new ConsoleSender();
    private final Handler logHandler = new LogHandler();
    private final Random random = new Random();
    private boolean stopped;

    public StandinServer(File workDir, Consumer<String> out) {
        this.workDir = workDir;
        this.out = out;
        // The three worlds always carry these fixed names, unlike a Bukkit server, which builds
        // its world names from the level-name setting.
        for (String name : List.of("world", "world_nether", "world_the_end")) {
            worlds.put(name, new StandinWorld(this, name));
        }
        for (BanList.Type type : BanList.Type.values()) {
            banLists.put(type, new Bans());
        }
        luckPerms = new LuckPermsStandin(online::containsKey);
        services.providers.put(LuckPerms.class, new RegisteredServiceProvider<>(luckPerms.api()));
        Bukkit.setServer(this);
        ServerData.load(this, workDir);
    }

    synchronized void print(String line) {
        out.accept(line);
    }

    // Text helpers

    static String stripColours(String text) {
        return COLOUR_CODE.matcher(text).replaceAll("");
    }

    static String plain(Component component) {
        return component == null ? "" : stripColours(PlainTextComponentSerializer.plainText().serialize(component));
    }

    static Component legacy(String text) {
        return LegacyComponentSerializer.legacySection().deserialize(text);
    }

    /** An item as {@code DIAMOND x2 "name" [lore | lore] {enchantment level} (spawns TYPE)}. */
    static String describe(ItemStack item) {
        StringBuilder text = new StringBuilder(item.getType().name()).append(" x").append(item.getAmount());
        ItemMeta meta = item.hasItemMeta() ? item.getItemMeta() : null;
        if (meta != null && meta.hasDisplayName()) {
            text.append(" \"").append(plain(meta.displayName())).append('"');
        }
        if (meta != null && meta.hasLore()) {
            text.append(" [").append(String.join(" | ", meta.lore().stream().map(StandinServer::plain).toList())).append(']');
        }
        if (!item.getEnchantments().isEmpty()) {
            List<String> enchantments = new ArrayList<>();
            item.getEnchantments().forEach((enchantment, level) -> enchantments.add(enchantment.getKey().getKey() + " " + level));
            text.append(" {").append(String.join(", ", enchantments)).append('}');
        }
        if (meta instanceof BlockStateMeta blockStateMeta && blockStateMeta.hasBlockState()
                && blockStateMeta.getBlockState() instanceof CreatureSpawner spawner) {
            text.append(" (spawns ").append(spawner.getSpawnedType()).append(')');
        }
        return text.toString();
    }

    void printView(String prefix, String label, StandinInventoryView view) {
        Inventory top = view.getTopInventory();
        print(prefix + label + view.getTitle() + " (" + top.getType() + ", " + top.getSize() + " slots)");
        printSlots(prefix, top);
    }

    private void printSlots(String prefix, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null) {
                print(prefix + "  slot " + slot + ": " + describe(item));
            }
        }
    }

    // Plug-in loading

    /** Loads and enables a plug-in jar, its classes seen through the stand-in's class loader. */
    public void loadPlugin(File jar) throws IOException {
        PluginDescriptionFile description;
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException(jar.getName() + " holds no plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                description = new PluginDescriptionFile(in);
            }
        }
        enable(description, new URLClassLoader(new URL[]{jar.toURI().toURL()}, StandinServer.class.getClassLoader()));
    }

    /** Loads and enables the plug-in whose plugin.yml and classes the loader holds (in-process tests). */
    public void loadPlugin(ClassLoader loader) throws IOException {
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IOException("No plugin.yml on the class path");
            }
            enable(new PluginDescriptionFile(in), loader);
        }
    }

    private void enable(PluginDescriptionFile description, ClassLoader loader) throws IOException {
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException | LinkageError exception) {
            throw new IOException("Cannot create the main class " + description.getMain() + ": " + exception, exception);
        }
        plugin.init(this, description, new File(workDir, "plugins/" + description.getName()), loader);
        for (Handler handler : plugin.getLogger().getHandlers()) {
            plugin.getLogger().removeHandler(handler);
        }
        plugin.getLogger().setUseParentHandlers(false);
        plugin.getLogger().addHandler(logHandler);
        for (Permission permission : description.getPermissions()) {
            try {
                pluginManager.addPermission(permission);
            } catch (IllegalArgumentException exception) {
                plugin.getLogger().warning("Plugin " + plugin + " tried to register permission '" + permission.getName()
                        + "' but it's already registered");
            }
        }
        for (String name : description.getCommands().keySet()) {
            commands.put(name.toLowerCase(Locale.ROOT), plugin.getCommand(name));
        }
        for (String name : description.getCommands().keySet()) {
            for (String alias : plugin.getCommand(name).getAliases()) {
                commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), plugin.getCommand(name));
            }
        }
        plugins.add(plugin);
        plugin.getLogger().info("Enabling " + plugin);
        try {
            plugin.setEnabled(true);
        } catch (Throwable throwable) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin + " (Is it up to date?)", throwable);
            disable(plugin);
        }
    }

    private void disable(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            plugin.getLogger().info("Disabling " + plugin);
            try {
                plugin.setEnabled(false);
            } catch (Throwable throwable) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin, throwable);
            }
        }
        pluginManager.unregisterAll(plugin);
        scheduler.cancelTasks(plugin);
        commands.values().removeIf(command -> command.getPlugin() == plugin);
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /**
     * Disables the plug-ins (onDisable), cancels their tasks; the players go offline without events,
     * and what the server keeps is written to its folder.
     */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        for (JavaPlugin plugin : plugins) {
            disable(plugin);
            plugin.getLogger().removeHandler(logHandler);
        }
        scheduler.cancelAll();
        // Here players are simply marked offline, whereas a Bukkit server kicks every online
        // player at shutdown, so PlayerQuitEvent fires for each of them there.
        for (StandinPlayer player : new ArrayList<>(online.values())) {
            player.profile.online = false;
            player.profile.playedBefore = true;
            player.profile.lastPlayed = System.currentTimeMillis();
        }
        online.clear();
        try {
            ServerData.save(this, workDir);
        } catch (IOException exception) {
            error("Cannot save " + ServerData.file(workDir) + ": " + exception);
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    // Ticks

    /** Runs the scheduler's due tasks, hoppers, world time and play-time statistics, n times. */
    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) {
            scheduler.tick((plugin, throwable) -> plugin.getLogger().log(Level.WARNING,
                    "Plugin " + plugin + " generated an exception while executing task", throwable));
            for (StandinWorld world : worlds.values()) {
                world.tickHoppers();
                world.tickTime();
            }
            for (StandinPlayer player : online.values()) {
                player.profile.statistics.merge(Statistic.PLAY_ONE_MINUTE, 1, Integer::sum);
                player.profile.statistics.merge(Statistic.TIME_SINCE_REST, 1, Integer::sum);
            }
        }
    }

    // Console lines

    /** Runs one console line (see DESIGN.md for the verbs); errors come out as a [server] ERROR line. */
    public void handle(String line) {
        String trimmed = line.strip();
        if (trimmed.isEmpty() || trimmed.startsWith("#") || stopped) {
            return;
        }
        try {
            run(trimmed);
        } catch (IndexOutOfBoundsException exception) {
            error("Missing arguments: " + trimmed);
        } catch (IllegalArgumentException exception) {
            error(exception.getMessage());
        } catch (RuntimeException exception) {
            error(exception.toString());
        }
    }

    private void error(String text) {
        print("[server] ERROR " + text);
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            dispatchCommand(console, line.substring(1));
            return;
        }
        String[] words = line.split(" +");
        switch (words[0]) {
            case "join" -> join(words[1], words.length > 2 ? words[2] : "127.0.0.1");
            case "quit" -> disconnect(player(words[1]));
            case "op" -> profile(words[1]).op = true;
            case "perm" -> profile(words[1]).permissions.put(words[2].toLowerCase(Locale.ROOT), bool(words[3]));
            case "lp" -> luckPerms.set(profile(words[1]).getUniqueId(), words[2],
                    line.split(" +", 4).length > 3 ? line.split(" +", 4)[3] : "");
            case "give" -> give(player(words[1]), words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1);
            case "hold" -> player(words[1]).getInventory().setHeldItemSlot(Integer.parseInt(words[2]));
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]),
                    words.length > 3 ? ClickType.valueOf(words[3].toUpperCase(Locale.ROOT)) : ClickType.LEFT);
            case "drag" -> drag(player(words[1]), Arrays.stream(words[2].split(",")).map(Integer::parseInt).toList());
            case "close" -> player(words[1]).closeInventory();
            case "move" -> move(player(words[1]), words);
            case "setblock" -> worlds.get("world").setTypeAt(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                    Integer.parseInt(words[3]), blockMaterial(words[4]));
            case "place" -> place(player(words[1]), block(player(words[1]), words, 2));
            case "break" -> breakBlock(player(words[1]), block(player(words[1]), words, 2));
            case "use" -> use(player(words[1]), words.length > 2 ? block(player(words[1]), words, 2) : null);
            case "attack" -> attack(player(words[1]), player(words[2]), words.length > 3 ? Double.parseDouble(words[3]) : 1);
            case "kill" -> die(player(words[1]), words.length > 2 ? player(words[2]) : null);
            case "eat" -> eat(player(words[1]));
            case "show" -> show(player(words[1]));
            case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
            case "stop" -> stop();
            default -> {
                if (words.length > 1 && words[1].startsWith("/")) {
                    dispatchCommand(player(words[0]), line.substring(line.indexOf('/') + 1));
                } else if (words.length > 2 && words[1].equals("says")) {
                    chat(player(words[0]), line.substring(line.indexOf(" says ") + 6));
                } else {
                    error("Unknown verb: " + words[0]);
                }
            }
        }
    }

    private static boolean bool(String text) {
        if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false")) {
            throw new IllegalArgumentException("Expected true or false, not " + text);
        }
        return Boolean.parseBoolean(text);
    }

    private StandinPlayer player(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return (StandinPlayer) player;
    }

    // By name, else the one kept for the name's id (made when looked up by id), else a new one.
    private StandinOfflinePlayer profile(String name) {
        StandinOfflinePlayer profile = profileByName(name);
        if (profile == null) {
            profile = profiles.get(offlineId(name));
            if (profile == null) {
                return newProfile(offlineId(name), name);
            }
            profile.name = name;
        }
        return profile;
    }

    private StandinOfflinePlayer profileByName(String name) {
        for (StandinOfflinePlayer profile : profiles.values()) {
            if (name.equalsIgnoreCase(profile.getName())) {
                return profile;
            }
        }
        return null;
    }

    private StandinOfflinePlayer newProfile(UUID id, String name) {
        StandinOfflinePlayer profile = new StandinOfflinePlayer(this, id, name);
        profiles.put(id, profile);
        return profile;
    }

    /** The id an offline-mode server gives a name. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static Material material(String name) {
        Material material = Material.matchMaterial(name);
        if (material == null) {
            throw new IllegalArgumentException("Unknown material: " + name);
        }
        return material;
    }

    private static Material blockMaterial(String name) {
        Material material = material(name);
        if (!material.isBlock()) {
            throw new IllegalArgumentException(material + " is not a block");
        }
        return material;
    }

    private static Block block(Player player, String[] words, int from) {
        return player.getWorld().getBlockAt(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    // Joining and leaving

    private void join(String name, String address) {
        if (getPlayerExact(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        // No AsyncPlayerPreLoginEvent or PlayerLoginEvent fires in this stub. A name or IP ban
        // refuses the join before any listener is told, unlike Paper, where listeners see the
        // login, including one refused for a ban, and may allow or refuse it.
        StandinOfflinePlayer profile = profile(name);
        String refusal = banMessage(BanList.Type.NAME, profile.getName());
        refusal = refusal != null ? refusal : banMessage(BanList.Type.IP, address);
        if (refusal != null) {
            print("[" + profile.getName() + "] (refused) " + refusal);
            return;
        }
        if (profile.player == null) {
            profile.player = new StandinPlayer(this, profile, worlds.get("world").getSpawnLocation());
        }
        StandinPlayer player = profile.player;
        player.address = address;
        long now = System.currentTimeMillis();
        profile.playedBefore = profile.firstPlayed != 0;
        if (profile.firstPlayed == 0) {
            profile.firstPlayed = now;
        }
        profile.lastPlayed = now;
        profile.online = true;
        online.put(profile.getUniqueId(), player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        // A player kicked while joining is not announced, as on a server.
        if (player.isOnline()) {
            // The text is fixed and ignores any join message a listener sets on PlayerJoinEvent.
            // Bukkit broadcasts the event's message instead, and nothing at all when a listener
            // sets it to null.
            print("[server] " + player.getName() + " joined the game");
        }
    }

    private String banMessage(BanList.Type type, String target) {
        Bans.Entry entry = banLists.get(type).entry(target);
        if (entry == null) {
            return null;
        }
        return "You are banned from this server. Reason: " + (entry.reason() == null ? "Banned by an operator." : entry.reason())
                + (entry.expires() == null ? "" : " Your ban will be removed on " + entry.expires());
    }

    /** Quitting and kicks: the open window closes, PlayerQuitEvent fires, then the player is offline. */
    void disconnect(StandinPlayer player) {
        player.closeInventory();
        player.returnCursor();
        pluginManager.callEvent(new PlayerQuitEvent(player));
        player.profile.online = false;
        player.profile.playedBefore = true;
        player.profile.lastPlayed = System.currentTimeMillis();
        online.remove(player.getUniqueId());
        // The text is fixed and ignores any quit message a listener sets on PlayerQuitEvent,
        // unlike Bukkit, which broadcasts the event's message, or nothing when it is null.
        print("[server] " + player.getName() + " left the game");
    }

    // Chat

    private void chat(StandinPlayer player, String text) {
        io.papermc.paper.event.player.AsyncChatEvent event =
                new io.papermc.paper.event.player.AsyncChatEvent(player, Component.text(text));
        // The event fires synchronously on the caller's thread here, unlike Paper, which fires
        // AsyncChatEvent off the main thread for chat typed by a player.
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        // Every online player and the console always receive the line, unlike Paper, which sends
        // it to the event's viewers set, a set that listeners may change.
        List<CommandSender> viewers = new ArrayList<>(online.values());
        viewers.add(console);
        for (CommandSender viewer : viewers) {
            viewer.sendMessage(event.renderer().render(player, player.displayName(), event.message(), viewer));
        }
    }

    // Items and inventories

    private void give(StandinPlayer player, String name, int amount) {
        Material material = material(name);
        if (!material.isItem()) {
            throw new IllegalArgumentException(material + " is not an item");
        }
        player.getInventory().addItem(new ItemStack(material, amount))
                .values().forEach(rest -> player.getWorld().dropItemNaturally(player.getLocation(), rest));
    }

    private void click(StandinPlayer player, int rawSlot, ClickType click) {
        StandinInventoryView view = player.getOpenInventory();
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot, click);
        pluginManager.callEvent(event);
        Inventory inventory = view.getInventory(rawSlot);
        if (event.isCancelled() || inventory == null || player.getOpenInventory() != view) {
            return;
        }
        int slot = view.convertSlot(rawSlot);
        ItemStack current = inventory.getItem(slot);
        ItemStack cursor = player.cursor();
        switch (click) {
            case LEFT, RIGHT -> {
                if (cursor == null && current != null) {
                    int taken = click == ClickType.LEFT ? current.getAmount() : (current.getAmount() + 1) / 2;
                    ItemStack picked = current.clone();
                    picked.setAmount(taken);
                    current.setAmount(current.getAmount() - taken);
                    inventory.setItem(slot, current);
                    player.setItemOnCursor(picked);
                } else if (cursor != null && (current == null || current.isSimilar(cursor))) {
                    int have = current == null ? 0 : current.getAmount();
                    int moved = Math.min(click == ClickType.LEFT ? cursor.getAmount() : 1, cursor.getMaxStackSize() - have);
                    if (moved > 0) {
                        ItemStack placed = cursor.clone();
                        placed.setAmount(have + moved);
                        inventory.setItem(slot, placed);
                        cursor.setAmount(cursor.getAmount() - moved);
                        player.setItemOnCursor(cursor);
                    }
                } else if (cursor != null) {
                    inventory.setItem(slot, cursor);
                    player.setItemOnCursor(current);
                }
            }
            case SHIFT_LEFT, SHIFT_RIGHT -> {
                boolean fromTop = inventory == view.getTopInventory();
                if (current == null || (!fromTop && view.isCrafting())) {
                    return;
                }
                Inventory target = fromTop ? view.getBottomInventory() : view.getTopInventory();
                ItemStack moving = current.clone();
                inventory.setItem(slot, null);
                inventory.setItem(slot, target.addItem(moving).get(0));
            }
            case DOUBLE_CLICK -> {
                if (cursor == null) {
                    return;
                }
                for (Inventory source : List.of(view.getTopInventory(), view.getBottomInventory())) {
                    for (int index = 0; index < source.getSize() && cursor.getAmount() < cursor.getMaxStackSize(); index++) {
                        ItemStack item = source.getItem(index);
                        if (item != null && item.isSimilar(cursor)) {
                            int moved = Math.min(item.getAmount(), cursor.getMaxStackSize() - cursor.getAmount());
                            cursor.setAmount(cursor.getAmount() + moved);
                            item.setAmount(item.getAmount() - moved);
                            source.setItem(index, item);
                        }
                    }
                }
                player.setItemOnCursor(cursor);
            }
            // Any other click type fires the event but moves nothing in this stub. In the game, a
            // number key swaps the slot with that hotbar slot and a drop click throws the item
            // out.
            default -> {
            }
        }
    }

    // The cursor is spread evenly over the slots that are empty or hold the same item.
    private void drag(StandinPlayer player, List<Integer> rawSlots) {
        ItemStack cursor = player.cursor();
        if (cursor == null) {
            throw new IllegalArgumentException(player.getName() + " has nothing on the cursor");
        }
        StandinInventoryView view = player.getOpenInventory();
        List<Integer> usable = new ArrayList<>();
        for (int rawSlot : rawSlots) {
            Inventory inventory = view.getInventory(rawSlot);
            ItemStack current = inventory == null ? null : inventory.getItem(view.convertSlot(rawSlot));
            if (inventory != null && (current == null || current.isSimilar(cursor)) && !usable.contains(rawSlot)) {
                usable.add(rawSlot);
            }
        }
        Map<Integer, ItemStack> newItems = new LinkedHashMap<>();
        int each = usable.isEmpty() ? 0 : cursor.getAmount() / usable.size();
        for (int index = 0; index < usable.size(); index++) {
            int rawSlot = usable.get(index);
            ItemStack current = view.getInventory(rawSlot).getItem(view.convertSlot(rawSlot));
            int have = current == null ? 0 : current.getAmount();
            int add = Math.min(each > 0 ? each : index < cursor.getAmount() ? 1 : 0, cursor.getMaxStackSize() - have);
            if (add > 0) {
                ItemStack item = cursor.clone();
                item.setAmount(have + add);
                newItems.put(rawSlot, item);
            }
        }
        InventoryDragEvent event = new InventoryDragEvent(view, cursor.clone(), newItems);
        pluginManager.callEvent(event);
        if (event.isCancelled() || player.getOpenInventory() != view) {
            return;
        }
        newItems.forEach((rawSlot, item) -> view.getInventory(rawSlot).setItem(view.convertSlot(rawSlot), item));
        player.setItemOnCursor(event.getCursor());
    }

    // World actions

    private void move(StandinPlayer player, String[] words) {
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                Double.parseDouble(words[4]), words.length > 6 ? Float.parseFloat(words[5]) : from.getYaw(),
                words.length > 6 ? Float.parseFloat(words[6]) : from.getPitch());
        PlayerMoveEvent event = new PlayerMoveEvent(player, from, to);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && event.getTo() != null) {
            player.moveTo(event.getTo());
        }
    }

    private void place(StandinPlayer player, Block block) {
        ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        if (held == null || !held.getType().isBlock()) {
            throw new IllegalArgumentException(player.getName() + " holds no block");
        }
        Material before = block.getType();
        block.setType(held.getType());
        if (held.getItemMeta() instanceof BlockStateMeta meta && meta.hasBlockState()
                && meta.getBlockState() instanceof CreatureSpawner itemSpawner
                && block.getState() instanceof CreatureSpawner blockSpawner) {
            blockSpawner.setSpawnedType(itemSpawner.getSpawnedType());
            blockSpawner.update(true, false);
        }
        BlockPlaceEvent event = new BlockPlaceEvent(block, held.clone(), player);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            block.setType(before);
        } else if (player.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItem(player.getInventory().getHeldItemSlot(), held);
        }
    }

    private void breakBlock(StandinPlayer player, Block block) {
        if (block.getType().isAir()) {
            throw new IllegalArgumentException("There is no block at " + block.getX() + " " + block.getY() + " " + block.getZ());
        }
        BlockBreakEvent event = new BlockBreakEvent(block, player);
        if (block.getType() == Material.SPAWNER && player.getGameMode() != GameMode.CREATIVE) {
            event.setExpToDrop(15 + random.nextInt(15) + random.nextInt(15));
        }
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        BlockState state = block.getState();
        Location at = block.getLocation().add(0.5, 0.5, 0.5);
        if (event.getExpToDrop() > 0) {
            // The experience is recorded as an orb lying there; nothing collects it.
            ((StandinWorld) block.getWorld()).add(new StandinEntity(at, EntityType.EXPERIENCE_ORB));
        }
        List<ItemStack> drops = new ArrayList<>();
        Material type = state.getType();
        // The drop is always the broken block's own material, one item, with no loot table and no
        // check of the tool, so stone drops stone here. In the game stone drops cobblestone, and
        // some blocks need the right tool to drop anything at all.
        if (event.isDropItems() && player.getGameMode() != GameMode.CREATIVE && type.isItem() && type != Material.SPAWNER) {
            drops.add(new ItemStack(type));
        }
        if (state instanceof InventoryHolder container) {
            Arrays.stream(container.getInventory().getContents()).filter(item -> item != null).forEach(item -> drops.add(item.clone()));
        }
        block.setType(Material.AIR);
        List<Item> items = new ArrayList<>();
        drops.forEach(drop -> items.add(new StandinEntity.ItemEntity(at, drop)));
        if (items.isEmpty()) {
            return;
        }
        BlockDropItemEvent dropEvent = new BlockDropItemEvent(block, items);
        pluginManager.callEvent(dropEvent);
        for (Item item : dropEvent.getItems()) {
            ((StandinWorld) block.getWorld()).add(item);
            // Items go straight into the breaker's inventory, unlike the game, where they lie in
            // the world until a nearby entity picks them up.
            pickUp(player, item);
        }
    }

    private void pickUp(StandinPlayer player, Item item) {
        // The event's cancelled flag is never read, so an item is picked up even when a listener
        // cancels the event. Bukkit leaves a cancelled pickup lying in the world.
        pluginManager.callEvent(new EntityPickupItemEvent(player, item));
        Map<Integer, ItemStack> rest = player.getInventory().addItem(item.getItemStack());
        if (rest.isEmpty()) {
            item.remove();
        } else {
            item.setItemStack(rest.get(0));
        }
    }

    private void use(StandinPlayer player, Block block) {
        ItemStack held = player.getInventory().getItem(player.getInventory().getHeldItemSlot());
        PlayerInteractEvent event = new PlayerInteractEvent(player, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                held, block, EquipmentSlot.HAND);
        pluginManager.callEvent(event);
        if (event.isCancelled() || block == null) {
            return;
        }
        if (block.getType() == Material.ENDER_CHEST) {
            player.openInventory(player.getEnderChest());
        } else if (block.getState() instanceof InventoryHolder container) {
            player.openInventory(container.getInventory());
        }
    }

    private void attack(StandinPlayer damager, StandinPlayer victim, double damage) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim, damage);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        double health = Math.max(0, victim.getHealth() - event.getFinalDamage());
        if (health <= 0) {
            die(victim, damager);
        } else {
            victim.setHealth(Math.min(health, victim.getMaxHealth()));
        }
    }

    // The health set to 0 kills the player through StandinPlayer.setHealth, which calls died.
    private void die(StandinPlayer victim, StandinPlayer killer) {
        victim.killer = killer;
        victim.setHealth(0);
    }

    // As vanilla: the inventory drops where the player died, then the player respawns at the spawn.
    void died(StandinPlayer victim) {
        StandinPlayer killer = (StandinPlayer) victim.killer;
        victim.closeInventory();
        victim.returnCursor();
        List<ItemStack> drops = new ArrayList<>();
        Arrays.stream(victim.getInventory().getContents()).filter(item -> item != null).forEach(item -> drops.add(item.clone()));
        PlayerDeathEvent event = new PlayerDeathEvent(victim, drops);
        pluginManager.callEvent(event);
        Location at = victim.getLocation();
        // The inventory is always cleared and the event's drops scattered. In this stub, setting
        // keep-inventory or keep-level on the event has no effect, unlike Bukkit.
        victim.getInventory().clear();
        event.getDrops().forEach(drop -> victim.getWorld().dropItemNaturally(at, drop));
        // The death message the event carries, or one a listener sets, is ignored here. Bukkit
        // broadcasts the event's message instead.
        print("[server] " + victim.getName() + (killer == null ? " died" : " was slain by " + killer.getName()));
        victim.profile.statistics.merge(Statistic.DEATHS, 1, Integer::sum);
        if (killer != null) {
            killer.profile.statistics.merge(Statistic.PLAYER_KILLS, 1, Integer::sum);
        }
        victim.setHealth(victim.getMaxHealth());
        victim.setFoodLevel(20);
        victim.setSaturation(5);
        victim.setFireTicks(0);
        victim.setLevel(0);
        victim.setExp(0);
        victim.setTotalExperience(0);
        victim.effects().clear();
        // The player is moved to spawn at once, and no PlayerRespawnEvent fires. In Bukkit the
        // player stays dead until the client asks to respawn, and listeners may then change the
        // respawn location.
        victim.moveTo(worlds.get("world").getSpawnLocation());
        victim.killer = null;
    }

    private static final Map<Material, Integer> FOOD = Map.ofEntries(Map.entry(Material.APPLE, 4), Map.entry(Material.BREAD, 5),
            Map.entry(Material.COOKED_BEEF, 8), Map.entry(Material.COOKED_PORKCHOP, 8), Map.entry(Material.BEEF, 3),
            Map.entry(Material.PORKCHOP, 3), Map.entry(Material.CARROT, 3), Map.entry(Material.POTATO, 1),
            Map.entry(Material.BAKED_POTATO, 5), Map.entry(Material.GOLDEN_CARROT, 6), Map.entry(Material.GOLDEN_APPLE, 4),
            Map.entry(Material.ENCHANTED_GOLDEN_APPLE, 4), Map.entry(Material.COOKED_CHICKEN, 6), Map.entry(Material.ROTTEN_FLESH, 4),
            Map.entry(Material.PUMPKIN_PIE, 8), Map.entry(Material.DRIED_KELP, 1), Map.entry(Material.COOKIE, 2));

    private void eat(StandinPlayer player) {
        int heldSlot = player.getInventory().getHeldItemSlot();
        ItemStack held = player.getInventory().getItem(heldSlot);
        if (held == null || !held.getType().isEdible()) {
            throw new IllegalArgumentException(player.getName() + " holds nothing to eat");
        }
        // Whether the event is cancelled, or its item replaced, has no effect: the food is still
        // eaten and one item is used up. Bukkit stops the eating when the event is cancelled.
        pluginManager.callEvent(new PlayerItemConsumeEvent(player, held.clone()));
        int food = FOOD.getOrDefault(held.getType(), 4);
        player.setFoodLevel(Math.min(20, player.getFoodLevel() + food));
        // Saturation here is always the food value times 1.2, with no per-food modifier. Bread
        // matches the game (5 × 1.2 = 6), but a golden carrot gives 6 × 1.2 = 7.2 here against
        // 14.4 in the game, and golden apples give no effects.
        player.setSaturation(Math.min(player.getFoodLevel(), player.getSaturation() + food * 1.2f));
        if (player.getGameMode() != GameMode.CREATIVE) {
            held.setAmount(held.getAmount() - 1);
            player.getInventory().setItem(heldSlot, held);
        }
    }

    private void show(StandinPlayer player) {
        String prefix = "[show " + player.getName() + "] ";
        StandinInventoryView view = player.getOpenInventory();
        if (!view.isCrafting()) {
            printView(prefix, "view ", view);
        }
        print(prefix + "inventory, held slot " + player.getInventory().getHeldItemSlot());
        printSlots(prefix, player.getInventory());
        if (player.cursor() != null) {
            print(prefix + "cursor: " + describe(player.cursor()));
        }
        Location at = player.getLocation();
        print(prefix + at.getWorld().getName() + " " + at.getX() + " " + at.getY() + " " + at.getZ() + ", " + player.getGameMode()
                + ", health " + player.getHealth() + ", food " + player.getFoodLevel() + player.personalState());
    }

    // Server

    @Override
    public int broadcast(Component message) {
        List<CommandSender> receivers = new ArrayList<>(online.values());
        receivers.add(console);
        receivers.forEach(receiver -> receiver.sendMessage(message));
        return receivers.size();
    }

    private static int checkSize(int size) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
        }
        return size;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new StandinInventory(owner, InventoryType.CHEST, checkSize(size), title);
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title) {
        return createInventory(owner, size, legacy(title));
    }

    // As Bukkit: the first word names the command (lower-cased, an optional "plugin:" prefix
    // dropped), the rest split on single spaces are its arguments.
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        // Any text before the first colon is dropped, so "anything:cmd" runs cmd. Bukkit instead
        // accepts only a registered fallback prefix, such as the plug-in's name.
        PluginCommand command = commands.get(label.substring(label.indexOf(':') + 1));
        // Only commands from plug-in descriptions are known, so the server's own built-in commands
        // get the unknown-command reply here.
        if (command == null) {
            sender.sendMessage(UNKNOWN_COMMAND);
            return false;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable throwable) {
            command.getPlugin().getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + commandLine
                    + "' in plugin " + command.getPlugin(), throwable);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
        return true;
    }

    @Override
    public BanList getBanList(BanList.Type type) {
        return banLists.get(type);
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public int getCurrentTick() {
        return (int) scheduler.currentTick();
    }

    @Override
    public int getMaxPlayers() {
        // Always 20 in this stub, unlike a Bukkit server, which returns its configured max-players
        // value.
        return 20;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        StandinOfflinePlayer profile = profile(name);
        return profile.online ? profile.player : profile;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        StandinOfflinePlayer profile = profiles.get(id);
        if (profile == null) {
            profile = newProfile(id, null);
        }
        return profile.online ? profile.player : profile;
    }

    @Override
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        StandinOfflinePlayer profile = profileByName(name);
        if (profile == null || !(profile.online || profile.playedBefore)) {
            return null;
        }
        return profile.online ? profile.player : profile;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        for (StandinPlayer player : online.values()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    // A few of the game's recipes, by what each makes: crafting a stick from planks and one from
    // bamboo, torches, a crafting table and a diamond pickaxe, and smelting cobblestone into stone.
    private static final List<ItemStack> RECIPE_RESULTS = List.of(new ItemStack(Material.STICK, 4),
            new ItemStack(Material.STICK), new ItemStack(Material.TORCH, 4), new ItemStack(Material.CRAFTING_TABLE),
            new ItemStack(Material.DIAMOND_PICKAXE), new ItemStack(Material.STONE));

    @Override
    public List<Recipe> getRecipesFor(ItemStack result) {
        List<Recipe> recipes = new ArrayList<>();
        // Only the six results listed above ever match, compared by material alone. A Bukkit
        // server searches all of its registered recipes.
        for (ItemStack made : RECIPE_RESULTS) {
            if (made.getType() == result.getType()) {
                recipes.add(made::clone);
            }
        }
        return recipes;
    }

    @Override
    public StandinScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public double[] getTPS() {
        // A fixed 20 for every slot, unlike Paper, where the three values are tick-rate averages
        // actually measured over the last 1, 5 and 15 minutes.
        return new double[]{20, 20, 20};
    }

    @Override
    public World getWorld(String name) {
        // The lookup is case-sensitive here, so "World" finds nothing. Bukkit lower-cases the name
        // before looking it up.
        return worlds.get(name);
    }

    @Override
    public World getWorld(UUID uid) {
        return worlds.values().stream().filter(world -> world.getUID().equals(uid)).findFirst().orElse(null);
    }

    @Override
    public List<World> getWorlds() {
        return new ArrayList<>(worlds.values());
    }

    @Override
    public StandinPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServicesManager getServicesManager() {
        return services;
    }

    private final class ConsoleSender implements ConsoleCommandSender {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            for (String line : stripColours(message).split("\n", -1)) {
                print("[console] " + line);
            }
        }

        @Override
        public void sendMessage(Component message) {
            sendMessage(plain(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return pluginManager.hasPermission(true, Map.of(), name);
        }

        @Override
        public boolean isPermissionSet(String name) {
            return pluginManager.isPermissionSet(true, Map.of(), name);
        }
    }

    private static final class Services implements ServicesManager {
        private final Map<Class<?>, RegisteredServiceProvider<?>> providers = new LinkedHashMap<>();

        @Override
        @SuppressWarnings("unchecked")
        public synchronized <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
            return (RegisteredServiceProvider<T>) providers.get(service);
        }
    }

    static final class Bans implements BanList {
        record Entry(String reason, Date expires, String source) {
        }

        final Map<String, Entry> entries = new LinkedHashMap<>();

        @Override
        public synchronized void addBan(String target, String reason, Date expires, String source) {
            entries.put(target.toLowerCase(Locale.ROOT), new Entry(reason, expires, source));
        }

        // An expired ban is dropped when looked at, as on a server.
        synchronized Entry entry(String target) {
            String key = target.toLowerCase(Locale.ROOT);
            Entry entry = entries.get(key);
            if (entry != null && entry.expires() != null && entry.expires().before(new Date())) {
                entries.remove(key);
                return null;
            }
            return entry;
        }

        @Override
        public boolean isBanned(String target) {
            return entry(target) != null;
        }

        @Override
        public synchronized void pardon(String target) {
            entries.remove(target.toLowerCase(Locale.ROOT));
        }
    }

    private final class LogHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            String message = record.getMessage() == null ? "" : record.getMessage();
            if (record.getParameters() != null && record.getParameters().length > 0) {
                message = MessageFormat.format(message, record.getParameters());
            }
            print("[" + record.getLoggerName() + "] " + record.getLevel().getName() + " " + message
                    + (record.getThrown() == null ? "" : ": " + record.getThrown()));
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }
}
