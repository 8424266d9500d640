/*
 * Handles a set of everyday player commands and their tab completion. onCommand picks a private
 * handler by the registered command name, not the typed label. Each handler checks the sender and
 * arguments, replies through MessageUtils and returns true, so Bukkit never prints its own usage
 * text. Messaging, ignoring and muting go to services taken from the plugin, while kits and rules
 * are read from the plugin config on every call. The only state kept here is each player's set of
 * claimed kits, held in memory for the life of this instance.
 */
package me.miretec.ghostsmp.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.player.MessageService;
import me.miretec.ghostsmp.utils.InventoryUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.WeatherType;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.Recipe;
import org.bukkit.inventory.meta.BookMeta;

/**
 * Registered as both executor and tab completer, so the same command names drive both onCommand
 * and onTabComplete.
 */
public final class GeneralPlayerCommand implements CommandExecutor, TabCompleter {
    /**
     * Radius used by /near when no argument is given; a typed radius is capped at 1000 instead.
     */
    private static final double DEFAULT_NEAR_RADIUS = 100.0D;
    /**
     * Tab suggestions for /ptime, despite the name; they cover the two named times and reset but
     * not raw tick values.
     */
    private static final List<String> RESET_SUGGESTIONS = List.of("day", "night", "reset");
    private static final List<String> WEATHER_SUGGESTIONS = List.of("sun", "rain", "reset");

    private final GhostSMP plugin;
    /**
     * Kit names each player has claimed, keyed by UUID. It is never cleared or saved here, so a
     * claim blocks a repeat until this object is recreated. Keys are the resolved kit names from
     * kit(), so case variants of one kit share an entry.
     */
    private final Map<UUID, Set<String>> claimedKits = new HashMap<>();

