/*
 * Provides dozens of server-admin and player commands and watches interact, place, consume, join,
 * chat and move events for one plugin instance. onCommand lowercases the command's registered
 * name, stores it in a thread-local so hasActiveCommandPermission can check a per-command
 * permission, and switches to one private handler per command; onTabComplete switches on the same
 * name and on how many arguments have been typed. Power tool bindings, unlimited items, vanish,
 * freeze, staff chat, mail, warnings, reports, the name blacklist and duel requests live only in
 * this object's fields, which the command handlers write and the event handlers read back. Frozen
 * players cannot move or chat, blacklisted names are kicked on join, and vanished players are
 * hidden from anyone who joins later. Spawn points and kits go to the plugin config, while
 * teleports, TPA requests, warps, jails, mutes and prices go through the plugin's services.
 */
package me.miretec.ghostsmp.commands;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.homes.HomeLocation;
import me.miretec.ghostsmp.teleport.TpaService;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.DateTimeUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.OfflinePlayer;
import org.bukkit.Registry;
import org.bukkit.Statistic;
import org.bukkit.TreeType;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Fireball;
import org.bukkit.entity.Hanging;
import org.bukkit.entity.Item;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemConsumeEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.generator.WorldInfo;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * A single instance acts as command executor, tab completer and event listener. The in-memory maps
 * and sets below are therefore shared between command handlers, which run on the main thread, and
 * the async chat handler, which does not. Every handler returns true, so Bukkit never prints a
 * command's registered usage text; each handler sends its own usage message instead.
 */
public final class EssentialsCommand implements CommandExecutor, TabCompleter, Listener {
    /**
     * Legacy permission nodes, passed as the fallback to hasActiveCommandPermission. Several
     * handlers (helpOp, staffList, list, ping, playTime, clearInventory, the chat listener and
     * sendStaffChat) also test MODERATION_PERMISSION directly with hasPermission, so that node
     * decides who counts as staff regardless of the per-command check.
     */
    private static final String ADMIN_PERMISSION = "ghostsmp.essentials.admin";
    private static final String MODERATION_PERMISSION = "ghostsmp.moderation";
    private static final String UTILITY_PERMISSION = "ghostsmp.utility";
    private static final String WORLD_PERMISSION = "ghostsmp.world.admin";
    private static final String WARP_PERMISSION = "ghostsmp.warp.admin";
    private static final String BLOCK_PRICE_PERMISSION = "ghostsmp.blockprice.admin";

    /**
     * These fixed lists feed only tab completion. REMOVE_TYPES names the filters
     * matchesEntityFilter knows. An entity type name such as zombie also works for /remove, but it
     * is not suggested.
     */
    private static final List<String> ESS_SUBCOMMANDS = List.of("cleanup", "debug", "uuidconvert");
    private static final List<String> MAIL_SUBCOMMANDS = List.of("read", "clear", "send");
    private static final List<String> EXP_SUBCOMMANDS = List.of("show", "give", "set");
    private static final List<String> TREE_TYPES = List.of("oak", "big", "redwood", "jungle");
    private static final List<String> REMOVE_TYPES = List.of("all", "mobs", "monsters", "animals", "drops", "items", "projectiles", "paintings");
    /**
     * Built once when the class loads and immutable afterwards. The map is keyed by the source
     * material, so each input item has at most one recipe.
     */
    private static final Map<Material, CondenseRecipe> CONDENSE_RECIPES = createCondenseRecipes();

    private final GhostSMP plugin;
    /**
     * Maps each player to bound commands, keyed by the held item's Material and stored without the
     * leading slash. powerTool writes it and onPlayerInteract reads it. A player's inner EnumMap
     * is created the first time they run /powertool, even when they only ask what is bound.
     */
    private final Map<UUID, Map<Material, String>> powerTools = new HashMap<>();
    /**
     * Holds players who switched power tools off. Their bindings stay in powerTools, so toggling
     * back on restores them unchanged.
     */
    private final Set<UUID> disabledPowerTools = new HashSet<>();
    /**
     * Maps each player to the materials that are refilled after use. An EnumSet is created on the
     * first /unlimited toggle and is never removed, even when it becomes empty.
     */
    private final Map<UUID, Set<Material>> unlimitedItems = new HashMap<>();
    /**
     * Vanished player IDs. setVanish adds and removes them, onPlayerJoin hides them from
     * newcomers, and list and vanish read them.
     */
    private final Set<UUID> vanishedPlayers = new HashSet<>();
    /**
     * Holds players who have turned off the second-run confirmation for /clearinventory.
     * Membership means the clear happens on the first run.
     */
    private final Set<UUID> clearConfirmDisabled = new HashSet<>();
    /**
     * This maps a player who ran /clearinventory once to the player whose inventory a second run
     * clears.
     */
    private final Map<UUID, UUID> pendingClears = new HashMap<>();
    /**
     * Mail is keyed by the recipient's UUID so it can be sent to offline players. Messages are
     * appended in send order and stay until the recipient runs /mail clear.
     */
    private final Map<UUID, List<MailMessage>> mailboxes = new HashMap<>();
    // Chat reads these two sets and the global chat flag on its own thread, so they are safe
    // to share between threads.
    private final Set<UUID> frozenPlayers = ConcurrentHashMap.newKeySet();
    /**
     * A plain HashSet is enough here because only the /staff handler touches it, and that runs on
     * the main thread.
     */
    private final Set<UUID> staffModePlayers = new HashSet<>();
    private final Set<UUID> staffChatPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Keys are lowercased player names and values are the kick reason. Both onPlayerJoin and
     * profilePunishments look names up in lowercase, so matching ignores case.
     */
    private final Map<String, String> blacklistedNames = new HashMap<>();
    /**
     * Warnings are appended per target UUID in the order they were issued, and only
     * profilePunishments reads them back.
     */
    private final Map<UUID, List<PunishmentEntry>> warnings = new HashMap<>();
    /**
     * Each /report appends one entry here, and the in-game notice goes only to moderators who are
     * online at that moment.
     */
    private final List<ReportEntry> reports = new ArrayList<>();
    /**
     * Keyed by the challenged player, so a target has at most one pending challenge. A newer /duel
     * against the same target replaces the older challenger.
     */
    private final Map<UUID, UUID> duelRequestsByTarget = new HashMap<>();
    /**
     * Flattens Adventure components to plain strings for staff-chat routing and nickname
     * searching, dropping colours and formatting.
     */
    private final PlainTextComponentSerializer plainTextSerializer = PlainTextComponentSerializer.plainText();
    /**
     * Holds the lowercased command name only while onCommand runs on this thread, letting
     * hasActiveCommandPermission know which command is being checked without passing it through
     * every handler.
     */
    private final ThreadLocal<String> activeCommandName = new ThreadLocal<>();
    /**
     * Captured when the instance is constructed. serverStatus reports uptime as the time since
     * then.
     */
    private final long startedAtMillis = System.currentTimeMillis();

    /**
     * The field is volatile because /chat writes it on the main thread while onAsyncChat reads it
     * on a chat thread.
     */
    private volatile boolean globalChatEnabled = true;

