/*
 * Keeps a set of players who switched themselves to AFK and pays them while they stay online. A
 * repeating scheduler task runs every 20 server ticks, deposits currency on each run and deposits
 * gems after each 60 runs. The gem rate comes from config and from whether the player is in a
 * configured LuckPerms group, which a nested helper checks through reflection so the service works
 * with or without LuckPerms installed. The afkPlayers set and the afkSeconds counter map are kept
 * in step. start must run before any payout happens, and stop cancels the task and forgets every
 * AFK player.
 */
package me.miretec.ghostsmp.afk;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import me.miretec.ghostsmp.GhostSMP;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.title.Title;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.scheduler.BukkitTask;

public final class AfkService {

    /**
     * Fallback rate when the config key is absent; gemsPerMinute also raises any configured value
     * below 1 up to 1.
     */
    private static final long DEFAULT_AFK_GEMS_PER_MINUTE = 1;

    private static final long DEFAULT_MVP_AFK_GEMS_PER_MINUTE = 10;

    /**
     * Group checked when afk.mvp-group is not set; a blank configured value means every player
     * gets the normal rate.
     */
    private static final String DEFAULT_MVP_GROUP = "mvp";

    /**
     * Task runs per gem payout: the counter climbs to 60, gems are paid and the counter goes back
     * to 0.
     */
    private static final int SECONDS_PER_GEM = 60;

    /**
     * Paid on every task run, so 60 runs pay 30.0 alongside each gem payout.
     */
    private static final double AFK_PAY_PER_SECOND = 0.50D;

    private static final Component AFK_MESSAGE = Component.text("AFK", NamedTextColor.YELLOW);

    /**
     * Shown once when AFK starts: 250 ms fade in, 3 s on screen, 250 ms fade out.
     */
    private static final Title AFK_TITLE = Title.title(
            AFK_MESSAGE,
            Component.empty(),
            Title.Times.times(Duration.ofMillis(250), Duration.ofSeconds(3), Duration.ofMillis(250))
    );

    private final GhostSMP plugin;
    private final LuckPermsGroupLookup luckPermsGroupLookup;
    /**
     * Decides who is AFK; every member has an afkSeconds entry, and both are removed together.
     */
    private final Set<UUID> afkPlayers = new HashSet<>();
    /**
     * Runs counted since the player's last gem payout.
     */
    private final Map<UUID, Integer> afkSeconds = new HashMap<>();
    /**
     * Null before start and after stop.
     */
    private BukkitTask task;

    public AfkService(GhostSMP plugin) {
        this.plugin = plugin;
        this.luckPermsGroupLookup = LuckPermsGroupLookup.create(plugin);
    }

    public void start() {
        // First run after 20 ticks, then every 20 ticks, which is about once a second at the
        // normal 20 ticks per second.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this::tickAfkPlayers, 20L, 20L);
    }

