/*
 * Runs eleven player utility commands (heal, ext, feed, god, speed, flyspeed, hat, item, repair,
 * workbench and ec) from one executor and chooses the handler by the registered command name.
 * Every command except flyspeed needs the shared utility permission. Fly speed, whether set
 * through flyspeed or through speed fly, passes a separate check in which explicit denials win
 * over grants. Commands that target a player find that player through resolveTarget, and heal and
 * ext keep per-sender cooldowns in in-memory maps. Handlers send their own error messages and
 * always return true, so Bukkit never prints its own usage text.
 */
package me.miretec.ghostsmp.commands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import me.miretec.ghostsmp.GhostSMP;
import me.miretec.ghostsmp.utils.CommandPermissionUtils;
import me.miretec.ghostsmp.utils.DurationUtils;
import me.miretec.ghostsmp.utils.MessageUtils;
import me.miretec.ghostsmp.utils.NumberUtils;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;

public final class PlayerUtilityCommand implements CommandExecutor, TabCompleter {

    private static final String PERMISSION = "ghostsmp.utility";
    /**
     * 3,600,000 ms. It is added to the current time to give the expiry stored in
     * healCooldownExpiresAt.
     */
    private static final long HEAL_COOLDOWN_MILLIS = Duration.ofHours(1).toMillis();
    /**
     * 600,000 ms, used the same way for extinguishCooldownExpiresAt.
     */
    private static final long EXTINGUISH_COOLDOWN_MILLIS = Duration.ofMinutes(10).toMillis();
    /**
     * Types accepted by /speed; also offered as its first-argument completions.
     */
    private static final List<String> SPEED_TYPES = List.of("walk", "fly");

    private final GhostSMP plugin;
    /**
     * Maps a sender's UUID to the epoch millisecond at which their next /heal is allowed. Each
     * successful use overwrites the entry. The map lives only in this instance, so a restart
     * clears all cooldowns.
     */
    private final Map<UUID, Long> healCooldownExpiresAt = new HashMap<>();
    /**
     * Same layout as healCooldownExpiresAt, for /ext.
     */
    private final Map<UUID, Long> extinguishCooldownExpiresAt = new HashMap<>();

    public PlayerUtilityCommand(GhostSMP plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Uses the registered command name rather than the label, so aliases reach the same
        // handler.
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        // flyspeed is checked here before the utility permission, and only its own fly-speed check
        // applies to it.
        if (commandName.equals("flyspeed")) {
            if (!hasFlySpeedPermission(sender)) {
                sender.sendMessage(MessageUtils.error("You do not have permission to adjust fly speed."));
                return true;
            }
            return flySpeed(sender, label, args);
        }

        if (!CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)) {
            sender.sendMessage(MessageUtils.error("You do not have permission to use this command."));
            return true;
        }

        // A command name not listed falls to the default and returns true without a message.
        return switch (commandName) {
            case "heal" -> heal(sender, label, args);
            case "ext" -> ext(sender, label, args);
            case "feed" -> feed(sender, label, args);
            case "god" -> god(sender, label, args);
            case "speed" -> speed(sender, label, args);
            case "hat" -> hat(sender, label, args);
            case "item" -> item(sender, label, args);
            case "repair" -> repair(sender, label, args);
            case "workbench" -> workbench(sender, label, args);
            case "ec" -> enderChest(sender, label, args);
            default -> true;
        };
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        String commandName = command.getName().toLowerCase(Locale.ROOT);
        // This check applies to every command, flyspeed included, so flyspeed suggestions need
        // both this permission and the fly-speed check further down.
        if (!CommandPermissionUtils.hasCommandPermission(sender, commandName, PERMISSION)) {
            return Collections.emptyList();
        }

        if ((commandName.equals("heal") || commandName.equals("ext") || commandName.equals("feed") || commandName.equals("god"))
                && args.length == 1) {
            return onlinePlayerSuggestions(args[0]);
        }

