// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.Reader;
import java.util.*;
import java.util.logging.Level;
import org.bukkit.*;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/** YAML on SnakeYAML. A Location is stored as a map tagged "==: org.bukkit.Location". */
public class YamlConfiguration extends FileConfiguration {
    private static final String TAG = "org.bukkit.Location";

    private static Yaml yaml() {
        DumperOptions o = new DumperOptions();
        o.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        o.setIndent(2);
        o.setWidth(4096);
        return new Yaml(new SafeConstructor(new LoaderOptions()), new org.yaml.snakeyaml.representer.Representer(o), o);
    }

    @Override
    public String saveToString() {
        Map<String, Object> m = toMap();
        return m.isEmpty() ? "" : yaml().dump(plain(m));
    }

    @Override
    public void loadFromString(String contents) {
        for (String k : getKeys(false)) set(k, null);
        Object data = yaml().load(contents);
        if (data == null) return;
        // Bukkit throws InvalidConfigurationException for this; the stub throws
        // IllegalArgumentException.
        if (!(data instanceof Map)) throw new IllegalArgumentException("top level is not a map");
        for (Map.Entry<?, ?> e : ((Map<?, ?>) data).entrySet()) set(String.valueOf(e.getKey()), fromYaml(e.getValue()));
    }

    /** Maps become sections (through set), tagged maps become Locations. */
    private static Object fromYaml(Object v) {
        if (v instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) v;
            if (TAG.equals(m.get("=="))) {
                Object w = m.get("world");
                // An unknown world, or no running server, yields a new World of that name here,
                // whereas Bukkit's Location deserialization throws for an unknown world.
                World world = w == null ? null : Bukkit.getServer() != null && Bukkit.getWorld(w.toString()) != null
                        ? Bukkit.getWorld(w.toString()) : new World(w.toString());
                return new Location(world, num(m.get("x")), num(m.get("y")), num(m.get("z")),
                        (float) num(m.get("yaw")), (float) num(m.get("pitch")));
            }
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), fromYaml(e.getValue()));
            return out;
        }
        return v;
    }

    /**
     * Any non-number, numeric strings included, reads as 0 here, while Bukkit's conversion parses
     * numeric strings.
     */
    private static double num(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : 0; }

    /** Values as SnakeYAML can write them without tags. */
    private static Object plain(Object v) {
        if (v instanceof Location) {
            Location l = (Location) v;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("==", TAG);
            m.put("world", l.getWorld() == null ? null : l.getWorld().getName());
            m.put("x", l.getX()); m.put("y", l.getY()); m.put("z", l.getZ());
            m.put("yaw", (double) l.getYaw()); m.put("pitch", (double) l.getPitch());
            return m;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(String.valueOf(e.getKey()), plain(e.getValue()));
            return m;
        }
        if (v instanceof ConfigurationSection) return plain(((ConfigurationSection) v).toMap());
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) l.add(plain(o));
            return l;
        }
        if (v instanceof String || v instanceof Number || v instanceof Boolean || v == null) return v;
        return v.toString();
    }

    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            if (file.exists()) c.load(file);
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
        return c;
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration c = new YamlConfiguration();
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            for (int n; (n = reader.read(buf)) > 0; ) sb.append(buf, 0, n);
            c.loadFromString(sb.toString());
        } catch (Exception e) {
            Bukkit.getLogger().log(Level.SEVERE, "Cannot load configuration from stream", e);
        }
        return c;
    }
}
