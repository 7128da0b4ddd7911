package me.fenritro.rAuth.security;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import com.maxmind.db.Reader;

import me.fenritro.rAuth.rAuth;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Country and continent filters backed by a MaxMind country database (GeoLite2-Country.mmdb).
 * Anything that cannot be resolved - no database, private or unknown addresses, lookup errors -
 * is let in.
 */
public class GeoFilter {

    private final rAuth plugin;
    private Reader reader;
    private boolean opened;

    public GeoFilter(rAuth plugin) {
        this.plugin = plugin;
    }

    public boolean countryAllowed(String ip) {
        // GeoLite2 country records keep the country code under country.iso_code and the continent
        // code under continent.code.
        return allowed(ip, "country-filter", "countries", "country", "iso_code");
    }

    public boolean continentAllowed(String ip) {
        return allowed(ip, "continent-filter", "continents", "continent", "code");
    }

    private boolean allowed(String ip, String filter, String listKey, String field, String codeKey) {
        FileConfiguration cfg = plugin.getConfig();
        if (!cfg.getBoolean(filter + ".enabled", false)) return true;
        String code = lookup(ip, field, codeKey);
        if (code == null) return true;
        boolean listed = false;
        for (String entry : cfg.getStringList(filter + "." + listKey)) {
            // Entries are trimmed and compared ignoring case, so " de " matches DE.
            if (entry != null && entry.trim().equalsIgnoreCase(code)) listed = true;
        }
        // Any mode other than "whitelist" acts as a blacklist.
        boolean whitelist = "whitelist".equalsIgnoreCase(cfg.getString(filter + ".mode", "blacklist").trim());
        // A whitelist lets in only listed codes, and a blacklist lets in only unlisted ones. For
        // example, in whitelist mode with [DE], the code DE passes and FR is refused; in blacklist
        // mode it is the other way round.
        return whitelist == listed;
    }

    /** record.<field>.<codeKey> for the address, or null when it is unknown. */
    private String lookup(String ip, String field, String codeKey) {
        Reader db = reader();
        if (db == null || ip == null || ip.isEmpty()) return null;
        try {
            // InetAddress.getByName resolves a host name through DNS, while a literal address is
            // only parsed. The record is null when the database holds no entry for the address.
            Map<?, ?> record = db.get(InetAddress.getByName(ip), Map.class);
            Object section = record == null ? null : record.get(field);
            Object code = section instanceof Map ? ((Map<?, ?>) section).get(codeKey) : null;
            return code instanceof String ? (String) code : null;
        } catch (Exception e) {
            return null;
        }
    }

    // Opened on first use only, so a disabled filter never touches the file.
    private synchronized Reader reader() {
        if (opened) return reader;
        // This is set before the file is tried, so a missing or broken database is warned about
        // once per instance and never retried.
        opened = true;
        File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("geoip.database-file", "GeoLite2-Country.mmdb"));
        if (!file.isFile()) {
            plugin.getLogger().warning("GeoIP country database not found at " + file.getPath()
                    + "; country/continent filters are inactive and everyone is let in.");
            return null;
        }
        try {
            reader = new Reader(file);
        } catch (Exception e) {
            plugin.getLogger().warning("Could not open GeoIP database " + file.getPath() + ": " + e.getMessage()
                    + "; everyone is let in.");
        }
        return reader;
    }
}