    public EssentialsCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Routes on the command's registered name, not on the typed label, so every alias reaches
        // the same handler. The label is used only in usage messages and in vanish's check for
        // "v-".
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        // The name is set before any handler runs, because hasActiveCommandPermission reads it.
        // The finally block clears it even if a handler throws, so a reused thread never checks a
        // later call against a stale name.
        activeCommandName.set(commandName);
        try {
            return switch (commandName) {
                case "ghostsmp" -> ghostSmp(sender, label, args);
                case "ess" -> ess(sender, label, args);
                case "setspawn" -> setSpawn(sender, label, args);
                case "jump" -> jump(sender, label, args);
                case "teleport" -> teleport(sender, label, args);
                case "tpall" -> tpAll(sender, label, args);
                case "tppos" -> tpPos(sender, label, args);
                case "tphere", "tpohere" -> teleportHere(sender, label, args);
                case "tpo" -> teleportTo(sender, label, args);
                case "tpaall" -> tpaAll(sender, label, args);
                case "tptoggle" -> tpToggle(sender, label, args);
                case "tpauto" -> tpAuto(sender, label, args);
                case "tpasettings" -> tpaSettings(sender, label, args);
                case "tpareload" -> tpaReload(sender, label, args);
                case "world" -> world(sender, label, args);
                case "warps" -> warps(sender, label, args);
                case "broadcast" -> broadcast(sender, label, args);
                case "helpop" -> helpOp(sender, label, args);
                case "chat" -> chat(sender, label, args);
                case "globalchat" -> globalChat(sender, label, args);
                case "serverstatus" -> serverStatus(sender, label, args);
                case "freeze" -> freeze(sender, label, args);
                case "staffchat" -> staffChat(sender, label, args);
                case "stafflist" -> staffList(sender, label, args);
                case "staff" -> staff(sender, label, args);
                case "vanish" -> vanish(sender, label, args);
                case "list" -> list(sender, label, args);
                case "ping" -> ping(sender, label, args);
                case "playtime" -> playTime(sender, label, args);
                case "seen" -> seen(sender, label, args);
                case "realname" -> realName(sender, label, args);
                case "info" -> info(sender, label, args);
                case "motd" -> motd(sender, label, args);
                case "customtext" -> customText(sender, label, args);
                case "discord" -> discord(sender, label, args);
                case "mail" -> mail(sender, label, args);
                case "report" -> report(sender, label, args);
                case "pardon", "uunban" -> pardon(sender, label, args);
                case "pardonip" -> pardonIp(sender, label, args);
                case "tempbanip" -> tempBanIp(sender, label, args);
                case "alts" -> alts(sender, label, args);
                case "blacklist" -> blacklist(sender, label, args);
                case "warn" -> warn(sender, label, args);
                case "profilepunishments" -> profilePunishments(sender, label, args);
                case "antioch" -> antioch(sender, label, args);
                case "bigtree" -> bigTree(sender, label, args);
                case "break" -> breakBlock(sender, label, args);
                case "condense" -> condense(sender, label, args);
                case "enchant" -> enchant(sender, label, args);
                case "fireball" -> fireball(sender, label, args);
                case "killall", "remove" -> removeEntities(sender, label, args);
                case "nuke" -> nuke(sender, label, args);
                case "powertool" -> powerTool(sender, label, args);
                case "powertooltoggle" -> powerToolToggle(sender, label, args);
                case "itemdb" -> itemDb(sender, label, args);
                case "setworth" -> setWorth(sender, label, args);
                case "unlimited" -> unlimited(sender, label, args);
                case "moo" -> moo(sender, label, args);
                case "nya" -> nya(sender, label, args);
                case "anvil", "cartographytable", "grindstone", "loom", "smithingtable", "stonecutter" ->
                        portableGui(sender, commandName, label, args);
                case "skull" -> skull(sender, label, args);
                case "rename" -> rename(sender, label, args);
                case "editsign" -> editSign(sender, label, args);
                case "more" -> more(sender, label, args);
                case "clearinventory" -> clearInventory(sender, label, args);
                case "burn" -> burn(sender, label, args);
                case "clearinventoryconfirmtoggle" -> clearInventoryConfirmToggle(sender, label, args);
                case "createkit" -> createKit(sender, label, args);
                case "delkit" -> delKit(sender, label, args);
                case "showkit" -> showKit(sender, label, args);
                case "setjail" -> setJail(sender, label, args);
                case "deljail" -> delJail(sender, label, args);
                case "jails" -> jails(sender, label, args);
                case "togglejail" -> toggleJail(sender, label, args);
                case "rest" -> rest(sender, label, args);
                case "exp" -> exp(sender, label, args);
                case "duel" -> duel(sender, label, args);
                // Any name not listed returns true without doing anything or printing usage.
                default -> true;
            };
        } finally {
            activeCommandName.remove();
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions depend on the registered command name and on the number of arguments. The
        // last element of args is the word being typed, and it may be empty.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            return switch (commandName) {
                // Completing the first word. Most cases filter by a case-insensitive prefix; for
                // example, typing "cl" for /chat yields [clear].
                case "ess" -> filterStartsWith(ESS_SUBCOMMANDS, args[0]);
                case "chat" -> filterStartsWith(List.of("clear", "toggle", "on", "off"), args[0]);
                case "mail" -> filterStartsWith(MAIL_SUBCOMMANDS, args[0]);
                case "exp" -> filterStartsWith(EXP_SUBCOMMANDS, args[0]);
                case "bigtree" -> filterStartsWith(TREE_TYPES, args[0]);
                case "killall", "remove" -> filterStartsWith(REMOVE_TYPES, args[0]);
                // Coordinates have no useful suggestions, so an empty list is returned rather than
                // null. An empty list stops the server from falling back to player names.
                case "tppos" -> List.of();
                case "world" -> worldSuggestions(args[0]);
                case "warp", "delwarp" -> warpSuggestions(args[0]);
                // Every command whose first argument is an online player shares a single prefix
                // search over online player names.
                case "teleport", "tphere", "tpohere", "tpo", "tpall", "vanish", "ping", "playtime",
                        "seen", "burn", "rest", "togglejail", "pardon", "uunban", "tpaall", "freeze", "profilepunishments", "alts", "warn",
                        "report", "duel", "clearinventory" -> onlinePlayerSuggestions(args[0]);
                // showkit shares this case arm with the material commands but is sent to kit names
                // by the inline check. The other five commands suggest item materials.
                case "setworth", "unlimited", "itemdb", "skull", "createkit", "showkit" ->
                        commandName.equals("showkit") ? kitSuggestions(args[0]) : materialSuggestions(args[0]);
                case "delkit" -> kitSuggestions(args[0]);
                case "enchant" -> enchantmentSuggestions(args[0]);
                // /blacklist mixes its two fixed subcommand words with online player names, since
                // a bare player name is also valid there.
                case "blacklist" -> filterStartsWith(withOnlinePlayers(List.of("list", "remove")), args[0]);
                default -> List.of();
            };
        }

        if (args.length == 2) {
            return switch (commandName) {
                // The second word is completed only after "send", because read and clear take no
                // target.
                case "mail" -> args[0].equalsIgnoreCase("send") ? onlinePlayerSuggestions(args[1]) : List.of();
                // Suggested durations are fixed examples; DurationUtils decides what it actually
                // accepts.
                case "tempbanip" -> filterStartsWith(List.of("10m", "30m", "1h", "1d", "1w"), args[1]);
                case "togglejail" -> jailSuggestions(args[1]);
                case "exp", "unlimited" -> onlinePlayerSuggestions(args[1]);
                // Suggests names that are already blacklisted, as lowercased keys, when the first
                // word is "remove".
                case "blacklist" -> args[0].equalsIgnoreCase("remove") ? filterStartsWith(blacklistedNames.keySet(), args[1]) : List.of();
                case "teleport" -> onlinePlayerSuggestions(args[1]);
                case "duel" -> filterStartsWith(List.of("accept", "deny"), args[1]);
                default -> List.of();
            };
        }

        // With four arguments /tppos is on its optional world argument, so loaded world names are
        // suggested.
        if (args.length == 4 && commandName.equals("tppos")) {
            return worldSuggestions(args[3]);
        }

        return List.of();
    }

    /**
     * Outside onCommand, for example when called from another thread or an event handler, there is
     * no stored name. The check then falls back to a plain hasPermission test on the legacy node.
     */
    private boolean hasActiveCommandPermission(CommandSender sender, String legacyPermission) {
        String commandName = activeCommandName.get();
        if (commandName == null || commandName.isBlank()) {
            return sender.hasPermission(legacyPermission);
        }

        return CommandPermissionUtils.hasCommandPermission(sender, commandName, legacyPermission);
    }

    /**
     * Runs at MONITOR priority and skips clicks whose item use was denied, so power tools fire
     * only on clicks other plugins let through. A click into the air arrives cancelled, so the
     * item use is checked rather than the event. PHYSICAL actions such as pressure plates are
     * excluded.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerInteract(PlayerInteractEvent event) {
        if (event.useItemInHand() == Event.Result.DENY) {
            return;
        }

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_AIR
                && action != Action.RIGHT_CLICK_BLOCK
                && action != Action.LEFT_CLICK_AIR
                && action != Action.LEFT_CLICK_BLOCK) {
            return;
        }

        Player player = event.getPlayer();
        // getItem is null when the hand is empty. The AIR check covers any empty stack that is
        // returned instead.
        ItemStack item = event.getItem();
        if (item == null || item.getType() == Material.AIR) {
            return;
        }

        // Disabling power tools only stops the command from being dispatched. The unlimited refill
        // below still runs for the same click.
        if (!disabledPowerTools.contains(player.getUniqueId())) {
            String command = powerTools.getOrDefault(player.getUniqueId(), Map.of()).get(item.getType());
            if (command != null && !command.isBlank()) {
                // dispatchCommand runs the line as the player, so the player's own permissions
                // decide whether the bound command succeeds.
                Bukkit.dispatchCommand(player, command);
            }
        }

        // Any left or right click with an unlimited material schedules a refill, whether or not a
        // power tool is bound to it.
        replenishUnlimitedLater(player, item.getType());
    }

    /**
     * ignoreCancelled means only blocks that were really placed trigger a refill.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockPlace(BlockPlaceEvent event) {
        // Uses the placed block's type, so a refill happens only when the block shares its
        // Material with the item that was used.
        replenishUnlimitedLater(event.getPlayer(), event.getBlockPlaced().getType());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onItemConsume(PlayerItemConsumeEvent event) {
        // Covers food and potions, because eating does not pass through the interact path as a
        // left or right click.
        replenishUnlimitedLater(event.getPlayer(), event.getItem().getType());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player joiningPlayer = event.getPlayer();
        // Looks up the name in lowercase to match how blacklist stores keys. A blacklisted player
        // is kicked immediately on join.
        String reason = blacklistedNames.get(joiningPlayer.getName().toLowerCase(Locale.ROOT));
        if (reason != null) {
            joiningPlayer.kick(Component.text("You are blacklisted: " + reason, NamedTextColor.RED));
            // Returning early skips the vanish handling for a player who is being kicked.
            return;
        }

        // setVanish hides a vanished player only from players online at that moment, so each
        // newcomer must be told to hide every vanished player here.
        for (UUID vanishedPlayerId : vanishedPlayers) {
            Player vanishedPlayer = Bukkit.getPlayer(vanishedPlayerId);
            if (vanishedPlayer != null
                    && vanishedPlayer.isOnline()
                    && !vanishedPlayer.getUniqueId().equals(joiningPlayer.getUniqueId())) {
                joiningPlayer.hidePlayer(plugin, vanishedPlayer);
            }
        }
    }

    /**
     * ignoreCancelled leaves messages another listener already blocked untouched. The order of
     * checks matters: freeze is checked first, then staff-chat routing, then the global mute.
     */
    @EventHandler(ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();

        // A frozen player is blocked even if they are staff and in staff-chat mode, because this
        // check returns first.
        if (frozenPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            player.sendMessage(MessageUtils.error("You are frozen and cannot chat."));
            return;
        }

        if (staffChatPlayers.contains(player.getUniqueId())) {
            event.setCancelled(true);
            // Cancelling stops the public broadcast, and the plain-text copy goes only to the
            // console and to moderators.
            sendStaffChat(player, plainTextSerializer.serialize(event.message()));
            return;
        }

        // Moderators keep chatting while global chat is off. Everyone else's message is cancelled
        // with a notice.
        if (!globalChatEnabled && !player.hasPermission(MODERATION_PERMISSION)) {
            event.setCancelled(true);
            player.sendMessage(MessageUtils.error("Global chat is currently disabled."));
        }
    }

    @EventHandler(ignoreCancelled = true)
    public void onFrozenMove(PlayerMoveEvent event) {
        // Only frozen players are affected; every other move event returns at once.
        if (!frozenPlayers.contains(event.getPlayer().getUniqueId())) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Only x, y and z are compared, so a frozen player can still turn their head. Cancelling
        // the event sends them back to the from location.
        if (from.getX() != to.getX() || from.getY() != to.getY() || from.getZ() != to.getZ()) {
            event.setCancelled(true);
        }
    }

    private boolean ghostSmp(CommandSender sender, String label, String[] args) {
        // Only the exact single argument "reload" is recognised, and anything else gets the usage
        // line. The permission check sits inside the branch, so the usage text is shown to anyone.
        if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
            if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
                sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
                return true;
            }

            // The config is reloaded first, then sell prices, then each online player's inventory
            // worth is refreshed. Each step follows the one before it.
            plugin.reloadConfig();
            plugin.getSellPriceService().loadPrices();

            for (Player onlinePlayer : Bukkit.getOnlinePlayers()) {
                plugin.getItemWorthService().refreshPlayerInventory(onlinePlayer);
            }

            sender.sendMessage(MessageUtils.success("Reloaded GhostSMP configuration."));
            return true;
        }

        sender.sendMessage(MessageUtils.error("Usage: /" + label + " reload"));
        return true;
    }

    /**
     * Every subcommand only sends a status message. None of them changes any data.
     */
    private boolean ess(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(MessageUtils.info("Essentials maintenance: cleanup, debug, uuidconvert."));
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "cleanup" -> {
                // cleanup accepts at most one extra word (days), which is never read.
                if (args.length > 2) {
                    sender.sendMessage(MessageUtils.error("Usage: /" + label + " cleanup [days]"));
                    return true;
                }
                sender.sendMessage(MessageUtils.success("Cleanup scan complete. GhostSMP does not delete player data automatically."));
            }
            case "debug" -> sender.sendMessage(MessageUtils.success("Debug command acknowledged. Check the server console for GhostSMP logs."));
            case "uuidconvert" -> sender.sendMessage(MessageUtils.success("UUID conversion is not required for this UUID-based plugin."));
            default -> sender.sendMessage(MessageUtils.error("Unknown maintenance subcommand."));
        }

        return true;
    }

    /**
     * Records the spawn in two places: the plugin config under spawn.*, which is saved to disk,
     * and the world's own spawn location.
     */
    private boolean setSpawn(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // The player's position is copied into config fields one by one, including facing, so yaw
        // and pitch are restored too.
        Location location = player.getLocation();
        plugin.getConfig().set("spawn.world", location.getWorld().getName());
        plugin.getConfig().set("spawn.x", location.getX());
        plugin.getConfig().set("spawn.y", location.getY());
        plugin.getConfig().set("spawn.z", location.getZ());
        plugin.getConfig().set("spawn.yaw", location.getYaw());
        plugin.getConfig().set("spawn.pitch", location.getPitch());
        plugin.saveConfig();
        location.getWorld().setSpawnLocation(location);

        player.sendMessage(MessageUtils.success("Set GhostSMP spawn to your current location."));
        return true;
    }

    private boolean jump(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Casts a ray up to 200 blocks. It returns null when nothing solid is hit within that
        // range.
        Block targetBlock = player.getTargetBlockExact(200);
        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("No target block found."));
            return true;
        }

        // Aims at the block above the hit block, offset by 0.5 on x and z, so the player lands
        // centred on top. For example, hitting the block at (10, 64, -3) gives (10.5, 65, -2.5).
        Location targetLocation = targetBlock.getRelative(BlockFace.UP).getLocation().add(0.5D, 0.0D, 0.5D);
        // The player keeps facing the way they were looking. The teleport service's result is
        // ignored, and any failure message is left to it.
        targetLocation.setYaw(player.getLocation().getYaw());
        targetLocation.setPitch(player.getLocation().getPitch());
        plugin.getTeleportService().startTeleport(player, targetLocation, "Jumped to your target block.");
        return true;
    }

    private boolean teleport(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // With one argument this behaves like /tpo, which also requires the sender to be a player.
        // With two arguments it works from the console.
        if (args.length == 1) {
            return teleportTo(sender, label, args);
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [target]"));
            return true;
        }

        Player source = Bukkit.getPlayerExact(args[0]);
        Player target = Bukkit.getPlayerExact(args[1]);
        if (source == null || target == null) {
            sender.sendMessage(MessageUtils.error("Both players must be online."));
            return true;
        }

        // Teleports go through TeleportService, which may delay or refuse them. Success means the
        // teleport has started, not that it has finished.
        if (plugin.getTeleportService().startTeleport(source, target.getLocation(), "You were teleported to " + target.getName() + ".")) {
            sender.sendMessage(MessageUtils.success("Started teleporting " + source.getName() + " to " + target.getName() + "."));
        } else {
            sender.sendMessage(MessageUtils.error("Could not start teleporting " + source.getName() + "."));
        }
        return true;
    }

    private boolean tpAll(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player target;
        // With no argument the sender is the destination. With one argument any online player is,
        // which lets the console use it.
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        int teleported = 0;
        // The destination player is skipped. The count includes only teleports that
        // TeleportService agreed to start.
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.getUniqueId().equals(target.getUniqueId())) {
                continue;
            }

            if (plugin.getTeleportService().startTeleport(player, target.getLocation(), "You were teleported to " + target.getName() + ".")) {
                teleported++;
            }
        }

        sender.sendMessage(MessageUtils.success("Started teleporting " + teleported + " player(s) to " + target.getName() + "."));
        return true;
    }

    private boolean tpPos(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        // Takes x, y and z plus an optional world name. Without the world argument the player's
        // current world is used.
        if (args.length != 3 && args.length != 4) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <x> <y> <z> [world]"));
            return true;
        }

        World world = args.length == 4 ? Bukkit.getWorld(args[3]) : player.getWorld();
        if (world == null) {
            player.sendMessage(MessageUtils.error("That world is not loaded."));
            return true;
        }

        // Any coordinate that is not a number aborts the whole teleport with one message. The
        // player's current yaw and pitch are kept.
        try {
            Location location = new Location(
                    world,
                    Double.parseDouble(args[0]),
                    Double.parseDouble(args[1]),
                    Double.parseDouble(args[2]),
                    player.getLocation().getYaw(),
                    player.getLocation().getPitch()
            );
            plugin.getTeleportService().startTeleport(player, location, "Teleported to " + formatLocation(location) + ".");
        } catch (NumberFormatException exception) {
            player.sendMessage(MessageUtils.error("Coordinates must be valid numbers."));
        }
        return true;
    }

    /**
     * Shared by /tphere and /tpohere. The named player is moved to the sender's position at the
     * moment the command runs.
     */
    private boolean teleportHere(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        if (plugin.getTeleportService().startTeleport(target, player.getLocation(), "You were teleported to " + player.getName() + ".")) {
            player.sendMessage(MessageUtils.success("Started teleporting " + target.getName() + " to you."));
        } else {
            player.sendMessage(MessageUtils.error("Could not start teleporting " + target.getName() + "."));
        }
        return true;
    }

    /**
     * Moves the sender to a named online player. It is also reached from teleport when only one
     * argument is given.
     */
    private boolean teleportTo(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        plugin.getTeleportService().startTeleport(player, target.getLocation(), "Teleported to " + target.getName() + ".");
        return true;
    }

    /**
     * Needs no permission node. It sends a teleport-here request to every other online player
     * through TpaService.
     */
    private boolean tpaAll(CommandSender sender, String label, String[] args) {
        Player requester = requirePlayer(sender);
        if (requester == null) {
            return true;
        }

        if (args.length != 0) {
            requester.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        int sent = 0;
        for (Player target : Bukkit.getOnlinePlayers()) {
            if (target.getUniqueId().equals(requester.getUniqueId())) {
                continue;
            }

            TpaService.RequestStatus status = plugin.getTpaService().requestTeleportHere(requester, target);
            // Only requests the service reports as CREATED are counted and announced. Targets who
            // refuse requests, or whose request exists already, are skipped silently.
            if (status == TpaService.RequestStatus.CREATED) {
                sent++;
                target.sendMessage(MessageUtils.info(requester.getName() + " wants you to teleport to them."));
                target.sendMessage(MessageUtils.info("Use /tpaccept to accept or /tpdeny to deny."));
            }
        }

        requester.sendMessage(MessageUtils.success("Sent " + sent + " teleport-here request(s)."));
        return true;
    }

    private boolean tpToggle(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // toggleRequests returns the new state, so the message reflects the value after the flip.
        boolean accepting = plugin.getTpaService().toggleRequests(player.getUniqueId());
        player.sendMessage(MessageUtils.success("Teleport requests " + (accepting ? "enabled" : "disabled") + "."));
        return true;
    }

    private boolean tpAuto(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Like tpToggle, this reports the state returned after the flip.
        boolean enabled = plugin.getTpaService().toggleAutoAccept(player.getUniqueId());
        player.sendMessage(MessageUtils.success("TPA auto-accept " + (enabled ? "enabled" : "disabled") + "."));
        return true;
    }

    private boolean tpaSettings(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Reads both flags from TpaService without changing them.
        player.sendMessage(Component.text("TPA Settings", NamedTextColor.GOLD));
        player.sendMessage(detailLine("Accepting Requests: ", String.valueOf(plugin.getTpaService().isAcceptingRequests(player.getUniqueId()))));
        player.sendMessage(detailLine("Auto Accept: ", String.valueOf(plugin.getTpaService().isAutoAccepting(player.getUniqueId()))));
        player.sendMessage(MessageUtils.info("Use /tptoggle and /tpauto to change these settings."));
        return true;
    }

    private boolean tpaReload(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Reloads only the plugin config file.
        plugin.reloadConfig();
        sender.sendMessage(MessageUtils.success("Reloaded TPA-related configuration."));
        return true;
    }

    private boolean world(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <world>"));
            return true;
        }

        // Looks up the world by exact name among loaded worlds and teleports to that world's spawn
        // location.
        World world = Bukkit.getWorld(args[0]);
        if (world == null) {
            player.sendMessage(MessageUtils.error("That world is not loaded."));
            return true;
        }

        plugin.getTeleportService().startTeleport(player, world.getSpawnLocation(), "Teleported to world " + world.getName() + ".");
        return true;
    }

    private boolean warps(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Lists every key in the warp map, including the jail_ entries that setJail stores as
        // warps.
        Set<String> warps = plugin.getWarpService().getWarps().keySet();
        if (warps.isEmpty()) {
            sender.sendMessage(MessageUtils.info("No warps have been set."));
            return true;
        }

        sender.sendMessage(MessageUtils.info("Warps: " + String.join(", ", warps)));
        return true;
    }

    private boolean broadcast(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <message>"));
            return true;
        }

        // The message is broadcast to every player and the console, with arguments joined by
        // single spaces.
        Bukkit.broadcast(Component.text("[Broadcast] ", NamedTextColor.GOLD)
                .append(Component.text(joinArgs(args, 0), NamedTextColor.YELLOW)));
        return true;
    }

    /**
     * Anyone may send a help request. It reaches only online players holding
     * MODERATION_PERMISSION.
     */
    private boolean helpOp(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <message>"));
            return true;
        }

        Component message = Component.text("[HelpOP] ", NamedTextColor.RED)
                .append(Component.text(sender.getName() + ": ", NamedTextColor.YELLOW))
                .append(Component.text(joinArgs(args, 0), NamedTextColor.WHITE));

        int delivered = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission(MODERATION_PERMISSION)) {
                player.sendMessage(message);
                delivered++;
            }
        }

        // The console gets a copy unless the sender is a staff player. A staff player already saw
        // the message in the loop above, and a console sender sees it here.
        if (!(sender instanceof Player) || !sender.hasPermission(MODERATION_PERMISSION)) {
            Bukkit.getConsoleSender().sendMessage(message);
        }

        // The count covers staff players who received it, which includes the sender if they are
        // staff.
        sender.sendMessage(MessageUtils.success("Sent your message to " + delivered + " staff member(s)."));
        return true;
    }

    private boolean chat(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <clear|toggle|on|off>"));
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "clear" -> {
                for (Player player : Bukkit.getOnlinePlayers()) {
                    // Sends 80 empty lines to each player to push earlier messages out of their
                    // chat window, then a notice line.
                    for (int index = 0; index < 80; index++) {
                        player.sendMessage(Component.empty());
                    }
                    player.sendMessage(MessageUtils.info("Chat was cleared by staff."));
                }
            }
            case "toggle" -> {
                // Reads and flips the volatile flag. The broadcast reports the new value.
                globalChatEnabled = !globalChatEnabled;
                Bukkit.broadcast(Component.text("Global chat is now " + (globalChatEnabled ? "enabled" : "disabled") + ".", NamedTextColor.YELLOW));
            }
            // on and off also accept enable, enabled, disable and disabled as synonyms.
            case "on", "enable", "enabled" -> {
                globalChatEnabled = true;
                Bukkit.broadcast(Component.text("Global chat is now enabled.", NamedTextColor.YELLOW));
            }
            case "off", "disable", "disabled" -> {
                globalChatEnabled = false;
                Bukkit.broadcast(Component.text("Global chat is now disabled.", NamedTextColor.YELLOW));
            }
            default -> sender.sendMessage(MessageUtils.error("Usage: /" + label + " <clear|toggle|on|off>"));
        }

        return true;
    }

    /**
     * Needs no permission. With no arguments it reports whether global chat is on; with arguments
     * it broadcasts a [Global] line from the sender.
     */
    private boolean globalChat(CommandSender sender, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage(MessageUtils.info("Global chat is " + (globalChatEnabled ? "enabled" : "disabled") + "."));
            return true;
        }

        // This mirrors the block in onAsyncChat, so the command cannot be used to get around the
        // global mute.
        if (!globalChatEnabled && !sender.hasPermission(MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("Global chat is currently disabled."));
            return true;
        }

        Bukkit.broadcast(Component.text("[Global] ", NamedTextColor.GREEN)
                .append(Component.text(sender.getName() + ": ", NamedTextColor.WHITE))
                .append(Component.text(joinArgs(args, 0), NamedTextColor.GRAY)));
        return true;
    }

    private boolean serverStatus(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        Runtime runtime = Runtime.getRuntime();
        // Used memory is the heap the JVM has claimed minus the free part, divided down to whole
        // megabytes. For example, 3,221,225,472 bytes becomes 3072.
        long usedMemory = (runtime.totalMemory() - runtime.freeMemory()) / 1024L / 1024L;
        long maxMemory = runtime.maxMemory() / 1024L / 1024L;
        // Paper returns the 1, 5 and 15 minute averages in this order.
        double[] tps = Bukkit.getTPS();

        sender.sendMessage(Component.text("Server Status", NamedTextColor.GOLD));
        sender.sendMessage(detailLine("TPS: ", formatTps(tps[0]) + ", " + formatTps(tps[1]) + ", " + formatTps(tps[2])));
        sender.sendMessage(detailLine("Memory: ", usedMemory + "MB / " + maxMemory + "MB"));
        sender.sendMessage(detailLine("Uptime: ", formatDuration(System.currentTimeMillis() - startedAtMillis)));
        sender.sendMessage(detailLine("Players: ", Bukkit.getOnlinePlayers().size() + "/" + Bukkit.getMaxPlayers()));
        sender.sendMessage(detailLine("Worlds: ", String.valueOf(Bukkit.getWorlds().size())));
        return true;
    }

    /**
     * Flips a player's frozen state. The effect comes from onAsyncChat and onFrozenMove reading
     * the shared set.
     */
    private boolean freeze(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        // remove returns true if the player was frozen, so frozen ends up true only when they were
        // not. For example, a player not in the set gives remove = false, so frozen = true and
        // they are added back.
        boolean frozen = !frozenPlayers.remove(target.getUniqueId());
        if (frozen) {
            frozenPlayers.add(target.getUniqueId());
        }

        target.sendMessage(frozen
                ? MessageUtils.error("You have been frozen by staff.")
                : MessageUtils.success("You have been unfrozen."));
        sender.sendMessage(MessageUtils.success((frozen ? "Froze " : "Unfroze ") + target.getName() + "."));
        return true;
    }

    private boolean staffChat(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // A player with no arguments flips whether their normal chat is routed to staff chat. A
        // player with arguments sends a single staff message and leaves the mode unchanged.
        if (sender instanceof Player player) {
            if (args.length == 0) {
                boolean enabled = !staffChatPlayers.remove(player.getUniqueId());
                if (enabled) {
                    staffChatPlayers.add(player.getUniqueId());
                }
                player.sendMessage(MessageUtils.success("Staff chat " + (enabled ? "enabled" : "disabled") + "."));
                return true;
            }

            sendStaffChat(player, joinArgs(args, 0));
            return true;
        }

        // The console has no chat to route, so it must always include a message.
        if (args.length == 0) {
            sender.sendMessage(MessageUtils.error("Console must provide a message."));
            return true;
        }

        sendStaffChat(sender, joinArgs(args, 0));
        return true;
    }

    /**
     * Open to everyone. It lists online players holding MODERATION_PERMISSION, sorted
     * case-insensitively.
     */
    private boolean staffList(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        List<String> staff = Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission(MODERATION_PERMISSION))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        sender.sendMessage(MessageUtils.info("Online staff: " + (staff.isEmpty() ? "none" : String.join(", ", staff))));
        return true;
    }

    private boolean staff(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Uses the same remove-then-add toggle as freeze. Turning on grants flight and vanishes
        // the player; turning off only unvanishes them.
        boolean enabled = !staffModePlayers.remove(player.getUniqueId());
        if (enabled) {
            staffModePlayers.add(player.getUniqueId());
            player.setAllowFlight(true);
            setVanish(player, true);
        } else {
            setVanish(player, false);
        }
        player.sendMessage(MessageUtils.success("Staff mode " + (enabled ? "enabled" : "disabled") + "."));
        return true;
    }

    private boolean vanish(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // When the command is typed as "v-", vanish is always switched off. Any other label
        // toggles based on the current vanish set.
        boolean forceOff = label.equalsIgnoreCase("v-");
        boolean enable = !forceOff && !vanishedPlayers.contains(target.getUniqueId());
        setVanish(target, enable);
        target.sendMessage(MessageUtils.success("Vanish " + (enable ? "enabled" : "disabled") + "."));
        // The sender gets a separate confirmation only when they are not the target, so a player
        // vanishing themselves sees a single message.
        if (!(sender instanceof Player player) || !player.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(MessageUtils.success("Vanish " + (enable ? "enabled" : "disabled") + " for " + target.getName() + "."));
        }
        return true;
    }

    private boolean list(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Vanished players are hidden from the list, and from the count in the header, unless the
        // viewer holds MODERATION_PERMISSION.
        List<String> names = Bukkit.getOnlinePlayers().stream()
                .filter(player -> !vanishedPlayers.contains(player.getUniqueId()) || sender.hasPermission(MODERATION_PERMISSION))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        sender.sendMessage(MessageUtils.info("Online players (" + names.size() + "/" + Bukkit.getMaxPlayers() + "): "
                + (names.isEmpty() ? "none" : String.join(", ", names))));
        return true;
    }

    private boolean ping(CommandSender sender, String label, String[] args) {
        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            // Checking your own ping needs no permission. Checking another player needs
            // MODERATION_PERMISSION.
            if (!sender.hasPermission(MODERATION_PERMISSION)) {
                sender.sendMessage(MessageUtils.error("You do not have permission to check other players."));
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        sender.sendMessage(MessageUtils.info(target.getName() + "'s ping: " + target.getPing() + "ms."));
        return true;
    }

    private boolean playTime(CommandSender sender, String label, String[] args) {
        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            if (!sender.hasPermission(MODERATION_PERMISSION)) {
                sender.sendMessage(MessageUtils.error("You do not have permission to check other players."));
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // Despite its name, PLAY_ONE_MINUTE counts ticks. Each tick is 50 ms, so 72,000 ticks is
        // 3,600,000 ms, which prints as "1h 0m".
        long ticks = target.getStatistic(Statistic.PLAY_ONE_MINUTE);
        sender.sendMessage(MessageUtils.info(target.getName() + "'s playtime: " + formatDuration(ticks * 50L) + "."));
        return true;
    }

    private boolean seen(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        // resolveKnownPlayer returns null for names that were never seen, so no profile is created
        // for a typo.
        OfflinePlayer target = resolveKnownPlayer(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        Player onlinePlayer = target.getPlayer();
        sender.sendMessage(Component.text("Seen: " + resolveDisplayName(target), NamedTextColor.GOLD));
        sender.sendMessage(detailLine("Online: ", String.valueOf(onlinePlayer != null)));
        // A value of 0 means the time is not known, so those lines are left out rather than
        // printing the epoch.
        if (target.getFirstPlayed() > 0L) {
            sender.sendMessage(detailLine("First Joined: ", DateTimeUtils.formatTimestamp(target.getFirstPlayed())));
        }
        if (target.getLastPlayed() > 0L) {
            sender.sendMessage(detailLine("Last Seen: ", DateTimeUtils.formatTimestamp(target.getLastPlayed())));
        }
        sender.sendMessage(detailLine("Banned: ", String.valueOf(target.isBanned())));
        // The address is available only while the player is online.
        if (onlinePlayer != null && onlinePlayer.getAddress() != null) {
            sender.sendMessage(detailLine("Address: ", onlinePlayer.getAddress().getHostString()));
        }
        return true;
    }

    private boolean realName(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <nickname>"));
            return true;
        }

        // Matches a case-insensitive substring against both the plain-text display name and the
        // account name. For example, "ghost" matches a display name of "GhostKing".
        String query = args[0].toLowerCase(Locale.ROOT);
        List<String> matches = Bukkit.getOnlinePlayers().stream()
                .filter(player -> {
                    String displayName = plainTextSerializer.serialize(player.displayName()).toLowerCase(Locale.ROOT);
                    return displayName.contains(query) || player.getName().toLowerCase(Locale.ROOT).contains(query);
                })
                .map(player -> plainTextSerializer.serialize(player.displayName()) + " is " + player.getName())
                .toList();

        if (matches.isEmpty()) {
            sender.sendMessage(MessageUtils.error("No matching online nicknames found."));
            return true;
        }

        sender.sendMessage(MessageUtils.info(String.join(", ", matches)));
        return true;
    }

    private boolean info(CommandSender sender, String label, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [topic]"));
            return true;
        }

        // Reads the list at info.<topic>. With no argument the topic is "default", which falls
        // back to the top-level rules list when info.default is empty.
        String topic = args.length == 0 ? "default" : args[0].toLowerCase(Locale.ROOT);
        List<String> lines = plugin.getConfig().getStringList("info." + topic);
        if (lines.isEmpty() && topic.equals("default")) {
            lines = plugin.getConfig().getStringList("rules");
        }

        if (lines.isEmpty()) {
            sender.sendMessage(MessageUtils.error("No info topic named '" + topic + "'."));
            return true;
        }

        sender.sendMessage(Component.text("Info: " + topic, NamedTextColor.GOLD));
        lines.forEach(line -> sender.sendMessage(Component.text(line, NamedTextColor.YELLOW)));
        return true;
    }

    private boolean motd(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // If no motd lines are configured, two built-in lines are shown instead.
        List<String> lines = plugin.getConfig().getStringList("motd");
        if (lines.isEmpty()) {
            lines = List.of("Welcome to GhostSMP.", "Use /helpop if you need staff.");
        }

        sender.sendMessage(Component.text("Message of the Day", NamedTextColor.GOLD));
        lines.forEach(line -> sender.sendMessage(Component.text(line, NamedTextColor.YELLOW)));
        return true;
    }

    private boolean customText(CommandSender sender, String label, String[] args) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [topic]"));
            return true;
        }

        // Topics are read from customtext.<topic>, and "custom" is used when no argument is given.
        String topic = args.length == 0 ? "custom" : args[0].toLowerCase(Locale.ROOT);
        List<String> lines = plugin.getConfig().getStringList("customtext." + topic);
        if (lines.isEmpty()) {
            sender.sendMessage(MessageUtils.error("No custom text topic named '" + topic + "'."));
            return true;
        }

        sender.sendMessage(Component.text("Custom Text: " + topic, NamedTextColor.GOLD));
        lines.forEach(line -> sender.sendMessage(Component.text(line, NamedTextColor.YELLOW)));
        return true;
    }

    private boolean discord(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // A missing or blank links.discord setting counts as not configured.
        String discordUrl = plugin.getConfig().getString("links.discord", "").trim();
        if (discordUrl.isEmpty()) {
            sender.sendMessage(MessageUtils.info("The GhostSMP Discord link is not configured yet."));
            return true;
        }

        sender.sendMessage(Component.text("GhostSMP Discord: ", NamedTextColor.GOLD)
                .append(Component.text(discordUrl, NamedTextColor.AQUA)));
        return true;
    }

    private boolean mail(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <read|clear|send>"));
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "read" -> {
                // Reading does not remove mail. Only /mail clear removes it, and that drops the
                // whole mailbox at once.
                List<MailMessage> messages = mailboxes.getOrDefault(player.getUniqueId(), List.of());
                if (messages.isEmpty()) {
                    player.sendMessage(MessageUtils.info("You have no mail."));
                    return true;
                }

                player.sendMessage(Component.text("Mail", NamedTextColor.GOLD));
                for (MailMessage message : messages) {
                    player.sendMessage(Component.text(message.from() + ": " + message.body(), NamedTextColor.YELLOW));
                }
            }
            case "clear" -> {
                mailboxes.remove(player.getUniqueId());
                player.sendMessage(MessageUtils.success("Cleared your mail."));
            }
            case "send" -> {
                if (args.length < 3) {
                    player.sendMessage(MessageUtils.error("Usage: /" + label + " send <player> <message>"));
                    return true;
                }

                OfflinePlayer target = resolveKnownPlayer(args[1]);
                // The target must be online or have played before, as resolveKnownPlayer requires.
                if (target == null || target.getUniqueId() == null) {
                    player.sendMessage(MessageUtils.error("That player has not joined this server."));
                    return true;
                }

                // Arguments from the third word on form the body. The sender's current name is
                // stored as text, not as a UUID.
                mailboxes.computeIfAbsent(target.getUniqueId(), ignored -> new ArrayList<>())
                        .add(new MailMessage(player.getName(), joinArgs(args, 2), System.currentTimeMillis()));
                // An online recipient is told at once. An offline recipient gets nothing until
                // they run /mail read.
                Player onlineTarget = target.getPlayer();
                if (onlineTarget != null) {
                    onlineTarget.sendMessage(MessageUtils.info("You have new mail from " + player.getName() + "."));
                }
                player.sendMessage(MessageUtils.success("Sent mail to " + resolveDisplayName(target) + "."));
            }
            default -> player.sendMessage(MessageUtils.error("Usage: /" + label + " <read|clear|send>"));
        }

        return true;
    }

    private boolean report(CommandSender sender, String label, String[] args) {
        Player reporter = requirePlayer(sender);
        if (reporter == null) {
            return true;
        }

        if (args.length < 2) {
            reporter.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <reason>"));
            return true;
        }

        // The reported player must be known to the server, and the reason is all remaining words
        // joined by spaces.
        OfflinePlayer target = resolveKnownPlayer(args[0]);

        if (target == null || target.getUniqueId() == null) {
            reporter.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        String reason = joinArgs(args, 1);
        reports.add(new ReportEntry(
                reporter.getUniqueId(),
                reporter.getName(),
                target.getUniqueId(),
                resolveDisplayName(target),
                reason,
                System.currentTimeMillis()
        ));
        reporter.sendMessage(MessageUtils.success("Report submitted. Staff have been notified."));

        Component reportMessage = Component.text("[Report] ", NamedTextColor.RED)
                .append(Component.text(reporter.getName() + " reported " + resolveDisplayName(target) + ": ", NamedTextColor.YELLOW))
                .append(Component.text(reason, NamedTextColor.WHITE));
        Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission(MODERATION_PERMISSION))
                .forEach(player -> player.sendMessage(reportMessage));
        return true;
    }

    private boolean pardon(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player|ip>"));
            return true;
        }

        // The same text is removed from both the name and the IP ban lists, so one argument can be
        // either kind.
        Bukkit.getBanList(BanList.Type.NAME).pardon(args[0]);
        Bukkit.getBanList(BanList.Type.IP).pardon(args[0]);
        sender.sendMessage(MessageUtils.success("Removed bans matching " + args[0] + "."));
        return true;
    }

    private boolean pardonIp(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <ip>"));
            return true;
        }

        Bukkit.getBanList(BanList.Type.IP).pardon(args[0]);
        sender.sendMessage(MessageUtils.success("Removed IP ban for " + args[0] + "."));
        return true;
    }

    private boolean tempBanIp(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <ip|player> <time> [reason]"));
            return true;
        }

        // Temporary bans need a finite duration, so a value DurationUtils reports as forever is
        // rejected.
        DurationUtils.ParsedDuration duration = DurationUtils.parseDuration(args[1]);
        if (duration == null || duration.forever()) {
            sender.sendMessage(MessageUtils.error("Invalid duration. Use values like 30m, 1h, 1d, or 1w."));
            return true;
        }

        String targetIp = args[0];
        // If the argument is the name of an online player, their current address is banned.
        // Otherwise the argument is used as the IP exactly as typed.
        Player onlineTarget = Bukkit.getPlayerExact(args[0]);
        if (onlineTarget != null && onlineTarget.getAddress() != null) {
            targetIp = onlineTarget.getAddress().getHostString();
        }

        String reason = joinArgs(args, 2, "Temporary IP ban.");
        // Expiry is now plus the parsed duration. For example, 1h gives now + 3,600,000 ms.
        Date expiresAt = new Date(System.currentTimeMillis() + duration.durationMillis());
        Bukkit.getBanList(BanList.Type.IP).addBan(targetIp, reason, expiresAt, sender.getName());
        // An effectively final copy, so the lambda below can capture the resolved address.
        String bannedIp = targetIp;
        Bukkit.getOnlinePlayers().forEach(player -> {
            InetSocketAddress address = player.getAddress();
            if (address != null && address.getHostString().equals(bannedIp)) {
                // Kicks every online player on the banned address, not only the named one.
                player.kickPlayer(reason);
            }
        });
        sender.sendMessage(MessageUtils.success("Temporarily banned IP " + targetIp + "."));
        return true;
    }

    private boolean alts(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player|ip>"));
            return true;
        }

        String ip = args[0];
        // Accepts a player name, which resolves to their address while they are online, or a raw
        // IP. Only players who are online now and share that address are listed.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target != null && target.getAddress() != null) {
            ip = target.getAddress().getHostString();
        }

        String queryIp = ip;
        List<String> matches = Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.getAddress() != null && player.getAddress().getHostString().equals(queryIp))
                .map(Player::getName)
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        sender.sendMessage(MessageUtils.info("Online accounts on " + queryIp + ": " + (matches.isEmpty() ? "none" : String.join(", ", matches))));
        return true;
    }

    private boolean blacklist(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // The list and remove forms are checked first, so a single argument "list" always shows
        // the list and never blacklists a player of that name.
        if (args.length == 1 && args[0].equalsIgnoreCase("list")) {
            sender.sendMessage(MessageUtils.info("Blacklisted players: "
                    + (blacklistedNames.isEmpty() ? "none" : String.join(", ", blacklistedNames.keySet()))));
            return true;
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("remove")) {
            String removed = blacklistedNames.remove(args[1].toLowerCase(Locale.ROOT));
            sender.sendMessage(removed == null
                    ? MessageUtils.error("That player is not blacklisted.")
                    : MessageUtils.success("Removed " + args[1] + " from the blacklist."));
            return true;
        }

        // This point is reached with zero arguments, or with any form other than list or remove
        // <name>.
        if (args.length < 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [reason] or /" + label + " remove <player>"));
            return true;
        }

        String targetName = args[0];
        String reason = joinArgs(args, 1, "Blacklisted by staff.");
        // The name is stored lowercased and the player need not have joined. An online holder of
        // the name is kicked at once, and later joins are caught by onPlayerJoin.
        blacklistedNames.put(targetName.toLowerCase(Locale.ROOT), reason);
        Player onlineTarget = Bukkit.getPlayerExact(targetName);
        if (onlineTarget != null) {
            onlineTarget.kick(Component.text("You are blacklisted: " + reason, NamedTextColor.RED));
        }
        sender.sendMessage(MessageUtils.success("Blacklisted " + targetName + "."));
        return true;
    }

    private boolean warn(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <reason>"));
            return true;
        }

        // The target must be known. Warnings are stored by UUID, so they follow the player across
        // name changes.
        OfflinePlayer target = resolveKnownPlayer(args[0]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        String reason = joinArgs(args, 1);
        warnings.computeIfAbsent(target.getUniqueId(), ignored -> new ArrayList<>())
                .add(new PunishmentEntry(sender.getName(), reason, System.currentTimeMillis()));
        Player onlineTarget = target.getPlayer();
        if (onlineTarget != null) {
            onlineTarget.sendMessage(MessageUtils.error("Warning from staff: " + reason));
        }
        sender.sendMessage(MessageUtils.success("Warned " + resolveDisplayName(target) + "."));
        return true;
    }

    private boolean profilePunishments(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        OfflinePlayer target = resolveKnownPlayer(args[0]);
        if (target == null || target.getUniqueId() == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        sender.sendMessage(Component.text("Punishments: " + resolveDisplayName(target), NamedTextColor.GOLD));
        sender.sendMessage(detailLine("Banned: ", String.valueOf(target.isBanned())));
        sender.sendMessage(detailLine("Muted: ", String.valueOf(plugin.getMuteService().isMuted(target.getUniqueId()))));
        // The blacklist is keyed by name, so this looks up the resolved name. A player with no
        // known name resolves to their UUID string, which never matches.
        sender.sendMessage(detailLine("Blacklisted: ", String.valueOf(blacklistedNames.containsKey(resolveDisplayName(target).toLowerCase(Locale.ROOT)))));
        List<PunishmentEntry> targetWarnings = warnings.getOrDefault(target.getUniqueId(), List.of());
        sender.sendMessage(detailLine("Warnings: ", String.valueOf(targetWarnings.size())));
        for (PunishmentEntry warning : targetWarnings) {
            sender.sendMessage(Component.text("- " + warning.reason() + " (" + warning.staffName() + ")", NamedTextColor.YELLOW));
        }
        return true;
    }

    private boolean antioch(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Spawns at the block above the block being looked at, if one is within 100 blocks, and at
        // the player's feet otherwise.
        Location location = Optional.ofNullable(player.getTargetBlockExact(100))
                .map(block -> block.getRelative(BlockFace.UP).getLocation().add(0.5D, 0.0D, 0.5D))
                .orElse(player.getLocation());
        // A fuse of 60 ticks gives the player three seconds before it explodes.
        player.getWorld().spawn(location, TNTPrimed.class, tnt -> tnt.setFuseTicks(60));
        player.sendMessage(MessageUtils.success("A little surprise for operators."));
        return true;
    }

    private boolean bigTree(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [oak|redwood|jungle]"));
            return true;
        }

        // No argument means oak. "big" is a synonym for oak and "spruce" for redwood; any other
        // word is rejected.
        TreeType treeType = switch (args.length == 0 ? "oak" : args[0].toLowerCase(Locale.ROOT)) {
            case "oak", "big" -> TreeType.BIG_TREE;
            case "redwood", "spruce" -> TreeType.TALL_REDWOOD;
            case "jungle" -> TreeType.JUNGLE;
            default -> null;
        };

        if (treeType == null) {
            player.sendMessage(MessageUtils.error("Tree type must be oak, redwood, or jungle."));
            return true;
        }

        Block targetBlock = player.getTargetBlockExact(100);
        if (targetBlock == null) {
            player.sendMessage(MessageUtils.error("No target block found."));
            return true;
        }

        // The tree grows from the block above the target block. generateTree returns false when
        // the spot cannot hold the tree.
        boolean generated = player.getWorld().generateTree(targetBlock.getRelative(BlockFace.UP).getLocation(), treeType);
        player.sendMessage(generated
                ? MessageUtils.success("Generated a large tree.")
                : MessageUtils.error("Could not generate a tree there."));
        return true;
    }

    private boolean breakBlock(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [bedrock]"));
            return true;
        }

        Block targetBlock = player.getTargetBlockExact(100);
        if (targetBlock == null || targetBlock.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("No target block found."));
            return true;
        }

        // Bedrock is removed only when the player also types the word "bedrock".
        if (targetBlock.getType() == Material.BEDROCK && (args.length == 0 || !args[0].equalsIgnoreCase("bedrock"))) {
            player.sendMessage(MessageUtils.error("Use /" + label + " bedrock to break bedrock."));
            return true;
        }

        Material brokenType = targetBlock.getType();
        // Setting the type straight to AIR removes the block without drops or a break event.
        targetBlock.setType(Material.AIR);
        player.sendMessage(MessageUtils.success("Removed " + brokenType.name() + "."));
        return true;
    }

    private boolean condense(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        int createdItems = 0;
        // For each recipe the player's matching items are counted and divided by the recipe size,
        // whole results only. For example, 20 iron nuggets give 2 ingots and leave 2 nuggets. The
        // iteration order of the immutable map is not specified, so whether ingots made from
        // nuggets are condensed again into blocks in the same run is not fixed.
        for (CondenseRecipe recipe : CONDENSE_RECIPES.values()) {
            // Only main storage is counted, which excludes armour and off-hand slots, and
            // removeMaterial takes from the same slots.
            int amount = countMaterial(player.getInventory().getStorageContents(), recipe.source());
            int created = amount / recipe.sourceAmount();
            if (created <= 0) {
                continue;
            }
            removeMaterial(player, recipe.source(), created * recipe.sourceAmount());
            // If the results do not fit in the inventory, InventoryUtils may drop them at the
            // player.
            InventoryUtils.giveOrDrop(player, new ItemStack(recipe.result(), created));
            createdItems += created;
        }

        if (createdItems == 0) {
            player.sendMessage(MessageUtils.info("No condensable items found."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Condensed items into " + createdItems + " compact item(s)."));
        return true;
    }

    private boolean enchant(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length < 1 || args.length > 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <enchantment> [level]"));
            return true;
        }

        Enchantment enchantment = resolveEnchantment(args[0]);
        if (enchantment == null) {
            player.sendMessage(MessageUtils.error("Unknown enchantment."));
            return true;
        }

        // With no level given, the enchantment's maximum level is used. Any positive whole number
        // is accepted otherwise.
        int level = enchantment.getMaxLevel();
        if (args.length == 2) {
            try {
                level = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                player.sendMessage(MessageUtils.error("Level must be a whole number."));
                return true;
            }
        }

        if (level <= 0) {
            player.sendMessage(MessageUtils.error("Level must be positive."));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Hold an item to enchant."));
            return true;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            player.sendMessage(MessageUtils.error("That item cannot be enchanted."));
            return true;
        }

        // The third argument true lets levels above the normal maximum through. It also applies
        // enchantments the item could not normally take.
        meta.addEnchant(enchantment, level, true);
        item.setItemMeta(meta);
        player.sendMessage(MessageUtils.success("Applied " + enchantment.getKey().getKey() + " " + level + "."));
        return true;
    }

    private boolean fireball(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Launched from the player in the direction they face, with an explosion strength of 2
        // that sets fire.
        Fireball fireball = player.launchProjectile(Fireball.class);
        fireball.setYield(2.0F);
        fireball.setIsIncendiary(true);
        player.sendMessage(MessageUtils.success("Launched a fireball."));
        return true;
    }

    private boolean removeEntities(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length > 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [type] [radius]"));
            return true;
        }

        World world = resolveWorld(sender);
        if (world == null) {
            sender.sendMessage(MessageUtils.error("No world is available."));
            return true;
        }

        // The type defaults to mobs. The radius applies only when the sender is a player; the
        // console always clears the whole of the first world.
        String type = args.length >= 1 ? args[0].toLowerCase(Locale.ROOT) : "mobs";
        Double radius = null;
        if (args.length == 2) {
            radius = NumberUtils.parsePositiveAmount(args[1]);
            if (radius == null) {
                sender.sendMessage(MessageUtils.error("Radius must be a positive number."));
                return true;
            }
        }

        Location origin = sender instanceof Player player ? player.getLocation() : null;
        // Comparing squared distances avoids a square root. A radius of 10 becomes 100, so an
        // entity 9 blocks away (81) is kept in range.
        double radiusSquared = radius == null ? 0.0D : radius * radius;
        int removed = 0;
        // The entities are copied into a list first, so removing them does not change the
        // collection being looped over.
        for (Entity entity : new ArrayList<>(world.getEntities())) {
            // Players are never removed, whatever the filter.
            if (entity instanceof Player
                    || (origin != null && radius != null && !entity.getWorld().equals(origin.getWorld()))) {
                continue;
            }

            if (origin != null && radius != null && entity.getLocation().distanceSquared(origin) > radiusSquared) {
                continue;
            }

            // mobs, monsters and animals all match every non-player LivingEntity, so these three
            // filters are not told apart.
            if (matchesEntityFilter(entity, type)) {
                entity.remove();
                removed++;
            }
        }

        sender.sendMessage(MessageUtils.success("Removed " + removed + " entit" + (removed == 1 ? "y" : "ies") + "."));
        return true;
    }

    private boolean nuke(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WORLD_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        Random random = new Random();
        Location center = target.getLocation();
        // Spawns 24 primed TNT in the air above the target, offset by -6 to +6 blocks on x and z
        // and by 12 to 19 blocks upward. Each has a fuse of 40 to 79 ticks.
        for (int index = 0; index < 24; index++) {
            Location location = center.clone().add(random.nextInt(13) - 6, 12 + random.nextInt(8), random.nextInt(13) - 6);
            center.getWorld().spawn(location, TNTPrimed.class, tnt -> tnt.setFuseTicks(40 + random.nextInt(40)));
        }

        sender.sendMessage(MessageUtils.success("Nuked around " + target.getName() + "."));
        return true;
    }

    private boolean powerTool(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        // Bindings are per item type, so every stack of the same Material runs the same command.
        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Hold an item to bind a power tool."));
            return true;
        }

        Map<Material, String> playerTools = powerTools.computeIfAbsent(player.getUniqueId(), ignored -> new EnumMap<>(Material.class));
        if (args.length == 0) {
            String existing = playerTools.get(item.getType());
            player.sendMessage(MessageUtils.info(existing == null
                    ? "No command is bound to this item."
                    : "This item runs /" + existing + "."));
            return true;
        }

        // clear, remove and none all unbind. Any other text is treated as the command to bind.
        if (args.length == 1 && (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("none"))) {
            playerTools.remove(item.getType());
            player.sendMessage(MessageUtils.success("Removed the power tool binding from this item type."));
            return true;
        }

        String commandLine = joinArgs(args, 0);
        // A single leading slash is stripped, because dispatchCommand expects the command line
        // without it.
        if (commandLine.startsWith("/")) {
            commandLine = commandLine.substring(1);
        }
        playerTools.put(item.getType(), commandLine);
        player.sendMessage(MessageUtils.success("Bound /" + commandLine + " to " + item.getType().name() + "."));
        return true;
    }

    private boolean powerToolToggle(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Uses the same remove-then-add toggle as freeze; disabled becomes true when the player
        // was not already in the set.
        boolean disabled = !disabledPowerTools.remove(player.getUniqueId());
        if (disabled) {
            disabledPowerTools.add(player.getUniqueId());
        }
        player.sendMessage(MessageUtils.success("Power tools " + (disabled ? "disabled" : "enabled") + "."));
        return true;
    }

    private boolean itemDb(CommandSender sender, String label, String[] args) {
        Material material;
        // With no argument the held item is used, which needs a player. A named item works from
        // the console too. matchMaterial accepts names such as diamond_sword.
        if (args.length == 0) {
            Player player = requirePlayer(sender);
            if (player == null) {
                return true;
            }

            material = player.getInventory().getItemInMainHand().getType();
            if (material == Material.AIR) {
                player.sendMessage(MessageUtils.error("Hold an item or specify an item name."));
                return true;
            }
        } else if (args.length == 1) {
            material = Material.matchMaterial(args[0]);
            if (material == null || !material.isItem()) {
                sender.sendMessage(MessageUtils.error("Unknown item."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [item]"));
            return true;
        }

        sender.sendMessage(Component.text("Item DB", NamedTextColor.GOLD));
        sender.sendMessage(detailLine("Material: ", material.name()));
        sender.sendMessage(detailLine("Key: ", material.getKey().toString()));
        sender.sendMessage(detailLine("Max Stack: ", String.valueOf(material.getMaxStackSize())));
        return true;
    }

    private boolean setWorth(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, BLOCK_PRICE_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <item> <price>"));
            return true;
        }

        Material material = Material.matchMaterial(args[0]);
        if (material == null || !material.isItem()) {
            sender.sendMessage(MessageUtils.error("Unknown item."));
            return true;
        }

        // Zero is accepted, but negative or non-numeric prices are not.
        Double price = NumberUtils.parseNonNegativeAmount(args[1]);
        if (price == null) {
            sender.sendMessage(MessageUtils.error("Price must be a valid non-negative number."));
            return true;
        }

        // Shows the value setUnitPrice returns rather than the typed one, then recalculates worth
        // for every online player.
        double updatedPrice = plugin.getSellPriceService().setUnitPrice(material, price);
        Bukkit.getOnlinePlayers().forEach(player -> plugin.getItemWorthService().refreshPlayerInventory(player));
        sender.sendMessage(MessageUtils.success("Set " + material.name() + " worth to "
                + plugin.getCurrencySymbol() + MessageUtils.formatAmount(updatedPrice) + "."));
        return true;
    }

    private boolean unlimited(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length == 0 || args.length > 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <list|item> [player]"));
            return true;
        }

        // With two arguments the second names the target. Otherwise the sender is the target,
        // which the console cannot be.
        Player target;
        if (args.length == 2) {
            target = Bukkit.getPlayerExact(args[1]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else if (sender instanceof Player player) {
            target = player;
        } else {
            sender.sendMessage(MessageUtils.error("Console must specify a player."));
            return true;
        }

        // "list" shows the target's unlimited materials sorted by name.
        if (args[0].equalsIgnoreCase("list")) {
            Set<Material> materials = unlimitedItems.getOrDefault(target.getUniqueId(), Set.of());
            sender.sendMessage(MessageUtils.info(target.getName() + "'s unlimited items: "
                    + (materials.isEmpty() ? "none" : String.valueOf(materials.stream().map(Enum::name).sorted().toList()))));
            return true;
        }

        Material material = Material.matchMaterial(args[0]);
        if (material == null || !material.isItem()) {
            sender.sendMessage(MessageUtils.error("Unknown item."));
            return true;
        }

        Set<Material> materials = unlimitedItems.computeIfAbsent(target.getUniqueId(), ignored -> EnumSet.noneOf(Material.class));
        // Toggles the material. Enabling it also fills the player's stock straight away through
        // replenishUnlimited.
        boolean enabled = !materials.remove(material);
        if (enabled) {
            materials.add(material);
            replenishUnlimited(target, material);
        }

        sender.sendMessage(MessageUtils.success("Unlimited " + material.name() + " " + (enabled ? "enabled" : "disabled") + " for " + target.getName() + "."));
        // The target gets their own notice only when someone else changed their setting.
        if (!sender.equals(target)) {
            target.sendMessage(MessageUtils.info("Unlimited " + material.name() + " " + (enabled ? "enabled" : "disabled") + "."));
        }
        return true;
    }

    private boolean moo(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Broadcast to every player and the console. /nya below replies only to the sender.
        Bukkit.broadcast(Component.text("Moo.", NamedTextColor.WHITE));
        return true;
    }

    private boolean nya(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        sender.sendMessage(Component.text("Nya!", NamedTextColor.LIGHT_PURPLE));
        return true;
    }

    private boolean portableGui(CommandSender sender, String commandName, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // A null location with force set to true opens the station's screen without any real
        // block.
        switch (commandName) {
            case "anvil" -> player.openAnvil(null, true);
            case "cartographytable" -> player.openCartographyTable(null, true);
            case "grindstone" -> player.openGrindstone(null, true);
            case "loom" -> player.openLoom(null, true);
            case "smithingtable" -> player.openSmithingTable(null, true);
            case "stonecutter" -> player.openStonecutter(null, true);
            default -> {
                return true;
            }
        }

        return true;
    }

    private boolean skull(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player>"));
            return true;
        }

        // Works for any name, including players who have never joined. The message repeats the
        // name as it was typed.
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        if (skull.getItemMeta() instanceof SkullMeta skullMeta) {
            skullMeta.setOwningPlayer(Bukkit.getOfflinePlayer(args[0]));
            skull.setItemMeta(skullMeta);
        }
        InventoryUtils.giveOrDrop(player, skull);
        player.sendMessage(MessageUtils.success("Gave you " + args[0] + "'s skull."));
        return true;
    }

    private boolean rename(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length == 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <name|reset>"));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Hold an item to rename it."));
            return true;
        }

        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            player.sendMessage(MessageUtils.error("That item cannot be renamed."));
            return true;
        }

        // "reset" clears the custom name, so the item shows its default name again.
        if (args.length == 1 && args[0].equalsIgnoreCase("reset")) {
            meta.displayName(null);
            item.setItemMeta(meta);
            player.sendMessage(MessageUtils.success("Item name reset."));
            return true;
        }

        String name = joinArgs(args, 0);
        // The limit counts the joined text including spaces. For example, three 22-letter words
        // joined with two spaces make 68 characters, which is rejected.
        if (name.length() > 64) {
            player.sendMessage(MessageUtils.error("Item names must be 64 characters or fewer."));
            return true;
        }
        meta.displayName(Component.text(name, NamedTextColor.WHITE));
        item.setItemMeta(meta);
        player.sendMessage(MessageUtils.success("Renamed the item in your hand."));
        return true;
    }

    private boolean editSign(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // The sign must be within 10 blocks of where the player is looking.
        Block targetBlock = player.getTargetBlockExact(10);
        if (targetBlock == null || !(targetBlock.getState() instanceof Sign sign)) {
            player.sendMessage(MessageUtils.error("Look at a sign to edit it."));
            return true;
        }

        // Wax is removed and the player is set as the allowed editor. update(true) then forces the
        // state onto the block before the editor opens, otherwise the sign would refuse edits.
        sign.setWaxed(false);
        sign.setAllowedEditorUniqueId(player.getUniqueId());
        sign.update(true);
        // Opens the side of the sign that faces the player.
        player.openSign(sign, sign.getInteractableSideFor(player));
        return true;
    }

    private boolean more(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        if (item.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Hold an item to increase its stack size."));
            return true;
        }

        // Raises the held stack to its maximum size. For an item that stacks to 1 this does
        // nothing visible.
        item.setAmount(item.getMaxStackSize());
        player.sendMessage(MessageUtils.success("Set the held stack to its maximum size."));
        return true;
    }

    private boolean clearInventory(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            // Clearing yourself needs only the command permission. Clearing another player also
            // needs MODERATION_PERMISSION.
            if (!sender.hasPermission(MODERATION_PERMISSION)) {
                sender.sendMessage(MessageUtils.error("You do not have permission to clear other players."));
                return true;
            }
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // A player who has not turned confirmation off clears only on a second run for the same
        // target. The console is never asked.
        if (sender instanceof Player player && !clearConfirmDisabled.contains(player.getUniqueId())
                && !pendingClears.remove(player.getUniqueId(), target.getUniqueId())) {
            // Stores or replaces the pending target. For example, a player who runs it first for A
            // and then for B is asked again for B, and the clear for A is no longer pending.
            pendingClears.put(player.getUniqueId(), target.getUniqueId());
            player.sendMessage(MessageUtils.info("Run the command again to confirm clearing " + target.getName() + "'s inventory."));
            return true;
        }

        // Clears all slots, then sets armour to nothing and the off-hand to an empty stack.
        target.getInventory().clear();
        target.getInventory().setArmorContents(null);
        target.getInventory().setItemInOffHand(new ItemStack(Material.AIR));
        target.sendMessage(MessageUtils.success("Your inventory was cleared."));
        if (!sender.equals(target)) {
            sender.sendMessage(MessageUtils.success("Cleared " + target.getName() + "'s inventory."));
        }
        return true;
    }

    private boolean burn(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <seconds>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        Double seconds = NumberUtils.parsePositiveAmount(args[1]);
        if (seconds == null) {
            sender.sendMessage(MessageUtils.error("Seconds must be a positive number."));
            return true;
        }

        // Converts seconds to ticks at 20 per second and rounds. For example, 2.5 seconds becomes
        // 50 ticks.
        target.setFireTicks((int) Math.round(seconds * 20.0D));
        target.sendMessage(MessageUtils.error("You have been set on fire."));
        sender.sendMessage(MessageUtils.success("Set " + target.getName() + " on fire for " + MessageUtils.formatAmount(seconds) + " seconds."));
        return true;
    }

    private boolean clearInventoryConfirmToggle(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // The same toggle idiom as freeze. True means the player will now clear on the first run.
        boolean disabled = !clearConfirmDisabled.remove(player.getUniqueId());
        if (disabled) {
            clearConfirmDisabled.add(player.getUniqueId());
        }
        player.sendMessage(MessageUtils.success("Clear inventory confirmation " + (disabled ? "disabled" : "enabled") + "."));
        return true;
    }

    private boolean createKit(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        // The name must pass isValidName; an invalid name only shows the usage line.
        if (args.length != 1 || !isValidName(args[0])) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // Copies non-empty main storage slots, excluding armour and off-hand, and clones each
        // stack so later inventory changes do not alter the saved kit.
        List<ItemStack> items = Arrays.stream(player.getInventory().getStorageContents())
                .filter(item -> item != null && item.getType() != Material.AIR)
                .map(ItemStack::clone)
                .toList();
        if (items.isEmpty()) {
            player.sendMessage(MessageUtils.error("Your inventory does not contain any kit items."));
            return true;
        }

        String kitName = args[0].toLowerCase(Locale.ROOT);
        // The list is saved under kits.<lowercased name>.items, replacing any kit of that name.
        plugin.getConfig().set("kits." + kitName + ".items", items);
        plugin.saveConfig();
        player.sendMessage(MessageUtils.success("Created kit '" + kitName + "' with " + items.size() + " stack(s)."));
        return true;
    }

    private boolean delKit(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // resolveKitName keeps the stored spelling, so the config key matches exactly for the
        // contains check and the delete below.
        String kitName = resolveKitName(args[0]);
        // starter is built in and is not in the config, so it can never be deleted.
        if (kitName.equals("starter")) {
            sender.sendMessage(MessageUtils.error("The built-in starter kit cannot be deleted."));
            return true;
        }

        if (!plugin.getConfig().contains("kits." + kitName)) {
            sender.sendMessage(MessageUtils.error("That kit does not exist."));
            return true;
        }

        // Setting the section to null deletes it from the config, and saveConfig writes the file.
        plugin.getConfig().set("kits." + kitName, null);
        plugin.saveConfig();
        sender.sendMessage(MessageUtils.success("Deleted kit '" + kitName + "'."));
        return true;
    }

    private boolean showKit(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <kit>"));
            return true;
        }

        // An unknown kit and a kit whose stored list holds no items both come back as an empty
        // list, which gives the same error.
        List<ItemStack> kitItems = getConfiguredKitItems(resolveKitName(args[0]));
        if (kitItems.isEmpty()) {
            player.sendMessage(MessageUtils.error("Unknown or empty kit."));
            return true;
        }

        // Rounds the item count up to whole rows of 9, with at least one row and at most six. For
        // example, 10 items give (10 + 8) / 9 * 9 = 18 slots. Items beyond the 54th are not shown.
        int size = Math.min(54, Math.max(9, (kitItems.size() + 8) / 9 * 9));
        Inventory inventory = Bukkit.createInventory(player, size, "Kit: " + args[0].toLowerCase(Locale.ROOT));
        for (int index = 0; index < Math.min(size, kitItems.size()); index++) {
            // Each slot gets a clone, so moving items in the preview cannot change the list the
            // kit is built from.
            inventory.setItem(index, kitItems.get(index).clone());
        }
        player.openInventory(inventory);
        return true;
    }

    private boolean setJail(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WARP_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // Jails are warps under a jail_ prefix, except the default one, named jail. setWarp stores
        // the player's current position.
        String jailName = jailWarpName(args[0]);
        // setWarp returns false for a name it rejects, which this reports as a naming error.
        if (!plugin.getWarpService().setWarp(player, jailName)) {
            player.sendMessage(MessageUtils.error("Jail names can only use letters, numbers, underscores, and dashes."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Set jail '" + args[0].toLowerCase(Locale.ROOT) + "'."));
        return true;
    }

    private boolean delJail(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, WARP_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <name>"));
            return true;
        }

        // Goes through the same jailWarpName mapping, so /deljail north removes the warp setJail
        // stored for north.
        boolean deleted = plugin.getWarpService().deleteWarp(jailWarpName(args[0]));
        sender.sendMessage(deleted
                ? MessageUtils.success("Deleted jail '" + args[0].toLowerCase(Locale.ROOT) + "'.")
                : MessageUtils.error("That jail does not exist."));
        return true;
    }

    private boolean jails(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Lists the warps that are jails and strips the jail_ prefix, so the names match what
        // setJail and toggleJail accept.
        List<String> jails = plugin.getWarpService().getWarps().keySet().stream()
                .filter(warp -> warp.equals("jail") || warp.startsWith("jail_"))
                .map(warp -> warp.equals("jail") ? "jail" : warp.substring("jail_".length()))
                .sorted()
                .toList();
        sender.sendMessage(MessageUtils.info("Jails: " + (jails.isEmpty() ? "none" : String.join(", ", jails))));
        return true;
    }

    private boolean toggleJail(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, MODERATION_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length < 1 || args.length > 2) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <player> [jail]"));
            return true;
        }

        OfflinePlayer offlineTarget = resolveKnownPlayer(args[0]);
        if (offlineTarget == null) {
            sender.sendMessage(MessageUtils.error("That player has not joined this server."));
            return true;
        }

        // Releasing works for offline players and only clears the jailed flag. It does not
        // teleport the player anywhere.
        if (plugin.getJailService().isJailed(offlineTarget.getUniqueId())) {
            plugin.getJailService().unjail(offlineTarget.getUniqueId());
            if (offlineTarget.getPlayer() != null) {
                offlineTarget.getPlayer().sendMessage(MessageUtils.success("You have been released from jail."));
            }
            sender.sendMessage(MessageUtils.success("Released " + resolveDisplayName(offlineTarget) + " from jail."));
            return true;
        }

        Player target = offlineTarget.getPlayer();
        // Jailing needs an online target, because it starts by teleporting them.
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player must be online to jail them."));
            return true;
        }

        // With no jail name the default jail warp is used. resolveLocation returning null covers
        // both a missing warp and an unloaded world.
        String jailName = jailWarpName(args.length == 2 ? args[1] : "jail");
        HomeLocation homeLocation = plugin.getWarpService().getWarp(jailName);
        Location jailLocation = plugin.getWarpService().resolveLocation(homeLocation);
        if (jailLocation == null) {
            sender.sendMessage(MessageUtils.error("That jail does not exist."));
            return true;
        }

        // The player is marked jailed inside the callback, which runs only after the teleport
        // finishes. The null message leaves the teleport without its own arrival text.
        if (plugin.getTeleportService().startTeleport(target, jailLocation, null, () -> {
            plugin.getJailService().jail(target.getUniqueId());
            target.sendMessage(MessageUtils.error("You have been jailed."));
        })) {
            sender.sendMessage(MessageUtils.success("Started teleporting " + target.getName() + " to jail."));
        } else {
            sender.sendMessage(MessageUtils.error("Could not start teleporting " + target.getName() + " to jail."));
        }
        return true;
    }

    private boolean rest(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, UTILITY_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        Player target;
        if (args.length == 0) {
            target = requirePlayer(sender);
            if (target == null) {
                return true;
            }
        } else if (args.length == 1) {
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                sender.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        } else {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }

        // Sets TIME_SINCE_REST back to 0. The game uses this statistic to decide when phantoms
        // spawn.
        target.setStatistic(Statistic.TIME_SINCE_REST, 0);
        target.sendMessage(MessageUtils.success("Rest timer reset."));
        if (!sender.equals(target)) {
            sender.sendMessage(MessageUtils.success("Reset rest timer for " + target.getName() + "."));
        }
        return true;
    }

    private boolean exp(CommandSender sender, String label, String[] args) {
        if (!hasActiveCommandPermission(sender, ADMIN_PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        if (args.length < 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <show|give|set> [player] [amount]"));
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        if (action.equals("show")) {
            // For show, a second argument names the target. Otherwise the sender is used, and the
            // console then gets an error.
            Player target = args.length >= 2 ? Bukkit.getPlayerExact(args[1]) : sender instanceof Player player ? player : null;
            if (target == null) {
                sender.sendMessage(MessageUtils.error(args.length >= 2 ? "That player is not online." : "Console must specify a player."));
                return true;
            }

            sender.sendMessage(MessageUtils.info(target.getName() + " has level " + target.getLevel() + " and " + target.getTotalExperience() + " total experience."));
            return true;
        }

        if (!action.equals("give") && !action.equals("set")) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <show|give|set> [player] [amount]"));
            return true;
        }

        // give and set need exactly a player and an amount.
        if (args.length != 3) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " " + action + " <player> <amount>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        int amount;
        try {
            amount = Integer.parseInt(args[2]);
        } catch (NumberFormatException exception) {
            sender.sendMessage(MessageUtils.error("Amount must be a whole number."));
            return true;
        }

        if (action.equals("give")) {
            // give passes the amount straight to giveExp, so the amount may be negative.
            target.giveExp(amount);
        } else {
            if (amount < 0) {
                sender.sendMessage(MessageUtils.error("Amount must be non-negative."));
                return true;
            }
            // set clears the progress bar, level and total first, then gives the amount. The
            // result is the level that many points would reach from zero.
            target.setExp(0.0F);
            target.setLevel(0);
            target.setTotalExperience(0);
            target.giveExp(amount);
        }

        sender.sendMessage(MessageUtils.success("Updated experience for " + target.getName() + "."));
        return true;
    }

    private boolean duel(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("accept")) {
            // The pending challenge is removed before the challenger's online check, so accepting
            // after the challenger has left also clears it.
            UUID challengerId = duelRequestsByTarget.remove(player.getUniqueId());
            if (challengerId == null) {
                player.sendMessage(MessageUtils.error("You do not have a pending duel request."));
                return true;
            }
            Player challenger = Bukkit.getPlayer(challengerId);
            if (challenger == null || !challenger.isOnline()) {
                player.sendMessage(MessageUtils.error("That challenger is no longer online."));
                return true;
            }
            // Accepting only announces the duel to the server.
            Bukkit.broadcast(Component.text(player.getName() + " accepted a duel from " + challenger.getName() + ".", NamedTextColor.GOLD));
            return true;
        }

        if (args.length == 1 && args[0].equalsIgnoreCase("deny")) {
            UUID challengerId = duelRequestsByTarget.remove(player.getUniqueId());
            if (challengerId == null) {
                player.sendMessage(MessageUtils.error("You do not have a pending duel request."));
                return true;
            }
            Player challenger = Bukkit.getPlayer(challengerId);
            if (challenger != null) {
                challenger.sendMessage(MessageUtils.error(player.getName() + " denied your duel request."));
            }
            player.sendMessage(MessageUtils.success("Denied the duel request."));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player|accept|deny>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }

        if (target.getUniqueId().equals(player.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You cannot duel yourself."));
            return true;
        }

        // Any earlier challenge to this target is overwritten. Challengers are not limited in how
        // many targets they challenge.
        duelRequestsByTarget.put(target.getUniqueId(), player.getUniqueId());
        player.sendMessage(MessageUtils.success("Sent a duel request to " + target.getName() + "."));
        target.sendMessage(MessageUtils.info(player.getName() + " challenged you to a duel. Use /duel accept or /duel deny."));
        return true;
    }

    /**
     * Updates the shared vanished set and hides or shows the target for every online player.
     * Joiners who arrive later are handled by onPlayerJoin.
     */
    private void setVanish(Player target, boolean enabled) {
        if (enabled) {
            vanishedPlayers.add(target.getUniqueId());
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                if (!viewer.getUniqueId().equals(target.getUniqueId())) {
                    // hidePlayer is called with the plugin as owner, and the matching showPlayer
                    // below releases only this plugin's hide.
                    viewer.hidePlayer(plugin, target);
                }
            }
            // A vanished player also stops pushing and blocking other entities.
            target.setCollidable(false);
        } else {
            vanishedPlayers.remove(target.getUniqueId());
            for (Player viewer : Bukkit.getOnlinePlayers()) {
                viewer.showPlayer(plugin, target);
            }
            target.setCollidable(true);
        }
    }

    /**
     * Returns at once unless the material is on the player's unlimited list. This keeps event
     * handlers cheap for everyone else.
     */
    private void replenishUnlimitedLater(Player player, Material material) {
        if (!unlimitedItems.getOrDefault(player.getUniqueId(), Set.of()).contains(material)) {
            return;
        }

        // Runs on the next tick, after the game has used up the item from the event, so the refill
        // is not overwritten.
        Bukkit.getScheduler().runTask(plugin, () -> replenishUnlimited(player, material));
    }

    /**
     * Fills the first match in this order: main hand, then the first matching storage slot, then a
     * new full stack. Only one stack is ever topped up per call.
     */
    private void replenishUnlimited(Player player, Material material) {
        // The player may have logged out between the event and the scheduled run, and refilling
        // AIR makes no sense.
        if (!player.isOnline() || material == Material.AIR) {
            return;
        }

        ItemStack mainHand = player.getInventory().getItemInMainHand();
        if (mainHand.getType() == material) {
            mainHand.setAmount(mainHand.getMaxStackSize());
            return;
        }

        // Stacks from getStorageContents are changed in place here, relying on them being live
        // inventory items.
        for (ItemStack item : player.getInventory().getStorageContents()) {
            if (item != null && item.getType() == material) {
                item.setAmount(item.getMaxStackSize());
                return;
            }
        }

        InventoryUtils.giveOrDrop(player, new ItemStack(material, material.getMaxStackSize()));
    }

    private boolean matchesEntityFilter(Entity entity, String type) {
        // Named groups are matched first. Any other word is tried as an EntityType constant, so
        // "zombie" matches ZOMBIE entities and an unknown word matches nothing.
        return switch (type) {
            case "all" -> true;
            case "mobs", "monsters", "animals" -> entity instanceof LivingEntity;
            case "drops", "items" -> entity instanceof Item;
            case "projectiles" -> entity instanceof Projectile;
            case "paintings" -> entity instanceof Hanging;
            default -> {
                EntityType entityType;
                try {
                    entityType = EntityType.valueOf(type.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException exception) {
                    yield false;
                }
                yield entity.getType() == entityType;
            }
        };
    }

    private Enchantment resolveEnchantment(String input) {
        // Lowercases the input and turns spaces into underscores. A name without a namespace gets
        // "minecraft:", so "sharpness" becomes minecraft:sharpness.
        String normalized = input.toLowerCase(Locale.ROOT).replace(' ', '_');
        NamespacedKey key = NamespacedKey.fromString(normalized.contains(":") ? normalized : "minecraft:" + normalized);
        // fromString returns null for text that is not a valid key, and the registry returns null
        // for an unknown key.
        return key == null ? null : Registry.ENCHANTMENT.get(key);
    }

    /**
     * Players act on their own world. The console gets the first loaded world, or null when none
     * are loaded.
     */
    private World resolveWorld(CommandSender sender) {
        if (sender instanceof Player player) {
            return player.getWorld();
        }
        return Bukkit.getWorlds().isEmpty() ? null : Bukkit.getWorlds().get(0);
    }

    /**
     * An online player with that exact name wins. Otherwise only the offline cache is consulted,
     * with no remote lookup, and a cached profile counts only if it has played before or is
     * online.
     */
    static OfflinePlayer resolveKnownPlayer(String name) {
        Player onlinePlayer = Bukkit.getPlayerExact(name);
        if (onlinePlayer != null) {
            return onlinePlayer;
        }

        OfflinePlayer cachedPlayer = Bukkit.getOfflinePlayerIfCached(name);
        if (cachedPlayer == null || (!cachedPlayer.hasPlayedBefore() && !cachedPlayer.isOnline())) {
            return null;
        }

        return cachedPlayer;
    }

    private String resolveDisplayName(OfflinePlayer player) {
        String name = player.getName();
        // Players with no stored name are shown by UUID, so messages never print "null".
        return name == null || name.isBlank() ? player.getUniqueId().toString() : name;
    }

    /**
     * Sends the error and returns null for non-players. Callers must stop when they get null.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(MessageUtils.error("Only players can use this command."));
        return null;
    }

    /**
     * A listed kit matches in any case, so a config key with capitals is found; any other name is
     * lowercased, as kits are created.
     */
    private String resolveKitName(String name) {
        return kitSuggestions("").stream().filter(kit -> kit.equalsIgnoreCase(name)).findFirst()
                .orElse(name.toLowerCase(Locale.ROOT));
    }

    private List<ItemStack> getConfiguredKitItems(String kitName) {
        // starter is defined in code and always returned, so any config section named starter is
        // ignored.
        if (kitName.equals("starter")) {
            return List.of(
                    new ItemStack(Material.STONE_SWORD),
                    new ItemStack(Material.STONE_PICKAXE),
                    new ItemStack(Material.STONE_AXE),
                    new ItemStack(Material.BREAD, 16),
                    new ItemStack(Material.TORCH, 16)
            );
        }

        // Entries that are not item stacks, and AIR stacks, are skipped. A missing key returns an
        // empty list.
        List<?> rawItems = plugin.getConfig().getList("kits." + kitName + ".items", List.of());
        List<ItemStack> items = new ArrayList<>();
        for (Object rawItem : rawItems) {
            if (rawItem instanceof ItemStack stack && stack.getType() != Material.AIR) {
                items.add(stack);
            }
        }
        return items;
    }

    /**
     * Null slots are skipped. For example, stacks of 64 and 20 of the material give 84.
     */
    private int countMaterial(ItemStack[] contents, Material material) {
        int amount = 0;
        for (ItemStack item : contents) {
            if (item != null && item.getType() == material) {
                amount += item.getAmount();
            }
        }
        return amount;
    }

    /**
     * Takes from slots in index order until the amount is met, emptying exhausted slots. The whole
     * array is then written back in one call.
     */
    private void removeMaterial(Player player, Material material, int amount) {
        ItemStack[] contents = player.getInventory().getStorageContents();
        int remaining = amount;
        for (int index = 0; index < contents.length && remaining > 0; index++) {
            ItemStack item = contents[index];
            if (item == null || item.getType() != material) {
                continue;
            }

            // Takes either what is left to remove or the whole stack, whichever is smaller. For
            // example, with 18 to remove, a stack of 20 drops to 2.
            int removed = Math.min(remaining, item.getAmount());
            item.setAmount(item.getAmount() - removed);
            remaining -= removed;
            if (item.getAmount() <= 0) {
                contents[index] = null;
            }
        }
        player.getInventory().setStorageContents(contents);
    }

    private String jailWarpName(String input) {
        // "jail" stays as the default warp name. Every other name gets a jail_ prefix; if
        // normalizeName returns "north", the warp is jail_north.
        String normalized = plugin.getWarpService().normalizeName(input);
        return normalized.equals("jail") ? "jail" : "jail_" + normalized;
    }

    private boolean isValidName(String input) {
        // Allows 1 to 24 characters of letters, digits, underscore and dash.
        // Character.isLetterOrDigit also accepts letters outside ASCII.
        if (input == null || input.isBlank() || input.length() > 24) {
            return false;
        }
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-') {
                return false;
            }
        }
        return true;
    }

    private String joinArgs(String[] args, int startIndex) {
        return joinArgs(args, startIndex, "");
    }

    /**
     * Joins arguments from startIndex on with single spaces. For example, ["send", "Bob", "hi",
     * "there"] from index 2 gives "hi there". Returns the fallback when no arguments are left or
     * the result is blank.
     */
    private String joinArgs(String[] args, int startIndex, String fallback) {
        if (startIndex >= args.length) {
            return fallback;
        }

        StringJoiner joiner = new StringJoiner(" ");
        for (int index = startIndex; index < args.length; index++) {
            joiner.add(args[index]);
        }
        String joined = joiner.toString();
        return joined.isBlank() ? fallback : joined;
    }

    /**
     * Rounds each axis to two decimals by scaling by 100, rounding, then dividing. For example,
     * 12.3456 prints as 12.35.
     */
    private String formatLocation(Location location) {
        return location.getWorld().getName()
                + " "
                + Math.round(location.getX() * 100.0D) / 100.0D
                + ", "
                + Math.round(location.getY() * 100.0D) / 100.0D
                + ", "
                + Math.round(location.getZ() * 100.0D) / 100.0D;
    }

    private String formatTps(double tps) {
        // Averages above 20 are shown as 20.00.
        return String.format(Locale.ROOT, "%.2f", Math.min(20.0D, tps));
    }

    /**
     * Splits milliseconds into whole days, hours, minutes and seconds, showing only the two
     * largest units. For example, 93,784,000 ms is 93,784 seconds, which prints as "1d 2h 3m".
     */
    private String formatDuration(long millis) {
        long totalSeconds = Math.max(0L, millis / 1000L);
        long days = totalSeconds / 86400L;
        long hours = (totalSeconds % 86400L) / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        if (days > 0L) {
            return days + "d " + hours + "h " + minutes + "m";
        }
        if (hours > 0L) {
            return hours + "h " + minutes + "m";
        }
        if (minutes > 0L) {
            return minutes + "m " + seconds + "s";
        }
        return seconds + "s";
    }

    /**
     * Called from command handlers and from the async chat handler. It formats one [Staff] line
     * and sends it to the console and to every online player holding MODERATION_PERMISSION.
     */
    private void sendStaffChat(CommandSender sender, String message) {
        Component staffMessage = Component.text("[Staff] ", NamedTextColor.AQUA)
                .append(Component.text(sender.getName() + ": ", NamedTextColor.WHITE))
                .append(Component.text(message, NamedTextColor.GRAY));
        Bukkit.getConsoleSender().sendMessage(staffMessage);
        Bukkit.getOnlinePlayers().stream()
                .filter(player -> player.hasPermission(MODERATION_PERMISSION))
                .forEach(player -> player.sendMessage(staffMessage));
    }

    private Component detailLine(String label, String value) {
        return Component.text(label, NamedTextColor.GRAY).append(Component.text(value, NamedTextColor.WHITE));
    }

    /**
     * A case-insensitive prefix match over online names, sorted. Vanished players are included.
     */
    private List<String> onlinePlayerSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    private List<String> worldSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return Bukkit.getWorlds().stream()
                .map(WorldInfo::getName)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Warp names are compared as stored against the lowercased input and returned unsorted, so a
     * warp name containing capitals is not suggested.
     */
    private List<String> warpSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return plugin.getWarpService().getWarps().keySet().stream()
                .filter(warpName -> warpName.startsWith(lowerInput))
                .toList();
    }

    private List<String> jailSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        // Maps jail warps back to their short names, as jails does, and then filters by prefix.
        return plugin.getWarpService().getWarps().keySet().stream()
                .filter(warp -> warp.equals("jail") || warp.startsWith("jail_"))
                .map(warp -> warp.equals("jail") ? "jail" : warp.substring("jail_".length()))
                .filter(name -> name.startsWith(lowerInput))
                .toList();
    }

    /**
     * starter is always offered first. distinct removes a second starter if the config also has
     * one, and names are sorted before filtering.
     */
    private List<String> kitSuggestions(String input) {
        List<String> names = new ArrayList<>();
        names.add("starter");
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("kits");
        if (section != null) {
            names.addAll(section.getKeys(false));
        }
        return filterStartsWith(names.stream().distinct().sorted().toList(), input);
    }

    private List<String> materialSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        // Returns at most 50 item materials, in enum order, whose names start with the input
        // ignoring case.
        return Arrays.stream(Material.values())
                .filter(Material::isItem)
                .map(Enum::name)
                .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .limit(50)
                .toList();
    }

    private List<String> enchantmentSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        // Suggests only the key part without the namespace, so namespaced enchantments from other
        // plugins appear by their short names.
        return Registry.ENCHANTMENT.stream()
                .map(enchantment -> enchantment.getKey().getKey())
                .filter(name -> name.startsWith(lowerInput))
                .sorted()
                .limit(50)
                .toList();
    }

    /**
     * Shared prefix filter for fixed lists. It ignores case and sorts the matches, and an empty
     * input returns every value.
     */
    private List<String> filterStartsWith(Collection<String> values, String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }

    /**
     * Returns a new list, so the immutable fixed lists passed in are never changed.
     */
    private List<String> withOnlinePlayers(Collection<String> values) {
        List<String> suggestions = new ArrayList<>(values);
        Bukkit.getOnlinePlayers().forEach(player -> suggestions.add(player.getName()));
        return suggestions;
    }

    /**
     * Most recipes take 9 items, while quartz, honeycomb and amethyst take 4. Map.copyOf makes the
     * result immutable, and its iteration order is not specified.
     */
    private static Map<Material, CondenseRecipe> createCondenseRecipes() {
        Map<Material, CondenseRecipe> recipes = new EnumMap<>(Material.class);
        recipes.put(Material.IRON_NUGGET, new CondenseRecipe(Material.IRON_NUGGET, 9, Material.IRON_INGOT));
        recipes.put(Material.GOLD_NUGGET, new CondenseRecipe(Material.GOLD_NUGGET, 9, Material.GOLD_INGOT));
        recipes.put(Material.IRON_INGOT, new CondenseRecipe(Material.IRON_INGOT, 9, Material.IRON_BLOCK));
        recipes.put(Material.GOLD_INGOT, new CondenseRecipe(Material.GOLD_INGOT, 9, Material.GOLD_BLOCK));
        recipes.put(Material.COPPER_INGOT, new CondenseRecipe(Material.COPPER_INGOT, 9, Material.COPPER_BLOCK));
        recipes.put(Material.DIAMOND, new CondenseRecipe(Material.DIAMOND, 9, Material.DIAMOND_BLOCK));
        recipes.put(Material.EMERALD, new CondenseRecipe(Material.EMERALD, 9, Material.EMERALD_BLOCK));
        recipes.put(Material.COAL, new CondenseRecipe(Material.COAL, 9, Material.COAL_BLOCK));
        recipes.put(Material.REDSTONE, new CondenseRecipe(Material.REDSTONE, 9, Material.REDSTONE_BLOCK));
        recipes.put(Material.LAPIS_LAZULI, new CondenseRecipe(Material.LAPIS_LAZULI, 9, Material.LAPIS_BLOCK));
        recipes.put(Material.QUARTZ, new CondenseRecipe(Material.QUARTZ, 4, Material.QUARTZ_BLOCK));
        recipes.put(Material.WHEAT, new CondenseRecipe(Material.WHEAT, 9, Material.HAY_BLOCK));
        recipes.put(Material.DRIED_KELP, new CondenseRecipe(Material.DRIED_KELP, 9, Material.DRIED_KELP_BLOCK));
        recipes.put(Material.SLIME_BALL, new CondenseRecipe(Material.SLIME_BALL, 9, Material.SLIME_BLOCK));
        recipes.put(Material.HONEYCOMB, new CondenseRecipe(Material.HONEYCOMB, 4, Material.HONEYCOMB_BLOCK));
        recipes.put(Material.NETHERITE_INGOT, new CondenseRecipe(Material.NETHERITE_INGOT, 9, Material.NETHERITE_BLOCK));
        recipes.put(Material.AMETHYST_SHARD, new CondenseRecipe(Material.AMETHYST_SHARD, 4, Material.AMETHYST_BLOCK));
        return Map.copyOf(recipes);
    }

    /**
     * Turns sourceAmount units of source into one unit of result.
     */
    private record CondenseRecipe(Material source, int sourceAmount, Material result) {
    }

    /**
     * Sender name, body and send time in epoch milliseconds. The time is stored but not shown by
     * /mail read.
     */
    private record MailMessage(String from, String body, long createdAt) {
    }

    /**
     * Records one warning: the issuing sender's name, the reason and the time it was issued.
     */
    private record PunishmentEntry(String staffName, String reason, long createdAt) {
    }

    /**
     * Keeps both UUIDs and the names at report time, so the entry still reads correctly after
     * either player changes name.
     */
    private record ReportEntry(UUID reporterId, String reporterName, UUID targetId, String targetName, String reason,
                               long createdAt) {
    }
}
