// Stand-in server for GhostSMP's tests and console start: LuckPerms, answering the API calls the plug-in makes.
package standin;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedMetaData;
import net.luckperms.api.model.group.Group;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.query.QueryOptions;

public final class LuckPermsStandin {
    private static final class Data {
        private volatile String prefix;
        private volatile String suffix;
        private volatile String group = "default";
    }

    private final Map<UUID, Data> users = new ConcurrentHashMap<>();
    private final Predicate<UUID> loaded;
    private final LuckPerms api;

    /** loaded tells which users LuckPerms holds besides those given data (online players). */
    public LuckPermsStandin(Predicate<UUID> loaded) {
        this.loaded = loaded;
        UserManager userManager = proxy(UserManager.class, (name, args) -> name.equals("getUser") ? user((UUID) args[0]) : null);
        this.api = proxy(LuckPerms.class, (name, args) -> name.equals("getUserManager") ? userManager : null);
    }

    public LuckPerms api() {
        return api;
    }

    /** Sets prefix, suffix or group (the primary group) of a user, as the console's lp verb does. */
    public void set(UUID id, String key, String value) {
        Data data = users.computeIfAbsent(id, key2 -> new Data());
        switch (key) {
            case "prefix" -> data.prefix = value;
            case "suffix" -> data.suffix = value;
            case "group" -> data.group = value;
            default -> throw new IllegalArgumentException("lp takes prefix, suffix or group, not " + key);
        }
    }

    private User user(UUID id) {
        if (!users.containsKey(id) && !loaded.test(id)) {
            return null;
        }
        Data data = users.computeIfAbsent(id, key -> new Data());
        QueryOptions queryOptions = proxy(QueryOptions.class, (name, args) -> null);
        CachedMetaData meta = proxy(CachedMetaData.class, (name, args) -> switch (name) {
            case "getPrefix" -> data.prefix;
            case "getSuffix" -> data.suffix;
            default -> null;
        });
        CachedDataManager cachedData = proxy(CachedDataManager.class, (name, args) -> name.equals("getMetaData") ? meta : null);
        return proxy(User.class, (name, args) -> switch (name) {
            case "getUniqueId" -> id;
            case "getPrimaryGroup" -> data.group;
            case "getQueryOptions" -> queryOptions;
            case "getCachedData" -> cachedData;
            // Only the primary group and default are listed, and the query options argument is
            // ignored; real LuckPerms resolves the user's whole inheritance tree under the given
            // options.
            case "getInheritedGroups" -> data.group.equals("default") ? List.of(group("default"))
                    : List.of(group(data.group), group("default"));
            default -> null;
        });
    }

    private Group group(String groupName) {
        return proxy(Group.class, (name, args) -> name.equals("getName") ? groupName : null);
    }

    private interface Answer {
        Object apply(String name, Object[] args);
    }

    // Calls the plug-in does not make throw UnsupportedOperationException; Object's methods work.
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(LuckPermsStandin.class.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "equals":
                    return self == args[0];
                case "hashCode":
                    return System.identityHashCode(self);
                case "toString":
                    return "LuckPerms stand-in " + type.getSimpleName();
                default:
                    Object result = answer.apply(method.getName(), args);
                    // Unlike the real LuckPerms API, any method answered with null here, other
                    // than getUser, getPrefix and getSuffix, throws UnsupportedOperationException
                    // instead of doing what the library would do.
                    if (result == null && !returnsNullable(method.getName())) {
                        throw new UnsupportedOperationException("LuckPerms stand-in: " + type.getSimpleName() + "." + method.getName());
                    }
                    return result;
            }
        }));
    }

    private static boolean returnsNullable(String name) {
        return name.equals("getUser") || name.equals("getPrefix") || name.equals("getSuffix");
    }
}
