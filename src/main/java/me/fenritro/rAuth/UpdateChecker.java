/*
 * Checks Modrinth once for a newer plugin version in a background task and keeps the result in
 * volatile fields that the getters and both message builders read. The constructor sets the latest
 * version to the running version and the link to the project page, so readers see a "no update"
 * state until a check succeeds. checkForUpdates fetches the version list, picks one entry and
 * calls compareVersions to decide updateAvailable. handleFailure restores the defaults on any
 * error, and the builders turn the stored state into Adventure chat components.
 */
package me.fenritro.rAuth;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;

public class UpdateChecker {

    private static final String MODRINTH_PROJECT_SLUG = "rauth";
    private static final String MODRINTH_PROJECT_URL = "https://modrinth.com/plugin/rauth";
    /**
     * The endpoint answers with a JSON array of version objects, which is parsed as an array
     * below.
     */
    private static final String MODRINTH_API_URL = "https://api.modrinth.com/v2/project/" + MODRINTH_PROJECT_SLUG + "/version";

    private final rAuth plugin;

    /**
     * Taken from the plugin description once and not reassigned afterwards.
     */
    private String currentVersion;
    private volatile String latestVersion;
    private volatile String downloadUrl;

    private volatile boolean updateAvailable;
    /**
     * Set to true after both success and failure; checkFailed tells the two apart.
     */
    private volatile boolean checked;
    private volatile boolean checkFailed;

    public UpdateChecker(rAuth plugin) {
        this.plugin = plugin;
        this.currentVersion = plugin.getDescription().getVersion();
        this.latestVersion = this.currentVersion;
        this.downloadUrl = MODRINTH_PROJECT_URL;
    }

