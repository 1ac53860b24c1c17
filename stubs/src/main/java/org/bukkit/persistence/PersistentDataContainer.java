// Stand-in for the Bukkit API (org.bukkit.persistence.PersistentDataContainer): only what the plug-in calls.
package org.bukkit.persistence;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.bukkit.NamespacedKey;

/**
 * Keyed values stored in their primitive form. Arrays and nested containers are copied on the way in
 * and out, so a caller never shares them with the container.
 */
public class PersistentDataContainer implements Serializable {

    private static final PersistentDataAdapterContext CONTEXT = new PersistentDataAdapterContext();

    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        Objects.requireNonNull(key, "key");
        Objects.requireNonNull(type, "type");
        Objects.requireNonNull(value, "value");
        values.put(key, copy(type.toPrimitive(value, CONTEXT)));
    }

    /** Whether a value is stored under the key with the type's primitive form. */
    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        return value != null && type.getPrimitiveType().isInstance(value);
    }

    /** The value, or null when none is stored; a value of another type is an IllegalArgumentException. */
    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key);
        if (value == null) {
            return null;
        }
        if (!type.getPrimitiveType().isInstance(value)) {
            throw new IllegalArgumentException("The value under " + key + " is a "
                    + value.getClass().getSimpleName() + ", not a " + type.getPrimitiveType().getSimpleName());
        }
        return type.fromPrimitive(type.getPrimitiveType().cast(copy(value)), CONTEXT);
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = has(key, type) ? get(key, type) : null;
        return value != null ? value : defaultValue;
    }

    /** A copy of the keys. */
    public Set<NamespacedKey> getKeys() {
        return new LinkedHashSet<>(values.keySet());
    }

    public void remove(NamespacedKey key) {
        values.remove(key);
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** Copies every entry into {@code other}; existing keys there are overwritten only when {@code replace}. */
    public void copyTo(PersistentDataContainer other, boolean replace) {
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (replace || !other.values.containsKey(entry.getKey())) {
                other.values.put(entry.getKey(), copy(entry.getValue()));
            }
        }
    }

    public PersistentDataAdapterContext getAdapterContext() {
        return CONTEXT;
    }

    private static Object copy(Object value) {
        if (value instanceof byte[] a) {
            return a.clone();
        }
        if (value instanceof int[] a) {
            return a.clone();
        }
        if (value instanceof long[] a) {
            return a.clone();
        }
        if (value instanceof PersistentDataContainer c) {
            PersistentDataContainer out = new PersistentDataContainer();
            c.copyTo(out, true);
            return out;
        }
        if (value instanceof PersistentDataContainer[] a) {
            PersistentDataContainer[] out = new PersistentDataContainer[a.length];
            for (int i = 0; i < a.length; i++) {
                out[i] = (PersistentDataContainer) copy(a[i]);
            }
            return out;
        }
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PersistentDataContainer other) || !other.values.keySet().equals(values.keySet())) {
            return false;
        }
        for (Map.Entry<NamespacedKey, Object> entry : values.entrySet()) {
            if (!Objects.deepEquals(entry.getValue(), other.values.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        return values.keySet().hashCode();
    }

    @Override
    public String toString() {
        return values.keySet().toString();
    }
}
