// Stand-in server for GhostSMP's tests and console start: the event bus and permission registry.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDeathEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionDefault;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

public final class StandinPluginManager implements PluginManager {
    private record Handler(Plugin plugin, Object listener, Method method, EventHandler annotation) {
    }

    /** Events without a HandlerList of their own share their parent's, as in Bukkit. */
    private static final Map<Class<?>, Class<?>> SHARED_HANDLER_LISTS = Map.of(
            EntityDamageByEntityEvent.class, EntityDamageEvent.class,
            PlayerDeathEvent.class, EntityDeathEvent.class);

    private final Map<Class<?>, List<Handler>> handlers = new LinkedHashMap<>();
    private final Map<String, Permission> permissions = new LinkedHashMap<>();
    private final Consumer<String> log;

    StandinPluginManager(Consumer<String> log) {
        this.log = log;
    }

    @Override
    public synchronized void registerEvents(Listener listener, Plugin plugin) {
        // This stub does not check that the plugin is enabled, unlike Bukkit, which throws
        // IllegalPluginAccessException. It also walks superclasses through their declared methods,
        // private ones included, where Bukkit takes the class's public methods and its own
        // declared ones.
        for (Class<?> type = listener.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Method method : type.getDeclaredMethods()) {
                EventHandler annotation = method.getAnnotation(EventHandler.class);
                if (annotation == null || method.getParameterCount() != 1
                        || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    // A handler with the wrong signature is skipped silently; Bukkit logs a severe
                    // error for it.
                    continue;
                }
                method.setAccessible(true);
                Class<?> parameter = method.getParameterTypes()[0];
                // Only the two pairs in SHARED_HANDLER_LISTS are redirected; Bukkit finds the
                // nearest class that declares getHandlerList for any event.
                List<Handler> list = handlers.computeIfAbsent(SHARED_HANDLER_LISTS.getOrDefault(parameter, parameter), key -> new ArrayList<>());
                list.add(new Handler(plugin, listener, method, annotation));
                list.sort(Comparator.comparing(handler -> handler.annotation().priority()));
            }
        }
    }

    synchronized void unregisterAll(Plugin plugin) {
        handlers.values().forEach(list -> list.removeIf(handler -> handler.plugin() == plugin));
    }

    /** The listeners registered so far, each once, in the order registered. */
    public synchronized List<Listener> getRegisteredListeners() {
        Set<Listener> listeners = new LinkedHashSet<>();
        handlers.values().forEach(list -> list.forEach(handler -> listeners.add((Listener) handler.listener())));
        return new ArrayList<>(listeners);
    }

    // Handlers are found by the event's exact class (its HandlerList), as in Bukkit; a handler
    // sharing that list but taking a subclass only gets events of that subclass.
    public void callEvent(Event event) {
        // No thread check is made, unlike Bukkit, which throws IllegalStateException when a
        // synchronous event is called off the main thread.
        List<Handler> list;
        synchronized (this) {
            list = new ArrayList<>(handlers.getOrDefault(SHARED_HANDLER_LISTS.getOrDefault(event.getClass(), event.getClass()), List.of()));
        }
        for (Handler handler : list) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) {
                continue;
            }
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                String message = "Could not pass event " + event.getEventName() + " to " + handler.plugin();
                if (handler.plugin() != null) {
                    handler.plugin().getLogger().log(Level.SEVERE, message, exception.getCause());
                } else {
                    log.accept("[server] SEVERE " + message + ": " + exception.getCause());
                }
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    @Override
    public synchronized Permission getPermission(String name) {
        return permissions.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public synchronized void addPermission(Permission permission) {
        String name = permission.getName().toLowerCase(Locale.ROOT);
        if (permissions.containsKey(name)) {
            throw new IllegalArgumentException("The permission " + name + " is already defined!");
        }
        permissions.put(name, permission);
    }

    /**
     * Resolves a sender's permissions as Bukkit's PermissibleBase does: first every registered
     * permission whose default applies to the op state (and its children), then the explicit
     * settings (and their children), each later entry overriding an earlier one.
     */
    synchronized Map<String, Boolean> effectivePermissions(boolean op, Map<String, Boolean> explicit) {
        Map<String, Boolean> effective = new LinkedHashMap<>();
        for (Permission permission : permissions.values()) {
            if (defaultValue(permission.getDefault(), op)) {
                String name = permission.getName().toLowerCase(Locale.ROOT);
                effective.put(name, true);
                addChildren(effective, permission.getChildren(), false, 0);
            }
        }
        addChildren(effective, explicit, false, 0);
        return effective;
    }

    private void addChildren(Map<String, Boolean> effective, Map<String, Boolean> children, boolean invert, int depth) {
        if (depth > 32) {
            return;
        }
        for (Map.Entry<String, Boolean> entry : children.entrySet()) {
            String name = entry.getKey().toLowerCase(Locale.ROOT);
            boolean value = entry.getValue() ^ invert;
            effective.put(name, value);
            Permission permission = permissions.get(name);
            if (permission != null) {
                addChildren(effective, permission.getChildren(), !value, depth + 1);
            }
        }
    }

    synchronized boolean hasPermission(boolean op, Map<String, Boolean> explicit, String node) {
        String name = node.toLowerCase(Locale.ROOT);
        Boolean value = effectivePermissions(op, explicit).get(name);
        if (value != null) {
            return value;
        }
        Permission permission = permissions.get(name);
        // Unregistered nodes default to OP, as Permission.DEFAULT_PERMISSION does.
        return permission == null ? op : defaultValue(permission.getDefault(), op);
    }

    // As Bukkit: a node is set when given explicitly, by a default that applies or by a parent.
    synchronized boolean isPermissionSet(boolean op, Map<String, Boolean> explicit, String node) {
        return effectivePermissions(op, explicit).containsKey(node.toLowerCase(Locale.ROOT));
    }

    private static boolean defaultValue(PermissionDefault permissionDefault, boolean op) {
        return permissionDefault.getValue(op);
    }
}
