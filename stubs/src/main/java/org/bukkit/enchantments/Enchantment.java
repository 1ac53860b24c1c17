// Stand-in for the Bukkit API (org.bukkit.enchantments.Enchantment): only what the plug-in calls.
package org.bukkit.enchantments;

import java.io.Serial;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** An enchantment, looked up by its key. */
public final class Enchantment implements Serializable {

    private static final Map<NamespacedKey, Enchantment> BY_KEY = new HashMap<>();

    public static final Enchantment UNBREAKING = register("unbreaking", 3);

    private final NamespacedKey key;
    private final int maxLevel;

    private Enchantment(NamespacedKey key, int maxLevel) {
        this.key = key;
        this.maxLevel = maxLevel;
    }

    private static Enchantment register(String name, int maxLevel) {
        Enchantment enchantment = new Enchantment(NamespacedKey.minecraft(name), maxLevel);
        BY_KEY.put(enchantment.key, enchantment);
        return enchantment;
    }

    /** The enchantment with this key, or null. */
    public static Enchantment getByKey(NamespacedKey key) {
        // Only UNBREAKING is registered here, so every other key gives null, even keys that Bukkit
        // knows.
        return key == null ? null : BY_KEY.get(key);
    }

    public NamespacedKey getKey() {
        return key;
    }

    public int getMaxLevel() {
        return maxLevel;
    }

    /** Keeps one instance per key when items are deserialized. */
    @Serial
    private Object readResolve() {
        Enchantment known = BY_KEY.get(key);
        return known != null ? known : this;
    }

    @Override
    public String toString() {
        return "Enchantment[" + key + "]";
    }
}
