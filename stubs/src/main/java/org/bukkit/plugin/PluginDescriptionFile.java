// Stand-in for the Bukkit API, written from the plug-in's calls; not the real server.
package org.bukkit.plugin;

import java.util.*;

/** plugin.yml contents: name, version, main, commands, permissions (with their defaults). */
public class PluginDescriptionFile {
    private final Map<String, Object> raw;

    public PluginDescriptionFile(Map<String, Object> raw) { this.raw = raw; }

    public PluginDescriptionFile(String name, String version, String main) {
        this(new LinkedHashMap<>(Map.of("name", name, "version", version, "main", main)));
    }

    private String str(String key) { Object o = raw.get(key); return o == null ? null : o.toString(); }

    public String getName() { return str("name"); }
    public String getVersion() { return str("version"); }
    public String getMain() { return str("main"); }

    /** command name -> its plugin.yml entry (description, aliases, permission, usage). */
    @SuppressWarnings("unchecked")
    public Map<String, Map<String, Object>> getCommands() {
        Object o = raw.get("commands");
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue() instanceof Map ? (Map<String, Object>) e.getValue() : Map.of());
        }
        return out;
    }

    /** Stand-in member: permission name -> its plugin.yml "default" text ("true", "op", ...). */
    public Map<String, String> getPermissionDefaults() {
        Map<String, String> out = new LinkedHashMap<>();
        Object o = raw.get("permissions");
        if (o instanceof Map) for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
            Object d = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get("default") : null;
            out.put(String.valueOf(e.getKey()), d == null ? "op" : d.toString());
        }
        return out;
    }

    public static List<String> list(Object o) {
        if (o == null) return Collections.emptyList();
        List<String> out = new ArrayList<>();
        if (o instanceof List) for (Object x : (List<?>) o) out.add(String.valueOf(x));
        else out.add(o.toString());
        return out;
    }
}
