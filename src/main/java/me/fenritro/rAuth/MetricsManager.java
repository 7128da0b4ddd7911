/*
 * Sends usage statistics to bStats on a repeating asynchronous timer. This happens only if metrics
 * are enabled in config, a positive plugin id is set, and a plugin named bStats is loaded. The
 * constructor fixes the plugin id and a server UUID that persists across restarts. start checks
 * isEnabled once and schedules submitData, which builds a JSON document by string concatenation
 * and posts it. submitData catches its own exceptions and logs them, so a failed submission does
 * not end the timer.
 */
package me.fenritro.rAuth;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class MetricsManager {

    private static final int BSTATS_VERSION = 1;
    private static final String BSTATS_URL = "https://bStats.org/submitData/bukkit";

    private final rAuth plugin;
    private final int pluginId;
    /**
     * Read from bstats-uuid.txt so the same server keeps one identity across restarts.
     */
    private final String serverUUID;

    public MetricsManager(rAuth plugin) {
        this.plugin = plugin;
        this.pluginId = plugin.getConfig().getInt("metrics.plugin-id", 0);
        this.serverUUID = loadServerUuid();
    }

    /**
     * Returns the file's trimmed content without checking that it is a UUID. If the file is
     * absent, a new UUID is generated and written. On any I/O error a fresh random UUID is
     * returned unsaved, so the identity changes on the next start.
     */
    private String loadServerUuid() {
        File file = new File(plugin.getDataFolder(), "bstats-uuid.txt");
        try {
            if (file.exists()) {
                return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            }
            String uuid = UUID.randomUUID().toString();
            Files.write(file.toPath(), uuid.getBytes(StandardCharsets.UTF_8));
            return uuid;
        } catch (Exception e) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * metrics.enabled defaults to false, so submission is opt-in. The config value is read on each
     * call, while pluginId is fixed at construction.
     */
    boolean isEnabled() {
        return plugin.getConfig().getBoolean("metrics.enabled", false)
                && pluginId > 0
                && Bukkit.getPluginManager().getPlugin("bStats") != null;
    }

    void start() {
        if (!isEnabled()) {
            return;
        }
        plugin.getLogger().info("bStats metrics enabled (plugin id " + pluginId + ").");
        // At 20 ticks per second the first run comes after 3600 ticks (3 minutes), then every
        // 36000 ticks (30 minutes), off the main thread.
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, this::submitData, 20L * 60 * 3, 20L * 60 * 30);
    }

    private void submitData() {
        try {
            String playersOnline = String.valueOf(Bukkit.getOnlinePlayers().size());
            String serverVersion = Bukkit.getVersion();
            String bukkitVersion = Bukkit.getBukkitVersion();

            StringBuilder data = new StringBuilder();
            // The online player count appears twice, once as a custom chart and once as
            // serverData.playerCount.
            data.append("{\"pluginData\":{")
                    .append("\"pluginName\":\"rAuth\",")
                    .append("\"id\":").append(pluginId).append(",")
                    .append("\"pluginVersion\":\"").append(plugin.getDescription().getVersion()).append("\",")
                    .append("\"customCharts\":{")
                    .append("\"playerCount\":[{\"value\":").append(playersOnline).append("}],")
                    .append("\"storageType\":[{\"value\":\"").append(plugin.useMySQL ? "MySQL" : "Flat File").append("\"}]")
                    .append("}},")
                    .append("\"serverData\":{")
                    .append("\"serverUUID\":\"").append(serverUUID).append("\",")
                    .append("\"osName\":\"").append(System.getProperty("os.name")).append("\",")
                    .append("\"osArch\":\"").append(System.getProperty("os.arch")).append("\",")
                    .append("\"osVersion\":\"").append(System.getProperty("os.version")).append("\",")
                    .append("\"coreCount\":").append(Runtime.getRuntime().availableProcessors()).append(",")
                    .append("\"javaVersion\":\"").append(System.getProperty("java.version")).append("\",")
                    .append("\"onlineMode\":").append(Bukkit.getOnlineMode()).append(",")
                    .append("\"bukkitVersion\":\"").append(bukkitVersion).append("\",")
                    .append("\"bukkitName\":\"").append(Bukkit.getName()).append("\",")
                    .append("\"serverVersion\":\"").append(serverVersion).append("\",")
                    .append("\"playerCount\":").append(playersOnline).append(",")
                    .append("\"serverSoftware\":\"").append(getServerSoftware()).append("\",")
                    .append("\"authMeInstalled\":").append(isPluginInstalled("AuthMe")).append(",")
                    .append("\"nLoginInstalled\":").append(isPluginInstalled("nLogin")).append(",")
                    .append("\"rAuthInstalled\":true,")
                    .append("\"bStatsVersion\":").append(BSTATS_VERSION)
                    .append("}}");

            HttpURLConnection connection = (HttpURLConnection) new URL(BSTATS_URL).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            // The 10-second connect and read timeouts bound how long one asynchronous run can
            // block.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            try (OutputStream out = connection.getOutputStream()) {
                out.write(data.toString().getBytes(StandardCharsets.UTF_8));
            }

            // Reading the response code makes the request complete. The status itself is ignored.
            connection.getResponseCode();
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to submit bStats data: " + e.getMessage());
        }
    }

    private boolean isPluginInstalled(String name) {
        Plugin p = Bukkit.getPluginManager().getPlugin(name);
        return p != null && p.isEnabled();
    }

    /**
     * "paper" is tested before "spigot", case-insensitively, so a name containing both reports
     * Paper. Any other name is returned as is, or "Unknown" when null.
     */
    private String getServerSoftware() {
        String name = Bukkit.getName();
        if (name != null && name.toLowerCase().contains("paper")) {
            return "Paper";
        }
        if (name != null && name.toLowerCase().contains("spigot")) {
            return "Spigot";
        }
        return name != null ? name : "Unknown";
    }
}