    /**
     * Clearing both collections means nobody is AFK afterwards; players must toggle again after a
     * restart of the service.
     */
    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        afkPlayers.clear();
        afkSeconds.clear();
    }

    /**
     * Returns true when this call turns AFK on and false when it turns it off.
     */
    public boolean toggleAfk(Player player) {
        UUID playerId = player.getUniqueId();
        if (afkPlayers.contains(playerId)) {
            disableAfk(player);
            return false;
        }

        afkPlayers.add(playerId);
        // Starting at 0 means each new AFK session waits a full 60 runs for its first gems.
        afkSeconds.put(playerId, 0);
        player.showTitle(AFK_TITLE);
        player.sendActionBar(AFK_MESSAGE);
        // Reset here and on every run, so the server's idle time stays at zero while the player is
        // AFK.
        player.resetIdleDuration();
        return true;
    }

    /**
     * Returns false and changes nothing when the player was not AFK; otherwise drops the counter
     * and clears the title and action bar.
     */
    public boolean disableAfk(Player player) {
        UUID playerId = player.getUniqueId();
        if (!afkPlayers.remove(playerId)) {
            return false;
        }

        afkSeconds.remove(playerId);
        player.clearTitle();
        player.sendActionBar(Component.empty());
        return true;
    }

    public boolean isAfk(Player player) {
        return afkPlayers.contains(player.getUniqueId());
    }

    private void tickAfkPlayers() {
        // removeIf drops players who left during the same pass; returning true removes the entry,
        // false keeps it.
        afkPlayers.removeIf(playerId -> {
            Player player = Bukkit.getPlayer(playerId);
            // A player who went offline loses AFK state and the partial counter, so after
            // rejoining they must toggle again and start from 0.
            if (player == null || !player.isOnline()) {
                afkSeconds.remove(playerId);
                return true;
            }

            player.resetIdleDuration();
            player.sendActionBar(AFK_MESSAGE);
            plugin.getEconomyManager().deposit(playerId, AFK_PAY_PER_SECOND);
            // A missing counter counts as 0. Example: 59 becomes 60, which meets SECONDS_PER_GEM,
            // pays gemsPerMinute and stores 0.
            int seconds = afkSeconds.getOrDefault(playerId, 0) + 1;
            if (seconds >= SECONDS_PER_GEM) {
                plugin.getGemManager().deposit(playerId, gemsPerMinute(player));
                seconds = 0;
            }
            afkSeconds.put(playerId, seconds);
            return false;
        });
    }

    private long gemsPerMinute(Player player) {
        // Config is read at every gem payout, so changes to the loaded config apply at the next
        // payout.
        String mvpGroup = plugin.getConfig().getString("afk.mvp-group", DEFAULT_MVP_GROUP);
        // A null or blank group, or a player outside it, gets the normal rate; for example,
        // afk.gems-per-minute set to 0 still pays 1.
        if (mvpGroup == null || mvpGroup.isBlank() || !isInLuckPermsGroup(player, mvpGroup)) {
            return Math.max(1L, plugin.getConfig().getLong("afk.gems-per-minute", DEFAULT_AFK_GEMS_PER_MINUTE));
        }

        return Math.max(1L, plugin.getConfig().getLong("afk.mvp-gems-per-minute", DEFAULT_MVP_AFK_GEMS_PER_MINUTE));
    }

    private boolean isInLuckPermsGroup(Player player, String groupName) {
        // Locale.ROOT avoids locale-specific case rules; hasGroup also compares ignoring case.
        String normalizedGroup = groupName.toLowerCase(Locale.ROOT);
        return luckPermsGroupLookup.hasGroup(player.getUniqueId(), normalizedGroup);
    }

    /**
     * Holds reflected LuckPerms API methods, or all nulls when LuckPerms is unavailable, in which
     * case every check answers false.
     */
    private static final class LuckPermsGroupLookup {

        private final GhostSMP plugin;
        private final Object luckPerms;
        private final Method getUserManagerMethod;
        private final Method getUserMethod;
        private final Method getPrimaryGroupMethod;
        private final Method getQueryOptionsMethod;
        private final Method getInheritedGroupsMethod;
        private final Method getGroupNameMethod;
        /**
         * Makes a failing reflective call log a warning only the first time, not on every payout.
         */
        private boolean warningLogged;

        private LuckPermsGroupLookup(
                GhostSMP plugin,
                Object luckPerms,
                Method getUserManagerMethod,
                Method getUserMethod,
                Method getPrimaryGroupMethod,
                Method getQueryOptionsMethod,
                Method getInheritedGroupsMethod,
                Method getGroupNameMethod
        ) {
            this.plugin = plugin;
            this.luckPerms = luckPerms;
            this.getUserManagerMethod = getUserManagerMethod;
            this.getUserMethod = getUserMethod;
            this.getPrimaryGroupMethod = getPrimaryGroupMethod;
            this.getQueryOptionsMethod = getQueryOptionsMethod;
            this.getInheritedGroupsMethod = getInheritedGroupsMethod;
            this.getGroupNameMethod = getGroupNameMethod;
        }

        /**
         * Loading classes by name means a server without LuckPerms gets ClassNotFoundException and
         * a quiet unavailable lookup. If the API methods are not found, a warning is logged
         * instead.
         */
        private static LuckPermsGroupLookup create(GhostSMP plugin) {
            try {
                Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(luckPermsClass);
                // Classes are present but no service is registered, so this falls back quietly.
                if (registration == null) {
                    return unavailable(plugin);
                }

                Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
                Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                Class<?> queryOptionsClass = Class.forName("net.luckperms.api.query.QueryOptions");
                Class<?> groupClass = Class.forName("net.luckperms.api.model.group.Group");
                plugin.getLogger().info("LuckPerms AFK gem rank lookup enabled.");
                return new LuckPermsGroupLookup(
                        plugin,
                        registration.getProvider(),
                        luckPermsClass.getMethod("getUserManager"),
                        userManagerClass.getMethod("getUser", UUID.class),
                        userClass.getMethod("getPrimaryGroup"),
                        userClass.getMethod("getQueryOptions"),
                        userClass.getMethod("getInheritedGroups", queryOptionsClass),
                        groupClass.getMethod("getName")
                );
            } catch (ClassNotFoundException exception) {
                return unavailable(plugin);
            } catch (NoSuchMethodException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not hook LuckPerms AFK gem rank lookup.", exception);
                return unavailable(plugin);
            }
        }

        private static LuckPermsGroupLookup unavailable(GhostSMP plugin) {
            return new LuckPermsGroupLookup(plugin, null, null, null, null, null, null, null);
        }

        /**
         * Checks the primary group first, then each group the user inherits under the user's own
         * query options. A null user, a non-iterable result or a reflective failure all give
         * false.
         */
        private boolean hasGroup(UUID playerId, String groupName) {
            // Must come first, because the unavailable lookup also has null Method fields.
            if (luckPerms == null) {
                return false;
            }

            try {
                Object userManager = getUserManagerMethod.invoke(luckPerms);
                Object user = getUserMethod.invoke(userManager, playerId);
                if (user == null) {
                    return false;
                }

                String primaryGroup = (String) getPrimaryGroupMethod.invoke(user);
                if (groupName.equalsIgnoreCase(primaryGroup)) {
                    return true;
                }

                Object queryOptions = getQueryOptionsMethod.invoke(user);
                Object inheritedGroups = getInheritedGroupsMethod.invoke(user, queryOptions);
                if (!(inheritedGroups instanceof Iterable<?> iterable)) {
                    return false;
                }

                for (Object group : iterable) {
                    String inheritedGroupName = (String) getGroupNameMethod.invoke(group);
                    if (groupName.equalsIgnoreCase(inheritedGroupName)) {
                        return true;
                    }
                }
                return false;
            } catch (IllegalAccessException | InvocationTargetException exception) {
                if (!warningLogged) {
                    plugin.getLogger().log(Level.WARNING, "Could not read LuckPerms AFK gem rank data.", exception);
                    warningLogged = true;
                }
                return false;
            }
        }
    }
}