    public void checkForUpdates() {
        // The flag is only written inside the async task, so this returns early only after a check
        // has finished.
        if (checked) {
            return;
        }

        plugin.getLogger().info("Starting asynchronous update check...");

        // The request runs off the main thread so a slow API never stalls the server. The fields
        // it writes are volatile, so the main thread sees them.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(MODRINTH_API_URL).openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Accept", "application/json");

                // Both timeouts are in milliseconds. An exceeded timeout throws, and the catch
                // below routes it to handleFailure.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);

                int status = connection.getResponseCode();

                // Integer division accepts any 2xx code. For example, 204 / 100 = 2 passes, while
                // 304 / 100 = 3 is treated as a failure.
                if (status / 100 != 2) {
                    handleFailure("Received HTTP " + status);
                    return;
                }

                StringBuilder responseBuilder = new StringBuilder();

                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)
                )) {
                    String line;

                    // readLine drops line breaks, and joining the lines without them does not
                    // change the parsed JSON.
                    while ((line = reader.readLine()) != null) {
                        responseBuilder.append(line);
                    }
                }

                // If the top-level value is not an array, getAsJsonArray throws, and the catch
                // below reports it.
                JsonArray versions = JsonParser.parseString(responseBuilder.toString()).getAsJsonArray();

                if (versions == null || versions.isEmpty()) {
                    handleFailure("No versions were returned by Modrinth.");
                    return;
                }

                // For types [beta, alpha, release], the beta entry is kept as the fallback, and
                // the loop then breaks on the release. With no release entry, the first object
                // entry wins. Non-object elements are skipped.
                JsonObject latestVersionObject = null;

                // prefer the first release; otherwise fall back to the first entry
                for (JsonElement element : versions) {
                    if (!element.isJsonObject()) {
                        continue;
                    }

                    JsonObject versionObject = element.getAsJsonObject();
                    // A missing version_type becomes an empty string, which can never match
                    // "release".
                    String versionType = versionObject.has("version_type") ? versionObject.get("version_type").getAsString() : "";

                    if ("release".equalsIgnoreCase(versionType)) {
                        latestVersionObject = versionObject;
                        break;
                    }

                    if (latestVersionObject == null) {
                        latestVersionObject = versionObject;
                    }
                }

                if (latestVersionObject == null) {
                    handleFailure("No usable version data was returned by Modrinth.");
                    return;
                }

                // Falling back to currentVersion makes compareVersions return 0, so a missing
                // version_number reads as "up to date".
                latestVersion = latestVersionObject.has("version_number") ? latestVersionObject.get("version_number").getAsString() : currentVersion;
                downloadUrl = MODRINTH_PROJECT_URL;
                updateAvailable = compareVersions(currentVersion, latestVersion) < 0;
                // checked is written after the result fields. Because all of them are volatile, a
                // thread that reads checked as true also sees those values.
                checked = true;
                checkFailed = false;

                if (updateAvailable) {
                    plugin.getLogger().info("[rAuth] A newer version of rAuth is available.");
                    plugin.getLogger().info("Current Version: v" + currentVersion);
                    plugin.getLogger().info("Latest Version : v" + latestVersion);
                    plugin.getLogger().info("Download:");
                    plugin.getLogger().info(downloadUrl);
                } else {
                    plugin.getLogger().info("[rAuth] Running the latest version.");
                }
            } catch (Exception e) {
                handleFailure(e.getMessage());
            }
        });
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getCurrentVersion() {
        return currentVersion;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean hasChecked() {
        return checked;
    }

    public boolean hasCheckFailed() {
        return checkFailed;
    }

    /**
     * Builds the text whether or not updateAvailable is set. The link opens downloadUrl, which is
     * always the project page.
     */
    public Component buildJoinNotification() {
        Component spacer = Component.text("\n━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━\n").color(NamedTextColor.YELLOW);

        Component message = Component.text("You are currently using an older version of rAuth (v")
                .color(NamedTextColor.YELLOW)
                .append(Component.text(currentVersion).color(NamedTextColor.GOLD))
                .append(Component.text("). Click here to download the latest version (v").color(NamedTextColor.YELLOW))
                .append(Component.text(latestVersion).color(NamedTextColor.GOLD))
                .append(Component.text(").").color(NamedTextColor.YELLOW));

        Component clickableUpdate = Component.text("Click here to download the latest version.")
                .color(NamedTextColor.BLUE)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(downloadUrl))
                .hoverEvent(HoverEvent.showText(Component.text("Open the rAuth Modrinth page")));

        return spacer.append(message)
                .append(Component.newline())
                .append(clickableUpdate)
                .append(Component.newline())
                .append(Component.text("━━━━━━━━━━━━━━━━━━━━━━━━━━━━━━").color(NamedTextColor.YELLOW));
    }

    public Component buildVersionCommandMessage() {
        Component current = Component.text("Current Version: v" + currentVersion).color(NamedTextColor.YELLOW);

        // latestVersion starts non-null, and this fallback still guards the line against a null.
        Component latest = Component.text("Latest Version: v" + (latestVersion != null ? latestVersion : currentVersion))
                .color(NamedTextColor.YELLOW);

        // The color call applies to the root component built from current, so that line and the
        // plain closing sentence turn green, while latest keeps its own yellow.
        if (!updateAvailable) {
            return current.append(Component.newline())
                    .append(latest)
                    .append(Component.newline())
                    .append(Component.newline())
                    .append(Component.text("You are running the latest version of rAuth."))
                    .color(NamedTextColor.GREEN);
        }

        Component clickableUpdate = Component.text("Click here to download the latest version.")
                .color(NamedTextColor.BLUE)
                .decorate(TextDecoration.UNDERLINED)
                .clickEvent(ClickEvent.openUrl(downloadUrl))
                .hoverEvent(HoverEvent.showText(Component.text("Open the rAuth Modrinth page")));

        return current.append(Component.newline())
                .append(latest)
                .append(Component.newline())
                .append(Component.newline())
                .append(Component.text("An update is available."))
                .color(NamedTextColor.YELLOW)
                .append(Component.newline())
                .append(clickableUpdate);
    }

    /**
     * Marking the check as done stops later checkForUpdates calls from retrying.
     */
    private void handleFailure(String errorMessage) {
        checked = true;
        checkFailed = true;
        updateAvailable = false;
        latestVersion = currentVersion;
        downloadUrl = MODRINTH_PROJECT_URL;
        plugin.getLogger().warning("[rAuth] Failed to check for updates. " + errorMessage);
    }

    /**
     * Returns a negative value when currentVersion is older. For "1.2" against "1.10", the parts
     * are [1,2] and [1,10], and 2 < 10 gives a negative result. For "1.2" against "1.2.0", the
     * missing third part counts as 0, so the numbers tie and the suffix check decides.
     */
    static int compareVersions(String currentVersion, String latestVersion) {
        String normalizedCurrent = normalizeVersion(currentVersion);
        String normalizedLatest = normalizeVersion(latestVersion);

        String[] currentParts = normalizedCurrent.split("\\.");
        String[] latestParts = normalizedLatest.split("\\.");

        // The shorter array is padded with zeros by parsePart, so trailing ".0" parts never change
        // the result.
        int length = Math.max(currentParts.length, latestParts.length);

        for (int i = 0; i < length; i++) {
            int current = parsePart(currentParts, i);
            int latest = parsePart(latestParts, i);

            if (current != latest) {
                return Integer.compare(current, latest);
            }
        }

        // At the same numbers a pre-release ("-" suffix) is older than the release.
        return Boolean.compare(String.valueOf(latestVersion).contains("-"), String.valueOf(currentVersion).contains("-"));
    }

    /**
     * Drops a "-" or "+" suffix, removes every character except digits and dots, then collapses
     * repeated dots and trims dots at the ends. Example: "1.2.0-beta.3" becomes "1.2.0". Null or
     * blank input becomes "0".
     */
    private static String normalizeVersion(String version) {
        if (version == null || version.trim().isEmpty()) {
            return "0";
        }

        // An input with no digits, such as "dev", ends up as an empty string. Its split gives
        // [""], and parsePart reads that as 0.
        return version.toLowerCase(Locale.ROOT)
                .replaceAll("[-+].*$", "")
                .replaceAll("[^0-9.]+", "")
                .replaceAll("\\.+", ".")
                .replaceAll("^\\.|\\.$", "");
    }

    /**
     * Returns 0 for an index past the end, a blank part, or text Integer.parseInt rejects. This
     * includes numbers above Integer.MAX_VALUE, such as "99999999999".
     */
    private static int parsePart(String[] versionParts, int index) {
        if (index >= versionParts.length) {
            return 0;
        }

        String value = versionParts[index];

        if (value == null || value.trim().isEmpty()) {
            return 0;
        }

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
