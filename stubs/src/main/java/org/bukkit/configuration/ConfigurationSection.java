// Stand-in for the Bukkit API (org.bukkit.configuration.ConfigurationSection): only what the plug-in calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A map of keys to values, where a value may be another section. Paths use '.' to reach into
 * sections ("claims.12.pvp"). A value missing here is looked up in the root's defaults, if set.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    private final ConfigurationSection parent;
    private final String name;
    private final String fullPath;
    private ConfigurationSection defaults;

    /** A root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.parent = null;
        this.name = "";
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String name) {
        this.root = parent.root;
        this.parent = parent;
        this.name = name;
        this.fullPath = parent.fullPath.isEmpty() ? name : parent.fullPath + "." + name;
    }

    public String getName() {
        return name;
    }

    public String getCurrentPath() {
        return fullPath;
    }

    public ConfigurationSection getParent() {
        return parent;
    }

    public ConfigurationSection getRoot() {
        return root;
    }

    /** Sets the section whose values are used for paths missing here (on the root). */
    public void setDefaults(ConfigurationSection defaults) {
        root.defaults = defaults;
    }

    public ConfigurationSection getDefaults() {
        return root.defaults;
    }

    /** The keys of this section; with {@code deep}, also the paths inside child sections. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                for (String sub : child.getKeys(true)) {
                    keys.add(entry.getKey() + "." + sub);
                }
            }
        }
        return keys;
    }

    /** The values by key; with {@code deep}, also the values inside child sections by path. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
            if (deep && entry.getValue() instanceof ConfigurationSection child) {
                child.getValues(true).forEach((k, v) -> values.put(entry.getKey() + "." + k, v));
            }
        }
        return values;
    }

    /** Whether the path has a value here or in the defaults. */
    public boolean contains(String path) {
        return get(path) != null;
    }

    /** Whether the path has a value here (defaults do not count). */
    public boolean isSet(String path) {
        return get(path, null) != null;
    }

    /** The value at the path, else the default value, else null. */
    public Object get(String path) {
        return get(path, getDefault(path));
    }

    /** The value at the path, else {@code def}. */
    public Object get(String path, Object def) {
        if (path.isEmpty()) {
            return this;
        }
        ConfigurationSection section = this;
        String[] parts = path.split("\\.", -1);
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(section.map.get(parts[i]) instanceof ConfigurationSection child)) {
                return def;
            }
            section = child;
        }
        Object value = section.map.get(parts[parts.length - 1]);
        return value != null ? value : def;
    }

    /** Sets the value at the path, creating sections on the way; null removes it. Maps become sections. */
    public void set(String path, Object value) {
        // An empty path is stored under the key "" here, while Bukkit rejects it with an
        // IllegalArgumentException. Bukkit also stores a Map or section value as it is, while this
        // stub copies it into a new child section.
        String[] parts = path.split("\\.", -1);
        ConfigurationSection section = this;
        for (int i = 0; i < parts.length - 1; i++) {
            if (section.map.get(parts[i]) instanceof ConfigurationSection child) {
                section = child;
            } else if (value == null) {
                return;
            } else {
                section = section.createChild(parts[i]);
            }
        }
        String key = parts[parts.length - 1];
        if (value == null) {
            section.map.remove(key);
        } else if (value instanceof Map<?, ?> values) {
            section.createChild(key).putAll(values);
        } else if (value instanceof ConfigurationSection other) {
            section.createChild(key).putAll(other.getValues(false));
        } else {
            section.map.put(key, value);
        }
    }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return (ConfigurationSection) get(path, null);
    }

    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        section.putAll(values);
        return section;
    }

    private ConfigurationSection createChild(String key) {
        ConfigurationSection child = new ConfigurationSection(this, key);
        map.put(key, child);
        return child;
    }

    private void putAll(Map<?, ?> values) {
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            String key = String.valueOf(entry.getKey());
            Object value = entry.getValue();
            if (value instanceof Map<?, ?> child) {
                createChild(key).putAll(child);
            } else if (value instanceof ConfigurationSection child) {
                createChild(key).putAll(child.getValues(false));
            } else if (value != null) {
                map.put(key, value);
            }
        }
    }

    /** The section at the path; a section that only the defaults have is created here (empty). */
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path, null);
        if (value != null) {
            return value instanceof ConfigurationSection section ? section : null;
        }
        return getDefault(path) instanceof ConfigurationSection ? createSection(path) : null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    public String getString(String path) {
        Object def = getDefault(path);
        return getString(path, def != null ? def.toString() : null);
    }

    /** The value as text (numbers and booleans too), else {@code def}. */
    public String getString(String path, String def) {
        Object value = get(path, def);
        return value != null ? value.toString() : def;
    }

    public boolean isString(String path) {
        return get(path) instanceof String;
    }

    public int getInt(String path) {
        // The fallback is taken from get(path), so a non-number value here gives 0 even when the
        // defaults hold a number at the path. Bukkit falls back to that default number instead.
        // getLong, getDouble, getBoolean and getList act the same way here.
        return getInt(path, get(path) instanceof Number n ? n.intValue() : 0);
    }

    public int getInt(String path, int def) {
        return get(path, def) instanceof Number n ? n.intValue() : def;
    }

    public boolean isInt(String path) {
        return get(path) instanceof Integer;
    }

    public long getLong(String path) {
        return getLong(path, get(path) instanceof Number n ? n.longValue() : 0L);
    }

    public long getLong(String path, long def) {
        return get(path, def) instanceof Number n ? n.longValue() : def;
    }

    public boolean isLong(String path) {
        return get(path) instanceof Long;
    }

    public double getDouble(String path) {
        return getDouble(path, get(path) instanceof Number n ? n.doubleValue() : 0.0);
    }

    public double getDouble(String path, double def) {
        return get(path, def) instanceof Number n ? n.doubleValue() : def;
    }

    public boolean isDouble(String path) {
        return get(path) instanceof Double;
    }

    public boolean getBoolean(String path) {
        return getBoolean(path, get(path) instanceof Boolean b && b);
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path, def) instanceof Boolean b ? b : def;
    }

    public boolean isBoolean(String path) {
        return get(path) instanceof Boolean;
    }

    public List<?> getList(String path) {
        return get(path) instanceof List<?> list ? list : null;
    }

    public List<?> getList(String path, List<?> def) {
        return get(path, def) instanceof List<?> list ? list : def;
    }

    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    /** The list's texts, numbers and booleans as strings; empty when there is no list. */
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) {
                    out.add(String.valueOf(o));
                }
            }
        }
        return out;
    }

    /** The maps in the list; empty when there is no list. */
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> map) {
                    out.add(map);
                }
            }
        }
        return out;
    }

    /** The list's numbers (and number texts) as integers; empty when there is no list. */
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> list = getList(path);
        if (list != null) {
            for (Object o : list) {
                if (o instanceof Number n) {
                    out.add(n.intValue());
                } else if (o instanceof String s) {
                    try {
                        // The text is trimmed first, so " 5 " gives 5 here. Bukkit parses it
                        // untrimmed and skips it.
                        out.add(Integer.valueOf(s.trim()));
                    } catch (NumberFormatException ignored) {
                        // not a number: skipped
                    }
                } else if (o instanceof Character c) {
                    out.add((int) c);
                }
            }
        }
        return out;
    }

    private Object getDefault(String path) {
        ConfigurationSection defaults = root.defaults;
        if (defaults == null) {
            return null;
        }
        String full = fullPath.isEmpty() ? path : fullPath + "." + path;
        return defaults.get(full, null);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "']";
    }
}