        if (commandName.equals("item") && args.length == 1) {
            String input = args[0].toLowerCase(Locale.ROOT);
            // Offers only materials that exist as items, cut off after the first 50 matches.
            return Arrays.stream(Material.values())
                    .filter(Material::isItem)
                    .map(Enum::name)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(input))
                    .limit(50)
                    .toList();
        }

        if (commandName.equals("repair") && args.length == 1) {
            return filterStartsWith(List.of("all"), args[0]);
        }

        if (commandName.equals("speed") && args.length == 1) {
            return filterStartsWith(SPEED_TYPES, args[0]);
        }

        if (commandName.equals("flyspeed") && args.length == 1 && hasFlySpeedPermission(sender)) {
            return filterStartsWith(List.of("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"), args[0]);
        }

        return Collections.emptyList();
    }

    private boolean heal(CommandSender sender, String label, String[] args) {
        Player target = resolveTarget(sender, args, label + " [player]");
        if (target == null) {
            return true;
        }

        // The cooldown belongs to the sender, not the target, and applies only when the sender is
        // a player, so console has none. canUseHeal also starts the cooldown, so it runs after
        // target resolution; otherwise a failed player lookup would still use up the hour.
        if (sender instanceof Player player && !canUseHeal(player)) {
            return true;
        }

        // Sets health to the maximum, puts out fire, fills food and saturation to 20 and clears
        // exhaustion.
        target.setHealth(target.getMaxHealth());
        target.setFireTicks(0);
        target.setFoodLevel(20);
        target.setSaturation(20.0F);
        target.setExhaustion(0.0F);
        target.sendMessage(MessageUtils.success("You have been healed."));
        notifySenderIfDifferent(sender, target, "Healed " + target.getName() + ".");
        return true;
    }

    /**
     * Returns false and tells the player the remaining time while a cooldown is active. Otherwise
     * it records now plus one hour and returns true. Example: after a use at T the command is
     * blocked until T+3,600,000; at T+600,000 the message shows the remaining 3,000,000 ms as
     * formatted by DurationUtils.
     */
    private boolean canUseHeal(Player player) {
        long now = System.currentTimeMillis();
        Long expiresAt = healCooldownExpiresAt.get(player.getUniqueId());
        if (expiresAt != null && expiresAt > now) {
            player.sendMessage(MessageUtils.error("You can use /heal again in "
                    + DurationUtils.formatDurationMillis(expiresAt - now) + "."));
            return false;
        }

        healCooldownExpiresAt.put(player.getUniqueId(), now + HEAL_COOLDOWN_MILLIS);
        return true;
    }

    private boolean ext(CommandSender sender, String label, String[] args) {
        Player target = resolveTarget(sender, args, label + " [player]");
        if (target == null) {
            return true;
        }

        if (sender instanceof Player player && !canUseExtinguish(player, label)) {
            return true;
        }

        target.setFireTicks(0);
        target.sendMessage(MessageUtils.success("You have been extinguished."));
        notifySenderIfDifferent(sender, target, "Extinguished " + target.getName() + ".");
        return true;
    }

    /**
     * Same pattern as canUseHeal with a ten-minute window. The label goes into the message, so the
     * player sees the alias they typed.
     */
    private boolean canUseExtinguish(Player player, String label) {
        long now = System.currentTimeMillis();
        Long expiresAt = extinguishCooldownExpiresAt.get(player.getUniqueId());
        if (expiresAt != null && expiresAt > now) {
            player.sendMessage(MessageUtils.error("You can use /" + label + " again in "
                    + DurationUtils.formatDurationMillis(expiresAt - now) + "."));
            return false;
        }

        extinguishCooldownExpiresAt.put(player.getUniqueId(), now + EXTINGUISH_COOLDOWN_MILLIS);
        return true;
    }

    private boolean feed(CommandSender sender, String label, String[] args) {
        Player target = resolveTarget(sender, args, label + " [player]");
        if (target == null) {
            return true;
        }

        // Feed sets the same hunger values as heal but has no cooldown.
        target.setFoodLevel(20);
        target.setSaturation(20.0F);
        target.setExhaustion(0.0F);
        target.sendMessage(MessageUtils.success("You have been fed."));
        notifySenderIfDifferent(sender, target, "Fed " + target.getName() + ".");
        return true;
    }

    private boolean god(CommandSender sender, String label, String[] args) {
        Player target = resolveTarget(sender, args, label + " [player]");
        if (target == null) {
            return true;
        }

        // toggle returns the new state, which both messages use.
        boolean enabled = plugin.getGodService().toggle(target.getUniqueId());
        target.sendMessage(MessageUtils.success("God mode " + (enabled ? "enabled" : "disabled") + "."));
        notifySenderIfDifferent(sender, target, "God mode " + (enabled ? "enabled" : "disabled") + " for " + target.getName() + ".");
        return true;
    }

    /**
     * Reached only after onCommand has passed hasFlySpeedPermission. Takes a single value and
     * always sets fly speed.
     */
    private boolean flySpeed(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length != 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <1-10>"));
            return true;
        }

        Double requestedSpeed = parseRequestedSpeed(player, args[0]);
        if (requestedSpeed == null) {
            return true;
        }

        setMovementSpeed(player, "fly", requestedSpeed);
        return true;
    }

    private boolean speed(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length < 1 || args.length > 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [walk|fly] <1-10>"));
            return true;
        }

        // With two arguments the first names the type. With one, the type depends on whether the
        // player is flying right now, so "/speed 3" while flying sets fly speed.
        String type = args.length == 2 ? args[0].toLowerCase(Locale.ROOT) : player.isFlying() ? "fly" : "walk";
        if (!SPEED_TYPES.contains(type)) {
            player.sendMessage(MessageUtils.error("Speed type must be walk or fly."));
            return true;
        }

        // Walk speed needs only the utility permission checked in onCommand; fly speed needs this
        // extra check.
        if (type.equals("fly") && !hasFlySpeedPermission(player)) {
            player.sendMessage(MessageUtils.error("You do not have permission to adjust fly speed."));
            return true;
        }

        // The speed value is always the last argument, whether one or two were given.
        Double requestedSpeed = parseRequestedSpeed(player, args[args.length - 1]);
        if (requestedSpeed == null) {
            return true;
        }

        setMovementSpeed(player, type, requestedSpeed);
        return true;
    }

    /**
     * If parsePositiveAmount returns null or the value is above 10, this sends the error and
     * returns null, so callers only need to stop.
     */
    private Double parseRequestedSpeed(Player player, String input) {
        Double requestedSpeed = NumberUtils.parsePositiveAmount(input);
        if (requestedSpeed == null || requestedSpeed > 10.0D) {
            player.sendMessage(MessageUtils.error("Speed must be a number from 1 to 10."));
            return null;
        }

        return requestedSpeed;
    }

    private void setMovementSpeed(Player player, String type, double requestedSpeed) {
        // Divides by 10 to map the 1–10 scale onto the 0.0–1.0 range passed to Bukkit, clamped at
        // both ends. For example, 5 becomes 0.5 and 10 becomes 1.0.
        float bukkitSpeed = (float) Math.max(0.0D, Math.min(1.0D, requestedSpeed / 10.0D));
        if (type.equals("fly")) {
            player.setFlySpeed(bukkitSpeed);
        } else {
            player.setWalkSpeed(bukkitSpeed);
        }
        player.sendMessage(MessageUtils.success("Set " + type + " speed to " + MessageUtils.formatAmount(requestedSpeed) + "."));
    }

    private boolean hat(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        ItemStack handItem = player.getInventory().getItemInMainHand();
        if (handItem.getType() == Material.AIR) {
            player.sendMessage(MessageUtils.error("Hold an item to wear it as a hat."));
            return true;
        }

        ItemStack currentHelmet = player.getInventory().getHelmet();
        // The held item goes to the helmet slot as a clone, and the old helmet moves into the main
        // hand. If there was no helmet, an air stack empties the hand instead.
        player.getInventory().setHelmet(handItem.clone());
        player.getInventory().setItemInMainHand(currentHelmet == null ? new ItemStack(Material.AIR) : currentHelmet);
        player.sendMessage(MessageUtils.success("Equipped your held item as a hat."));
        return true;
    }

    private boolean item(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length < 1 || args.length > 2) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " <item> [amount]"));
            return true;
        }

        Material material = Material.matchMaterial(args[0]);
        // Rejects unknown names and materials that cannot exist as items.
        if (material == null || !material.isItem()) {
            player.sendMessage(MessageUtils.error("Unknown item."));
            return true;
        }

        // Defaults to 1 when no amount is given. Non-numeric text is refused below, and
        // out-of-range numbers are refused by the bounds check.
        int amount = 1;
        if (args.length == 2) {
            try {
                amount = Integer.parseInt(args[1]);
            } catch (NumberFormatException exception) {
                player.sendMessage(MessageUtils.error("Amount must be a whole number."));
                return true;
            }
        }

        if (amount <= 0 || amount > 2304) {
            player.sendMessage(MessageUtils.error("Amount must be between 1 and 2304."));
            return true;
        }

        ItemStack itemStack = new ItemStack(material, amount);
        // addItem returns the stacks that did not fit. Each is dropped at the player's location,
        // so a full inventory does not lose any of the amount.
        player.getInventory().addItem(itemStack).values().forEach(leftover -> player.getWorld().dropItemNaturally(player.getLocation(), leftover));
        player.sendMessage(MessageUtils.success("Gave you " + amount + " " + material.name() + "."));
        return true;
    }

    private boolean repair(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }

        if (args.length > 1) {
            player.sendMessage(MessageUtils.error("Usage: /" + label + " [all]"));
            return true;
        }

        // "all" repairs every slot returned by getContents. No argument, or any other single
        // argument, repairs only the main-hand item and counts it as 1 or 0.
        int repairedItems = args.length == 1 && args[0].equalsIgnoreCase("all")
                ? repairInventory(player)
                : repairItem(player.getInventory().getItemInMainHand()) ? 1 : 0;

        if (repairedItems == 0) {
            player.sendMessage(MessageUtils.error("No repairable items found."));
            return true;
        }

        player.sendMessage(MessageUtils.success("Repaired " + repairedItems + " item(s)."));
        return true;
    }

    private boolean workbench(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // A null location with force set to true opens a crafting view without needing a workbench
        // block nearby.
        player.openWorkbench(null, true);
        return true;
    }

    private boolean enderChest(CommandSender sender, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage(MessageUtils.error("Only players can use this command."));
            return true;
        }
        if (args.length != 0) {
            player.sendMessage(MessageUtils.error("Usage: /" + label));
            return true;
        }

        // Passes the player for both arguments, so players open only their own ender chest here.
        plugin.getEnderChestService().openEnderChest(player, player);
        return true;
    }

    /**
     * With no arguments the target is the sender, and console gets an error instead. With one
     * argument the target must be an online player with exactly that name. More arguments give a
     * usage error. Every failure path sends a message and returns null, so callers only return.
     */
    private Player resolveTarget(CommandSender sender, String[] args, String usage) {
        if (args.length > 1) {
            sender.sendMessage(MessageUtils.error("Usage: /" + usage));
            return null;
        }

        if (args.length == 0) {
            if (sender instanceof Player player) {
                return player;
            }

            sender.sendMessage(MessageUtils.error("Console must specify a player."));
            return null;
        }

        // getPlayerExact matches the whole name only; there is no prefix matching.
        Player target = Bukkit.getPlayerExact(args[0]);
        if (target == null) {
            sender.sendMessage(MessageUtils.error("That player is not online."));
            return null;
        }

        return target;
    }

    private int repairInventory(Player player) {
        int repairedItems = 0;
        // Empty slots may be null or air; repairItem returns false for both, so they are not
        // counted.
        for (ItemStack itemStack : player.getInventory().getContents()) {
            if (repairItem(itemStack)) {
                repairedItems++;
            }
        }
        return repairedItems;
    }

    private boolean repairItem(ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return false;
        }

        ItemMeta meta = itemStack.getItemMeta();
        // Only items whose meta is Damageable and already damaged count. Damage is set to 0 and
        // the meta is put back on the stack.
        if (meta instanceof Damageable damageable && damageable.hasDamage()) {
            damageable.setDamage(0);
            itemStack.setItemMeta(meta);
            return true;
        }

        return false;
    }

    private void notifySenderIfDifferent(CommandSender sender, Player target, String message) {
        // Console senders always get the confirmation. A player gets it only when acting on
        // someone else, because the target has already been told.
        if (!(sender instanceof Player player) || !player.getUniqueId().equals(target.getUniqueId())) {
            sender.sendMessage(MessageUtils.success(message));
        }
    }

    private List<String> onlinePlayerSuggestions(String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        List<String> suggestions = new ArrayList<>();
        // Matching ignores case, but suggestions keep each name's original case.
        Bukkit.getOnlinePlayers().forEach(player -> {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lowerInput)) {
                suggestions.add(player.getName());
            }
        });
        return suggestions;
    }

    private List<String> filterStartsWith(List<String> values, String input) {
        String lowerInput = input.toLowerCase(Locale.ROOT);
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(lowerInput))
                .toList();
    }

    /**
     * An explicit denial of the flyspeed command or of creative gamemode permission blocks access
     * first. Otherwise either the flyspeed command permission or the creative gamemode permission,
     * checked with the moderation node, grants it.
     */
    private boolean hasFlySpeedPermission(CommandSender sender) {
        if (CommandPermissionUtils.isCommandPermissionDenied(sender, "flyspeed")
                || CommandPermissionUtils.isGamemodePermissionDenied(sender, GameMode.CREATIVE)) {
            return false;
        }
        return CommandPermissionUtils.hasCommandPermission(sender, "flyspeed")
                || CommandPermissionUtils.hasGamemodePermission(sender, GameMode.CREATIVE, "ghostsmp.moderation");
    }
}
