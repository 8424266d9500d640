/*
 * Formats chat as prefix, display name, suffix, a gray ": " and then the message. The prefix and
 * suffix come from LuckPerms metadata when a LuckPerms provider is registered. The bridge resolves
 * the LuckPerms classes and methods by reflection once, when it is created. If the service, a
 * class or a method is missing, it becomes an unavailable bridge whose lookups give empty
 * components. For each message a bridge that is hooked runs one reflective chain: user manager,
 * user, cached data, meta data, then the prefix and suffix strings, which are parsed as legacy
 * color codes.
 */
package me.miretec.ghostsmp.listeners;

import io.papermc.paper.chat.ChatRenderer;
import io.papermc.paper.event.player.AsyncChatEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import me.miretec.ghostsmp.GhostSMP;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class ChatFormatListener implements Listener {

    /**
     * The ampersand serializer turns codes such as "&c" inside a prefix into colors, and the
     * bridge shares this instance.
     */
    private final LegacyComponentSerializer legacySerializer = LegacyComponentSerializer.legacyAmpersand();
    private final LuckPermsBridge luckPermsBridge;

    public ChatFormatListener(GhostSMP plugin) {
        // The bridge is built once, when the listener is constructed, so whether LuckPerms is
        // hooked is fixed at that point.
        this.luckPermsBridge = LuckPermsBridge.create(plugin, legacySerializer);
    }

    /**
     * At HIGHEST priority with ignoreCancelled, chat already cancelled at the default priority,
     * for example by the mute and prompt listeners in this package, is never formatted.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onAsyncChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        // Metadata is read once per message on the async thread before the renderer is set, and
        // the lambda captures the result.
        ChatMeta chatMeta = luckPermsBridge.lookupMeta(player.getUniqueId());

        // The line is rendered the same way for every viewer; for example, the prefix "&c[Admin] "
        // with no suffix gives "[Admin] <name>: hello" with the prefix in red.
        event.renderer(ChatRenderer.viewerUnaware((source, sourceDisplayName, message) ->
                Component.empty()
                        .append(chatMeta.prefix())
                        .append(sourceDisplayName)
                        .append(chatMeta.suffix())
                        .append(Component.text(": ", NamedTextColor.GRAY))
                        .append(message)));
    }

    /**
     * Holds the prefix and suffix already parsed, with Component.empty() used where none exists.
     */
    private record ChatMeta(Component prefix, Component suffix) {
    }

    // Accesses LuckPerms via reflection so the plugin works without it installed.
    private static final class LuckPermsBridge {

        private final GhostSMP plugin;
        private final LegacyComponentSerializer legacySerializer;
        /**
         * A null value marks the bridge as unavailable, and lookupMeta checks only this field
         * before calling the Method handles, which are then null too.
         */
        private final Object luckPerms;
        private final Method getUserManagerMethod;
        private final Method getUserMethod;
        private final Method getCachedDataMethod;
        private final Method getMetaDataMethod;
        private final Method getPrefixMethod;
        private final Method getSuffixMethod;

        private LuckPermsBridge(
                GhostSMP plugin,
                LegacyComponentSerializer legacySerializer,
                Object luckPerms,
                Method getUserManagerMethod,
                Method getUserMethod,
                Method getCachedDataMethod,
                Method getMetaDataMethod,
                Method getPrefixMethod,
                Method getSuffixMethod
        ) {
            this.plugin = plugin;
            this.legacySerializer = legacySerializer;
            this.luckPerms = luckPerms;
            this.getUserManagerMethod = getUserManagerMethod;
            this.getUserMethod = getUserMethod;
            this.getCachedDataMethod = getCachedDataMethod;
            this.getMetaDataMethod = getMetaDataMethod;
            this.getPrefixMethod = getPrefixMethod;
            this.getSuffixMethod = getSuffixMethod;
        }

        /**
         * The LuckPerms API is looked up by class name so the plugin has no compile-time
         * dependency on it; a missing class simply yields the unavailable bridge.
         */
        private static LuckPermsBridge create(GhostSMP plugin, LegacyComponentSerializer legacySerializer) {
            try {
                Class<?> luckPermsClass = Class.forName("net.luckperms.api.LuckPerms");
                // A null registration means no LuckPerms provider is registered even though the
                // API class loaded, and that case is also treated as unavailable.
                RegisteredServiceProvider<?> registration = plugin.getServer().getServicesManager().getRegistration(luckPermsClass);
                if (registration == null) {
                    return unavailable(plugin, legacySerializer);
                }

                Object luckPerms = registration.getProvider();
                Class<?> userManagerClass = Class.forName("net.luckperms.api.model.user.UserManager");
                Class<?> userClass = Class.forName("net.luckperms.api.model.user.User");
                Class<?> cachedDataClass = Class.forName("net.luckperms.api.cacheddata.CachedDataManager");
                Class<?> metaDataClass = Class.forName("net.luckperms.api.cacheddata.CachedMetaData");

                // This is logged once every class has resolved, but the getMethod calls below can
                // still throw NoSuchMethodException, which is logged as a warning.
                plugin.getLogger().info("LuckPerms chat prefixes and suffixes enabled.");
                return new LuckPermsBridge(
                        plugin,
                        legacySerializer,
                        luckPerms,
                        luckPermsClass.getMethod("getUserManager"),
                        userManagerClass.getMethod("getUser", UUID.class),
                        userClass.getMethod("getCachedData"),
                        cachedDataClass.getMethod("getMetaData"),
                        metaDataClass.getMethod("getPrefix"),
                        metaDataClass.getMethod("getSuffix")
                );
            } catch (ClassNotFoundException exception) {
                // Missing classes are the normal case without LuckPerms, so no warning is logged.
                return unavailable(plugin, legacySerializer);
            } catch (NoSuchMethodException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not hook LuckPerms chat metadata.", exception);
                return unavailable(plugin, legacySerializer);
            }
        }

        private static LuckPermsBridge unavailable(GhostSMP plugin, LegacyComponentSerializer legacySerializer) {
            // Every handle is null here, and the luckPerms null check in lookupMeta returns empty
            // meta before any invoke is reached.
            return new LuckPermsBridge(plugin, legacySerializer, null, null, null, null, null, null, null);
        }

        private ChatMeta lookupMeta(UUID playerId) {
            if (luckPerms == null) {
                return new ChatMeta(Component.empty(), Component.empty());
            }

            try {
                Object userManager = getUserManagerMethod.invoke(luckPerms);
                // A null user gives an empty prefix and suffix instead of an error.
                Object user = getUserMethod.invoke(userManager, playerId);
                if (user == null) {
                    return new ChatMeta(Component.empty(), Component.empty());
                }

                Object cachedData = getCachedDataMethod.invoke(user);
                Object metaData = getMetaDataMethod.invoke(cachedData);
                // The casts assume the methods return Strings; a null prefix or suffix stays null
                // and is handled by deserializeLegacy.
                String prefix = (String) getPrefixMethod.invoke(metaData);
                String suffix = (String) getSuffixMethod.invoke(metaData);
                return new ChatMeta(deserializeLegacy(prefix), deserializeLegacy(suffix));
            } catch (IllegalAccessException | InvocationTargetException exception) {
                plugin.getLogger().log(Level.WARNING, "Could not read LuckPerms chat metadata.", exception);
                return new ChatMeta(Component.empty(), Component.empty());
            }
        }

        private Component deserializeLegacy(String input) {
            // A null, empty or whitespace-only string gives an empty component.
            if (input == null || input.isBlank()) {
                return Component.empty();
            }

            // Section signs are rewritten to ampersands so both code styles parse with the
            // ampersand serializer; for example "§aVIP" is read as "&aVIP", which is green.
            return legacySerializer.deserialize(input.replace('\u00A7', '&'));
        }
    }
}
