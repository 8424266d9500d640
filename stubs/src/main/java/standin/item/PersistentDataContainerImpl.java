// Stand-in server part (standin.item.PersistentDataContainerImpl): item meta behind the Paper API stand-in, only what GhostSMP calls.
package standin.item;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/** Keeps each value in its primitive form, as the real container does; a wrong type on read throws. */
public final class PersistentDataContainerImpl implements PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    @Override
    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        if (key == null || type == null || value == null) {
            throw new IllegalArgumentException("The key, type and value cannot be null");
        }
        // Converts with a null adapter context, unlike the server's own container, which passes
        // its context; a custom PersistentDataType whose toPrimitive uses that context gets null
        // here.
        values.put(key, type.toPrimitive(value, null));
    }

    @Override
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return type.getPrimitiveType().isInstance(values.get(key));
    }

    @Override
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);

        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The found tag instance (" + value.getClass().getSimpleName()
                    + ") cannot store " + type.getPrimitiveType().getSimpleName());
        }
        // fromPrimitive also gets a null context, where the server's container passes its own.
        return type.fromPrimitive(type.getPrimitiveType().cast(value), null);
    }

    @Override
    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    PersistentDataContainerImpl copy() {
        PersistentDataContainerImpl copy = new PersistentDataContainerImpl();
        copy.values.putAll(values);
        return copy;
    }

    /** YAML form: "namespace:key" to {type: String|Integer|Long|Double|Float|Short|Byte, value}. */
    Map<String, Object> serialize() {
        Map<String, Object> result = new LinkedHashMap<>();
        values.forEach((key, value) -> {
            Map<String, Object> typed = new LinkedHashMap<>();
            typed.put("type", value.getClass().getSimpleName());
            typed.put("value", value);
            result.put(key.toString(), typed);
        });
        return result;
    }

    static PersistentDataContainerImpl deserialize(Map<?, ?> map) {
        PersistentDataContainerImpl container = new PersistentDataContainerImpl();

        map.forEach((key, entry) -> {
            Map<?, ?> typed = (Map<?, ?>) entry;
            Object value = typed.get("value");
            Object primitive = switch (String.valueOf(typed.get("type"))) {
                case "Integer" -> ((Number) value).intValue();
                case "Long" -> ((Number) value).longValue();
                case "Double" -> ((Number) value).doubleValue();
                case "Float" -> ((Number) value).floatValue();
                case "Short" -> ((Number) value).shortValue();
                case "Byte" -> ((Number) value).byteValue();
                default -> String.valueOf(value);
            };
            container.values.put(NamespacedKey.fromString(String.valueOf(key)), primitive);
        });
        return container;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PersistentDataContainerImpl other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
