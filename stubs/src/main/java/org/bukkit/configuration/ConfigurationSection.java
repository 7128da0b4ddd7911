// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.configuration;

import java.util.*;
import org.bukkit.Location;

/** A tree of values addressed by dotted paths; nested maps are child sections. */
public class ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;

    protected ConfigurationSection() { root = this; }

    private ConfigurationSection(ConfigurationSection parent) { root = parent.root; }

    public Object get(String path) { return get(path, null); }

    public Object get(String path, Object def) {
        if (path.isEmpty()) return this;
        // Every read and write locks the root section shared by all child sections, which Bukkit's
        // MemorySection does not do.
        synchronized (root) {
            ConfigurationSection s = this;
            String[] keys = path.split("\\.", -1);
            for (int i = 0; i < keys.length - 1; i++) {
                Object o = s.map.get(keys[i]);
                if (!(o instanceof ConfigurationSection)) return def;
                s = (ConfigurationSection) o;
            }
            Object v = s.map.get(keys[keys.length - 1]);
            return v == null ? def : v;
        }
    }

    public void set(String path, Object value) {
        synchronized (root) {
            ConfigurationSection s = this;
            String[] keys = path.split("\\.", -1);
            for (int i = 0; i < keys.length - 1; i++) {
                Object o = s.map.get(keys[i]);
                if (!(o instanceof ConfigurationSection)) {
                    if (value == null) return;
                    o = new ConfigurationSection(s);
                    s.map.put(keys[i], o);
                }
                s = (ConfigurationSection) o;
            }
            String key = keys[keys.length - 1];
            if (value == null) {
                s.map.remove(key);
            } else if (value instanceof ConfigurationSection || value instanceof Map) {
                Map<?, ?> m = value instanceof Map ? (Map<?, ?>) value : ((ConfigurationSection) value).toMap();
                ConfigurationSection child = new ConfigurationSection(s);
                s.map.put(key, child);
                for (Map.Entry<?, ?> e : m.entrySet()) child.set(String.valueOf(e.getKey()), e.getValue());
            } else {
                s.map.put(key, value);
            }
        }
    }

    public boolean contains(String path) { return get(path) != null; }

    /** This stand-in attaches no defaults, so ignoreDefault changes nothing. */
    public boolean contains(String path, boolean ignoreDefault) { return contains(path); }

    public ConfigurationSection createSection(String path) {
        set(path, new LinkedHashMap<>());
        return getConfigurationSection(path);
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path);
        return v instanceof ConfigurationSection ? (ConfigurationSection) v : null;
    }

    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        synchronized (root) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                keys.add(e.getKey());
                if (deep && e.getValue() instanceof ConfigurationSection) {
                    for (String k : ((ConfigurationSection) e.getValue()).getKeys(true)) keys.add(e.getKey() + "." + k);
                }
            }
        }
        return keys;
    }

    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) {
        Object v = get(path);
        // A section gives def here, while Bukkit returns the section's toString().
        return v == null || v instanceof ConfigurationSection ? def : v.toString();
    }

    public int getInt(String path) { return getInt(path, 0); }
    public int getInt(String path, int def) { Object v = get(path); return v instanceof Number ? ((Number) v).intValue() : def; }

    public long getLong(String path) { return getLong(path, 0L); }
    public long getLong(String path, long def) { Object v = get(path); return v instanceof Number ? ((Number) v).longValue() : def; }

    public double getDouble(String path) { return getDouble(path, 0.0); }
    public double getDouble(String path, double def) { Object v = get(path); return v instanceof Number ? ((Number) v).doubleValue() : def; }

    public boolean getBoolean(String path) { return getBoolean(path, false); }
    public boolean getBoolean(String path, boolean def) { Object v = get(path); return v instanceof Boolean ? (Boolean) v : def; }

    private List<?> getList(String path) { Object v = get(path); return v instanceof List ? (List<?>) v : null; }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        // Character values are skipped, whereas Bukkit's getStringList also keeps them.
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean) out.add(o.toString());
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map) out.add((Map<?, ?>) o);
        return out;
    }

    public Location getLocation(String path) { Object v = get(path); return v instanceof Location ? (Location) v : null; }

    /** Plain nested maps of this section (values kept as stored). */
    public Map<String, Object> toMap() {
        Map<String, Object> out = new LinkedHashMap<>();
        synchronized (root) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Object v = e.getValue();
                out.put(e.getKey(), v instanceof ConfigurationSection ? ((ConfigurationSection) v).toMap() : v);
            }
        }
        return out;
    }

    @Override public String toString() { return toMap().toString(); }
}