    public GeneralPlayerCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Switching on command.getName() means aliases reach the same handler, while label keeps
        // the typed alias for usage messages. Unknown names return true, so nothing is printed.
        return switch (command.getName().toLowerCase(Locale.ROOT)) {
            case "book" -> book(sender, label, args);
            case "compass" -> compass(sender, label, args);
            case "depth" -> depth(sender, label, args);
            case "getpos" -> getPos(sender, label, args);
            case "ignore" -> ignore(sender, label, args);
            case "kit" -> kit(sender, label, args);
            case "me" -> me(sender, label, args);
            case "msg", "privatemessage" -> msg(sender, label, args);
            case "near" -> near(sender, label, args);
            case "nick" -> nick(sender, label, args);
            case "pweather" -> pWeather(sender, label, args);
            case "ptime" -> pTime(sender, label, args);
            case "recipe" -> recipe(sender, label, args);
            case "reply" -> reply(sender, label, args);
            case "rules" -> rules(sender, label, args);
            case "suicide" -> suicide(sender, label, args);
            default -> true;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String name = command.getName().toLowerCase(Locale.ROOT);
        // Only the first argument ever gets suggestions; later positions fall through to the empty
        // list at the end.
        if (args.length == 1 && (name.equals("ignore") || name.equals("msg") || name.equals("privatemessage"))) {
            return onlinePlayerSuggestions(args[0]);
        }
        if (args.length == 1 && name.equals("kit")) {
            return filterStartsWith(getKitNames(), args[0]);
        }
        if (args.length == 1 && name.equals("ptime")) {
            return filterStartsWith(RESET_SUGGESTIONS, args[0]);
        }
        if (args.length == 1 && name.equals("pweather")) {
            return filterStartsWith(WEATHER_SUGGESTIONS, args[0]);
        }
        if (args.length == 1 && name.equals("recipe")) {
            String input = args[0].toLowerCase(Locale.ROOT);
            // Offers every item material whose enum name starts with the typed text, ignoring
            // case. The limit of 50 keeps the list short when the input is empty or only one
            // letter.
            return Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(Enum::name)
                    .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(input))
                    .limit(50)
                    .toList();
        }
        return List.of();
    }

    private boolean book(CommandSender sender, String label, String[] args) {
        // requirePlayer has already told a non-player sender why it failed, so a null result only
        // needs to end the command.
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        ItemStack item = player.getInventory().getItemInMainHand();
        // Both checks are needed: the item must be a written book, and its meta must be BookMeta
        // so its pages can be read through the bound variable.
        if (item.getType() != Material.WRITTEN_BOOK || !(item.getItemMeta() instanceof BookMeta book)) {
            player.sendMessage(MessageUtils.error("Hold a signed book to make it editable."));
            return true;
        }

        // A new writable book replaces the held stack and keeps its amount. Only the pages are
        // copied, so title, author and other meta of the signed book are not carried over.
        ItemStack writableBook = new ItemStack(Material.WRITABLE_BOOK, item.getAmount());
        if (writableBook.getItemMeta() instanceof BookMeta writableMeta) {
            writableMeta.setPages(book.getPages());
            writableBook.setItemMeta(writableMeta);
        }
        player.getInventory().setItemInMainHand(writableBook);
        player.sendMessage(MessageUtils.success("Converted the signed book into an editable book."));
        return true;
    }

    private boolean compass(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // directionName turns the raw yaw into a compass name and whole degrees.
        player.sendMessage(MessageUtils.info("Bearing: " + directionName(player.getLocation().getYaw())));
        return true;
    }

    private boolean depth(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }
        // Rounds to two decimals; for example Y 64.3456 becomes 6434.56, then 6435, then 64.35.
        double altitude = Math.round(player.getLocation().getY() * 100.0D) / 100.0D;
        player.sendMessage(MessageUtils.info("Altitude: Y " + altitude));
        return true;
    }

    private boolean getPos(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // Defaults to the caller, so the permission check below only applies when another player
        // is named.
        Player target = player;
        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [player]"));
            return true;
        }
        if (args.length == 1) {
            if (!player.hasPermission("ghostsmp.moderation")) {
                player.sendMessage(MessageUtils.error("You do not have permission to check other players."));
                return true;
            }
            // getPlayerExact needs the full name, with case ignored, and only finds online
            // players.
            target = Bukkit.getPlayerExact(args[0]);
            if (target == null) {
                player.sendMessage(MessageUtils.error("That player is not online."));
                return true;
            }
        }

        Location location = target.getLocation();
        player.sendMessage(MessageUtils.info("Position: " + target.getName()
                + " in " + location.getWorld().getName()
                + " X " + formatCoordinate(location.getX())
                + " Y " + formatCoordinate(location.getY())
                + " Z " + formatCoordinate(location.getZ())
                + " Yaw " + formatCoordinate(location.getYaw())
                + " Pitch " + formatCoordinate(location.getPitch())));
        return true;
    }

    private boolean ignore(CommandSender sender, String label, String[] args) {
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
        // UUIDs are compared so a player cannot ignore themselves under a different-cased name.
        if (player.getUniqueId().equals(target.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You cannot ignore yourself."));
            return true;
        }

        // The returned flag is read as the new state: true means the target is now ignored, false
        // means the ignore was removed.
        boolean ignoring = plugin.getIgnoreService().toggleIgnore(player.getUniqueId(), target.getUniqueId());
        player.sendMessage(MessageUtils.success((ignoring ? "Now ignoring " : "No longer ignoring ") + target.getName() + "."));
        return true;
    }

    private boolean kit(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // With no argument, lists the kits instead of claiming one. This is the only path that
        // allows zero arguments.
        if (args.length == 0) {
            player.sendMessage(MessageUtils.info("Available kits: " + String.join(", ", getKitNames())));
            player.sendMessage(MessageUtils.info("Use /" + label + " <name> to claim a kit."));
            return true;
        }

        // A listed kit matches in any case, so a config key with capitals can still be claimed.
        String kitName = getKitNames().stream().filter(name -> name.equalsIgnoreCase(args[0])).findFirst()
                .orElse(args[0].toLowerCase(Locale.ROOT));
        // Items are looked up before the argument count is checked, so extra arguments and unknown
        // names both lead to the same "Unknown kit" reply.
        List<ItemStack> kitItems = getKitItems(kitName);
        if (args.length != 1 || kitItems.isEmpty()) {
            player.sendMessage(MessageUtils.error("Unknown kit. Available kits: " + String.join(", ", getKitNames())));
            return true;
        }

        // add returns false when the name is already in the set. This records the claim before any
        // items are given.
        Set<String> claimedThisRestart = claimedKits.computeIfAbsent(player.getUniqueId(), ignored -> new HashSet<>());
        if (!claimedThisRestart.add(kitName)) {
            player.sendMessage(MessageUtils.error("You already claimed that kit this restart."));
            return true;
        }

        for (ItemStack item : kitItems) {
            // Each item is cloned so that changes to the given stack cannot reach config-backed
            // stacks or lists reused on later claims. giveOrDrop handles a full inventory.
            InventoryUtils.giveOrDrop(player, item.clone());
        }
        player.sendMessage(MessageUtils.success("Claimed kit '" + kitName + "'."));
        return true;
    }

    private boolean me(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <action>"));
            return true;
        }
        // Muted players cannot use /me, which matches the mute for chat. The message shows the
        // remaining time from the mute service.
        if (plugin.getMuteService().isMuted(player.getUniqueId())) {
            player.sendMessage(MessageUtils.error("You are muted for " + plugin.getMuteService().getRemainingText(player.getUniqueId()) + "."));
            return true;
        }

        // The action text is the arguments joined by single spaces, so extra spacing the player
        // typed is lost. The broadcast uses the account name, not the nickname from /nick.
        Bukkit.broadcast(Component.text("* " + player.getName() + " " + joinArgs(args, 0), NamedTextColor.LIGHT_PURPLE));
        return true;
    }

    private boolean msg(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        // At least a target and one word are needed. Everything after the name is joined into the
        // message.
        if (args.length < 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <player> <message>"));
            return true;
        }
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            player.sendMessage(MessageUtils.error("That player is not online."));
            return true;
        }
        // Self-messages, ignores and delivery are all handled by sendPrivateMessage, which maps
        // the service result to feedback.
        return sendPrivateMessage(player, target, joinArgs(args, 1));
    }

    private boolean near(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [radius]"));
            return true;
        }

        double radius = DEFAULT_NEAR_RADIUS;
        if (args.length == 1) {
            // parsePositiveAmount returns null for input that is missing, not numeric or not
            // positive, so zero and negative radii are rejected here.
            Double parsedRadius = NumberUtils.parsePositiveAmount(args[0]);
            if (parsedRadius == null) {
                player.sendMessage(MessageUtils.error("Radius must be a positive number."));
                return true;
            }
            // Caps the search at 1000 blocks. For example, an input of 5000 is treated as 1000.
            radius = Math.min(1000.0D, parsedRadius);
        }

        List<String> names = new ArrayList<>();
        // Squared distances are compared so no square root is needed. A radius of 100 checks
        // distanceSquared <= 10000.
        double radiusSquared = radius * radius;
        for (Player online : Bukkit.getOnlinePlayers()) {
            if (online.getUniqueId().equals(player.getUniqueId())) {
                continue;
            }
            // The world check has to come first, because Bukkit's distanceSquared throws when the
            // two locations are in different worlds.
            if (online.getWorld().equals(player.getWorld())
                    && online.getLocation().distanceSquared(player.getLocation()) <= radiusSquared) {
                names.add(online.getName());
            }
        }

        if (names.isEmpty()) {
            player.sendMessage(MessageUtils.info("No players found within " + MessageUtils.formatAmount(radius) + " blocks."));
        } else {
            player.sendMessage(MessageUtils.info("Nearby players: " + String.join(", ", names)));
        }
        return true;
    }

    private boolean nick(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <nickname|off>"));
            return true;
        }
        // Both "off" and "reset" restore the account name in chat display and the tab list. A
        // player therefore cannot choose either word as a nickname.
        if (args[0].equalsIgnoreCase("off") || args[0].equalsIgnoreCase("reset")) {
            player.displayName(Component.text(player.getName()));
            player.playerListName(Component.text(player.getName()));
            player.sendMessage(MessageUtils.success("Nickname reset."));
            return true;
        }

        String nickname = args[0];
        // isValidNickname runs only after the reset words are handled.
        if (!isValidNickname(nickname)) {
            player.sendMessage(MessageUtils.error("Nicknames must be 1-24 letters, numbers, underscores, or dashes."));
            return true;
        }
        // The display name and the tab-list name are both set, so the two stay in step.
        player.displayName(Component.text(nickname));
        player.playerListName(Component.text(nickname));
        player.sendMessage(MessageUtils.success("Nickname changed to " + nickname + "."));
        return true;
    }

    private boolean pWeather(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <sun|rain|reset>"));
            return true;
        }
        // "clear" and "storm" are accepted as hidden synonyms alongside the suggested words.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "sun", "clear" -> player.setPlayerWeather(WeatherType.CLEAR);
            case "rain", "storm" -> player.setPlayerWeather(WeatherType.DOWNFALL);
            case "reset" -> player.resetPlayerWeather();
            default -> {
                player.sendMessage(MessageUtils.error("Personal weather must be sun, rain, or reset."));
                // This return skips the success message below, which the other switch branches
                // fall through to.
                return true;
            }
        }
        player.sendMessage(MessageUtils.success("Personal weather updated."));
        return true;
    }

    private boolean pTime(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <day|night|ticks|reset>"));
            return true;
        }
        String value = args[0].toLowerCase(Locale.ROOT);
        // "reset" is checked before parseTime because parseTime would treat it as a bad number.
        if (value.equals("reset")) {
            player.resetPlayerTime();
            player.sendMessage(MessageUtils.success("Personal time reset."));
            return true;
        }
        Long parsedTime = parseTime(value);
        if (parsedTime == null) {
            player.sendMessage(MessageUtils.error("Personal time must be day, night, a tick value, or reset."));
            return true;
        }
        // With relative set to false, the player's clock is fixed at this absolute value and no
        // longer follows the world time. For example, "night" pins it at 13000.
        player.setPlayerTime(parsedTime, false);
        player.sendMessage(MessageUtils.success("Personal time set to " + parsedTime + "."));
        return true;
    }

    /**
     * Unlike most handlers, this one does not call requirePlayer, so the console may use it as
     * well.
     */
    private boolean recipe(CommandSender sender, String label, String[] args) {
        if (args.length != 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label + " <item>"));
            return true;
        }
        // matchMaterial resolves names without regard to case, so "diamond_sword" matches. The
        // isItem check rejects block-only materials that cannot be held.
        Material material = Material.matchMaterial(args[0]);
        if (material == null || !material.isItem()) {
            sender.sendMessage(MessageUtils.error("Unknown item."));
            return true;
        }
        // Only the number of recipes is reported; the recipe contents are never sent.
        List<Recipe> recipes = Bukkit.getRecipesFor(new ItemStack(material));
        if (recipes.isEmpty()) {
            sender.sendMessage(MessageUtils.error("No crafting recipes found for " + material.name() + "."));
            return true;
        }

        sender.sendMessage(MessageUtils.info("Found " + recipes.size() + " recipe(s) for " + material.name() + ". Check your recipe book for the layout."));
        return true;
    }

    private boolean reply(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length == 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <message>"));
            return true;
        }
        // The message service supplies the last conversation partner. Null here covers both "no
        // one yet" and any case where the service cannot return an online target.
        Player target = plugin.getMessageService().getReplyTarget(player);
        if (target == null) {
            player.sendMessage(MessageUtils.error("You do not have anyone to reply to."));
            return true;
        }
        return sendPrivateMessage(player, target, joinArgs(args, 0));
    }

    private boolean rules(CommandSender sender, String label, String[] args) {
        if (args.length != 0) {
            sender.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }
        // getStringList returns an empty list when the key is missing, so a missing key and an
        // empty list both use the built-in rules.
        List<String> rules = plugin.getConfig().getStringList("rules");
        if (rules.isEmpty()) {
            rules = List.of("Be respectful.", "No cheating or exploiting.", "No griefing protected builds.", "Use common sense.");
        }
        sender.sendMessage(Component.text("Server Rules", NamedTextColor.GOLD));
        // Rules are numbered starting at 1 in the order they are listed.
        for (int index = 0; index < rules.size(); index++) {
            sender.sendMessage(Component.text((index + 1) + ". " + rules.get(index), NamedTextColor.YELLOW));
        }
        return true;
    }

    private boolean suicide(CommandSender sender, String label, String[] args) {
        Player player = requirePlayer(sender);
        if (player == null) {
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }
        // Health is set to zero instead of dealing damage, so armour and other damage reduction do
        // not apply.
        player.setHealth(0.0D);
        return true;
    }

    /**
     * Turns the message service result into feedback for the sender. SENT and any other result
     * show nothing here, and every branch returns true.
     */
    private boolean sendPrivateMessage(Player sender, Player target, String message) {
        MessageService.MessageResult result = plugin.getMessageService().sendPrivateMessage(sender, target, message);
        return switch (result) {
            case SENT -> true;
            case SELF -> {
                sender.sendMessage(MessageUtils.error("You cannot message yourself."));
                yield true;
            }
            case IGNORED -> {
                sender.sendMessage(MessageUtils.error(target.getName() + " is ignoring you."));
                yield true;
            }
            default -> true;
        };
    }

    /**
     * Returns the sender as a Player or null. On null it has already sent the error, so callers
     * only return.
     */
    private Player requirePlayer(CommandSender sender) {
        if (sender instanceof Player player) {
            return player;
        }
        sender.sendMessage(MessageUtils.error("Only players can use this command."));
        return null;
    }

    /**
     * Builds the list from the built-in "starter" kit plus the top-level keys under "kits".
     * distinct drops a config "starter" entry, and natural sorting places capitalised keys before
     * lowercase ones.
     */
    private List<String> getKitNames() {
        List<String> kitNames = new ArrayList<>();
        kitNames.add("starter");
        ConfigurationSection section = plugin.getConfig().getConfigurationSection("kits");
        if (section != null) {
            kitNames.addAll(section.getKeys(false));
        }
        return kitNames.stream().distinct().sorted().toList();
    }

    private List<ItemStack> getKitItems(String kitName) {
        // The built-in starter kit is checked first, so a config kit named "starter" is shown but
        // its items are never used. A new list is built on each call.
        if (kitName.equals("starter")) {
            return List.of(
                    new ItemStack(Material.STONE_SWORD),
                    new ItemStack(Material.STONE_PICKAXE),
                    new ItemStack(Material.STONE_AXE),
                    new ItemStack(Material.BREAD, 16),
                    new ItemStack(Material.TORCH, 16)
            );
        }

        // A missing path gives an empty list, which kit() treats as an unknown kit.
        List<?> items = plugin.getConfig().getList("kits." + kitName + ".items", List.of());
        List<ItemStack> result = new ArrayList<>();
        for (Object item : items) {
            // Entries that are not deserialised ItemStacks, or are air, are skipped. A kit whose
            // entries are all skipped counts as unknown.
            if (item instanceof ItemStack itemStack && itemStack.getType() != Material.AIR) {
                result.add(itemStack);
            }
        }
        return result;
    }

    /**
     * Joins the arguments from startIndex onwards with single spaces; a start past the end gives
     * an empty string.
     */
    private String joinArgs(String[] args, int startIndex) {
        StringJoiner joiner = new StringJoiner(" ");
        for (int index = startIndex; index < args.length; index++) {
            joiner.add(args[index]);
        }
        return joiner.toString();
    }

    private String directionName(float yaw) {
        // Maps any yaw into [0, 360). For example, -90 becomes (-90 + 360) % 360 = 270.
        float normalized = (yaw % 360.0F + 360.0F) % 360.0F;
        String[] names = {"South", "Southwest", "West", "Northwest", "North", "Northeast", "East", "Southeast"};
        // Each name covers a 45 degree sector centred on its heading, with yaw 0 as South. For
        // example, 350 / 45 = 7.78, which rounds to 8, and 8 % 8 = 0, giving South. The modulo
        // folds the top rounding case back to index 0.
        int index = Math.round(normalized / 45.0F) % names.length;
        return names[index] + " (" + Math.round(normalized) + " degrees)";
    }

    private Long parseTime(String value) {
        return switch (value) {
            // Fixed tick values for the named times. Anything else must parse as a whole number of
            // ticks.
            case "day" -> 1000L;
            case "night" -> 13000L;
            default -> {
                try {
                    long parsed = Long.parseLong(value);
                    // Negative ticks are rejected as invalid. Zero and any larger long are
                    // accepted unchanged.
                    yield parsed < 0L ? null : parsed;
                } catch (NumberFormatException exception) {
                    yield null;
                }
            }
        };
    }

    /**
     * Rounds to two decimals the same way /depth does; for example 12.3456 becomes 12.35.
     */
    private String formatCoordinate(double value) {
        return String.valueOf(Math.round(value * 100.0D) / 100.0D);
    }

    private boolean isValidNickname(String value) {
        // Length is counted in UTF-16 chars. isBlank also rejects an empty string before the loop.
        if (value.isBlank() || value.length() > 24) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            // Character.isLetterOrDigit accepts Unicode letters and digits, not only ASCII. For
            // example, "Zoë_1" passes, while spaces and punctuation other than _ and - fail.
            if (!Character.isLetterOrDigit(character) && character != '_' && character != '-') {
                return false;
            }
        }
        return true;
    }

    /**
     * Matches prefixes without regard to case but returns names with their original case. All
     * online players are offered, including the sender.
     */
    private List<String> onlinePlayerSuggestions(String input) {
        String lowercaseInput = input.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lowercaseInput)) {
                names.add(player.getName());
            }
        });
        return names;
    }

    /**
     * The same case-insensitive prefix filter, used for fixed lists and kit names. An empty input
     * returns every value.
     */
    private List<String> filterStartsWith(List<String> values, String input) {
        String lowercaseInput = input.toLowerCase(Locale.ROOT);
        return values.stream().filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowercaseInput)).toList();
    }
}
