/*
 * Keeps one shared JDBC connection to MySQL and runs the account, session, recovery, two-factor,
 * location and log statements over it. Public methods go through update or query, which prepare a
 * statement on conn(), bind parameters by position, and turn any SQLException into a logged
 * warning plus a fallback value. conn() reopens the connection whenever it is missing or stale, so
 * connect() is only needed for the first open and its result. createTables belongs after a
 * successful connect. The single-row tables are written with ON DUPLICATE KEY UPDATE to keep one
 * row per uuid, and transferRegistration is the one method that turns off auto-commit to run a
 * transaction.
 */
package me.fenritro.rAuth;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * MySQL storage for accounts, sessions, recovery data, TOTP secrets, last locations and the
 * auth/security logs. Every SQL error is logged as a warning and answered with a neutral value.
 */
public class MySQLManager {
    private final rAuth plugin;
    /**
     * Null while closed. It is read and replaced only inside synchronized methods.
     */
    private Connection connection;

    /**
     * createTables appends the engine and charset clause to each of these statements. The sessions
     * key (uuid, token_hash) allows many tokens per player but never the same hash twice.
     * VARCHAR(45) fits a textual IPv6 address.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS rauth_users ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, name VARCHAR(64) NOT NULL,"
            + " password_hash VARCHAR(255) NOT NULL, ip VARCHAR(45) NULL,"
            + " registered_at DATETIME NOT NULL, INDEX idx_users_name (name), INDEX idx_users_ip (ip))",
        "CREATE TABLE IF NOT EXISTS rauth_sessions ("
            + "uuid CHAR(36) NOT NULL, token_hash CHAR(64) NOT NULL, expires_at BIGINT NOT NULL,"
            + " ip VARCHAR(45) NOT NULL DEFAULT '', PRIMARY KEY (uuid, token_hash))",
        "CREATE TABLE IF NOT EXISTS rauth_recovery ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, question VARCHAR(255) NOT NULL,"
            + " answer_hash VARCHAR(255) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS rauth_totp ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, secret VARCHAR(128) NOT NULL)",
        "CREATE TABLE IF NOT EXISTS rauth_last_locations ("
            + "uuid CHAR(36) NOT NULL PRIMARY KEY, world VARCHAR(128) NOT NULL, x DOUBLE NOT NULL,"
            + " y DOUBLE NOT NULL, z DOUBLE NOT NULL, yaw FLOAT NOT NULL, pitch FLOAT NOT NULL)",
        "CREATE TABLE IF NOT EXISTS rauth_auth_log ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, uuid CHAR(36) NULL, name VARCHAR(64) NULL,"
            + " event_type VARCHAR(64) NOT NULL, sub_type VARCHAR(255) NOT NULL DEFAULT '',"
            + " created_at DATETIME NOT NULL)",
        "CREATE TABLE IF NOT EXISTS rauth_security_log ("
            + "id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, ip VARCHAR(45) NULL, uuid CHAR(36) NULL,"
            + " name VARCHAR(64) NULL, event_type VARCHAR(64) NOT NULL, details VARCHAR(255) NULL,"
            + " created_at DATETIME NOT NULL)"
    };

    /** Reads one value (or a list) from a result set. */
    private interface Reader<T> {
        /**
         * A thrown SQLException is caught by query, which then returns its fallback.
         */
        T read(ResultSet rs) throws SQLException;
    }

    public MySQLManager(rAuth plugin) {
        this.plugin = plugin;
    }

    public boolean connect() {
        // Closing first means a repeated connect does not leave the previous connection open.
        disconnect();
        try {
            open();
            plugin.getLogger().info("Connected to MySQL.");
            return true;
        } catch (SQLException | ClassNotFoundException e) {
            plugin.getLogger().warning("Could not connect to MySQL: " + e.getMessage());
            return false;
        }
    }

    public synchronized void disconnect() {
        if (connection == null) return;
        try {
            connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Error while closing the MySQL connection: " + e.getMessage());
        }
        // The field is cleared even when close failed, so the next conn() opens a fresh
        // connection.
        connection = null;
    }

    private synchronized void open() throws SQLException, ClassNotFoundException {
        FileConfiguration cfg = plugin.getConfig();
        Class.forName("com.mysql.cj.jdbc.Driver");
        String url = "jdbc:mysql://" + cfg.getString("mysql.host", "localhost") + ":"
                + cfg.getInt("mysql.port", 3306) + "/" + cfg.getString("mysql.database", "rauth")
                + "?useSSL=false&allowPublicKeyRetrieval=true";
        Properties props = new Properties();
        props.setProperty("user", cfg.getString("mysql.username", "root"));
        props.setProperty("password", cfg.getString("mysql.password", ""));
        props.setProperty("connectTimeout", "5000");
        connection = DriverManager.getConnection(url, props);
    }

    /** Returns the connection, reopening it when it was closed or went stale. */
    private synchronized Connection conn() throws SQLException {
        // isValid pings the server with a 2-second timeout, so a connection dropped by the server
        // is replaced before use.
        if (connection == null || !connection.isValid(2)) {
            try {
                open();
            } catch (ClassNotFoundException e) {
                // Wrapping the missing-driver error lets every caller handle a single exception
                // type.
                throw new SQLException("MySQL driver missing", e);
            }
        }
        return connection;
    }

    private static PreparedStatement bind(PreparedStatement ps, Object... params) throws SQLException {
        // JDBC parameter indexes start at 1. setObject lets the driver map types, such as
        // Timestamp to DATETIME and long to BIGINT.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        // This may reopen the connection. The caller's try-with-resources closes the statement.
        return bind(conn().prepareStatement(sql), params);
    }

    /** Runs an INSERT/UPDATE/DELETE; returns the affected rows, or -1 on error. */
    private int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL update failed: " + e.getMessage());
            // -1 marks an error, which cannot be confused with a count of 0 affected rows.
            return -1;
        }
    }

    private <T> T query(String sql, T fallback, Reader<T> reader, Object... params) {
        // The result set and statement are closed in reverse order, even when the reader throws.
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return reader.read(rs);
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL query failed: " + e.getMessage());
            // Errors include a failed reconnect inside prepare. In that case the caller's fallback
            // is returned unchanged.
            return fallback;
        }
    }

    private String queryString(String sql, Object... params) {
        // Reads the first column of the first row, or null when there is no row.
        return query(sql, null, rs -> rs.next() ? rs.getString(1) : null, params);
    }

    private int queryInt(String sql, Object... params) {
        // COUNT(*) always yields one row, but an error also reads as 0, so failures look like
        // "none found".
        return query(sql, 0, rs -> rs.next() ? rs.getInt(1) : 0, params);
    }

    private List<String> queryList(String sql, Object... params) {
        return query(sql, new ArrayList<>(), rs -> {
            List<String> out = new ArrayList<>();
            while (rs.next()) out.add(rs.getString(1));
            return out;
        }, params);
    }

    private static Timestamp now() {
        // Gives the current time as a JDBC Timestamp for the DATETIME columns.
        return new Timestamp(System.currentTimeMillis());
    }

    public void createTables() {
        try {
            // The first failing statement stops the loop, so later tables are not created in that
            // call. Because of IF NOT EXISTS, running it again is harmless.
            for (String sql : TABLES) {
                try (PreparedStatement ps = conn().prepareStatement(
                        sql + " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4")) {
                    ps.executeUpdate();
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("Could not create MySQL tables: " + e.getMessage());
        }
    }

    // Accounts

    public void registerPlayer(UUID uuid, String name, String passwordHash, String ip) {
        // Upsert, so a forced re-registration replaces the old row.
        update("INSERT INTO rauth_users (uuid, name, password_hash, ip, registered_at) VALUES (?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE name = VALUES(name), password_hash = VALUES(password_hash),"
                + " ip = VALUES(ip), registered_at = VALUES(registered_at)",
                uuid.toString(), name, passwordHash, ip, now());
    }

    public boolean isPlayerRegistered(UUID uuid) {
        // On a database error this returns false, so the player reads as unregistered.
        return queryInt("SELECT COUNT(*) FROM rauth_users WHERE uuid = ?", uuid.toString()) > 0;
    }

    public String getPasswordHash(UUID uuid) {
        return queryString("SELECT password_hash FROM rauth_users WHERE uuid = ?", uuid.toString());
    }

    public void changePassword(UUID uuid, String newHash) {
        update("UPDATE rauth_users SET password_hash = ? WHERE uuid = ?", newHash, uuid.toString());
    }

    public boolean checkPassword(UUID uuid, String rawPassword) {
        String stored = getPasswordHash(uuid);
        // Without a stored hash the method returns false without calling the password verifier.
        return stored != null && plugin.verifyPassword(rawPassword, stored);
    }

    public boolean checkIPMatch(UUID uuid, String ip) {
        // A null IP is answered with false without a query.
        if (ip == null) return false;
        return queryInt("SELECT COUNT(*) FROM rauth_users WHERE uuid = ? AND ip = ?", uuid.toString(), ip) > 0;
    }

    public int countAccountsByIP(String ip) {
        return queryInt("SELECT COUNT(*) FROM rauth_users WHERE ip = ?", ip);
    }

    public UUID getUUIDFromName(String name) {
        if (name == null) return null;
        // LOWER on both sides makes the match case-insensitive. If several rows share a name, the
        // most recently registered one wins.
        String id = queryString("SELECT uuid FROM rauth_users WHERE LOWER(name) = LOWER(?)"
                + " ORDER BY registered_at DESC LIMIT 1", name);
        try {
            // A malformed uuid string gives null instead of an exception.
            return id == null ? null : UUID.fromString(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public synchronized void transferRegistration(UUID oldUuid, UUID newUuid, String newName) {
        // The target's own row gives way, then the old row takes its uuid and name; both in one
        // transaction, so a missing old row leaves everything as it was.
        try {
            // The lock on this method makes other callers block in conn() while auto-commit is off
            // on the shared connection.
            Connection c = conn();
            c.setAutoCommit(false);
            try (PreparedStatement del = bind(c.prepareStatement("DELETE FROM rauth_users WHERE uuid = ?"),
                         newUuid.toString());
                 PreparedStatement upd = bind(c.prepareStatement("UPDATE rauth_users SET uuid = ?, name = ? WHERE uuid = ?"),
                         newUuid.toString(), newName, oldUuid.toString())) {
                del.executeUpdate();
                // If exactly one row was renamed, the work commits. A count of 0 means the old row
                // was absent, and the rollback restores the target row deleted just before.
                if (upd.executeUpdate() == 1) c.commit(); else c.rollback();
            } catch (SQLException e) {
                c.rollback();
                // The exception is rethrown after rolling back so the outer handler logs it.
                throw e;
            } finally {
                // Switching auto-commit back on lets later single statements on the shared
                // connection commit on their own.
                c.setAutoCommit(true);
            }
        } catch (SQLException e) {
            plugin.getLogger().warning("MySQL transfer failed: " + e.getMessage());
        }
    }

    public void deletePlayerData(UUID uuid) {
        for (String table : new String[] {"rauth_users", "rauth_sessions", "rauth_recovery",
                "rauth_totp", "rauth_last_locations"}) {
            // Each table is cleared by its own statement, with no transaction, so one failing
            // delete is logged while the others still apply.
            update("DELETE FROM " + table + " WHERE uuid = ?", uuid.toString());
        }
    }

    // Last location

    public Location getLastLocation(UUID uuid) {
        return query("SELECT world, x, y, z, yaw, pitch FROM rauth_last_locations WHERE uuid = ?", null, rs -> {
            if (!rs.next()) return null;
            World world = Bukkit.getWorld(rs.getString("world"));
            // Returns null when the stored world is not loaded under that name.
            if (world == null) return null;
            return new Location(world, rs.getDouble("x"), rs.getDouble("y"), rs.getDouble("z"),
                    rs.getFloat("yaw"), rs.getFloat("pitch"));
        }, uuid.toString());
    }

    public void saveLastLocation(Location loc, UUID uuid) {
        // Nothing is written when the location or its world is missing.
        if (loc == null || loc.getWorld() == null) return;
        update("INSERT INTO rauth_last_locations (uuid, world, x, y, z, yaw, pitch) VALUES (?, ?, ?, ?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE world = VALUES(world), x = VALUES(x), y = VALUES(y),"
                + " z = VALUES(z), yaw = VALUES(yaw), pitch = VALUES(pitch)",
                uuid.toString(), loc.getWorld().getName(), loc.getX(), loc.getY(), loc.getZ(),
                loc.getYaw(), loc.getPitch());
    }

    // Recovery question

    public void saveRecoveryData(UUID uuid, String question, String hashedAnswer) {
        // Saving again replaces both the question and the answer hash for the same uuid.
        update("INSERT INTO rauth_recovery (uuid, question, answer_hash) VALUES (?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE question = VALUES(question), answer_hash = VALUES(answer_hash)",
                uuid.toString(), question, hashedAnswer);
    }

    public String getRecoveryQuestion(UUID uuid) {
        return queryString("SELECT question FROM rauth_recovery WHERE uuid = ?", uuid.toString());
    }

    public String getRecoveryAnswer(UUID uuid) {
        return queryString("SELECT answer_hash FROM rauth_recovery WHERE uuid = ?", uuid.toString());
    }

    // Two-factor

    public String getTotpSecret(UUID uuid) {
        return queryString("SELECT secret FROM rauth_totp WHERE uuid = ?", uuid.toString());
    }

    public void setTotpSecret(UUID uuid, String secret) {
        // A null secret removes the row rather than storing NULL.
        if (secret == null) {
            update("DELETE FROM rauth_totp WHERE uuid = ?", uuid.toString());
        } else {
            update("INSERT INTO rauth_totp (uuid, secret) VALUES (?, ?)"
                    + " ON DUPLICATE KEY UPDATE secret = VALUES(secret)", uuid.toString(), secret);
        }
    }

    // Sessions (only token hashes are stored)

    public void saveSession(UUID uuid, String tokenHash, long expiresAt, String ip) {
        // Saving the same token hash again only refreshes its expiry and IP. A null IP becomes an
        // empty string to satisfy the NOT NULL column.
        update("INSERT INTO rauth_sessions (uuid, token_hash, expires_at, ip) VALUES (?, ?, ?, ?)"
                + " ON DUPLICATE KEY UPDATE expires_at = VALUES(expires_at), ip = VALUES(ip)",
                uuid.toString(), tokenHash, expiresAt, ip == null ? "" : ip);
    }

    public List<String> getSessionHashes(UUID uuid) {
        return queryList("SELECT token_hash FROM rauth_sessions WHERE uuid = ?", uuid.toString());
    }

    public long getSessionExpiry(UUID uuid, String tokenHash) {
        // 0 is returned when there is no row or on error, and it is earlier than any real expiry
        // time.
        return query("SELECT expires_at FROM rauth_sessions WHERE uuid = ? AND token_hash = ?", 0L,
                rs -> rs.next() ? rs.getLong(1) : 0L, uuid.toString(), tokenHash);
    }

    public void deleteSession(UUID uuid, String tokenHash) {
        update("DELETE FROM rauth_sessions WHERE uuid = ? AND token_hash = ?", uuid.toString(), tokenHash);
    }

    public List<String> getValidSessionHashesForIp(UUID uuid, String ip, long now) {
        // Expired rows are pruned here as the config path does, so they stop counting toward
        // the per-player limit.
        update("DELETE FROM rauth_sessions WHERE uuid = ? AND expires_at <= ?", uuid.toString(), now);
        // Rows for other IPs are kept but not returned. With now = 1000, a row expiring at 1000
        // was already deleted above, and one expiring at 1001 is returned if its IP matches.
        return queryList("SELECT token_hash FROM rauth_sessions WHERE uuid = ? AND ip = ? AND expires_at > ?",
                uuid.toString(), ip, now);
    }

    public int countSessions(UUID uuid) {
        return queryInt("SELECT COUNT(*) FROM rauth_sessions WHERE uuid = ?", uuid.toString());
    }

    public void clearSessions(UUID uuid) {
        update("DELETE FROM rauth_sessions WHERE uuid = ?", uuid.toString());
    }

    // Logs

    public void logAuthEvent(UUID uuid, String name, String eventType, String subType) {
        // A null uuid is stored as SQL NULL, and a null sub type as an empty string.
        update("INSERT INTO rauth_auth_log (uuid, name, event_type, sub_type, created_at) VALUES (?, ?, ?, ?, ?)",
                uuid == null ? null : uuid.toString(), name, eventType, subType == null ? "" : subType, now());
    }

    public void logSecurityEvent(String ip, UUID uuid, String name, String eventType, String details) {
        // Unlike the auth log, details may stay NULL.
        update("INSERT INTO rauth_security_log (ip, uuid, name, event_type, details, created_at)"
                + " VALUES (?, ?, ?, ?, ?, ?)",
                ip, uuid == null ? null : uuid.toString(), name, eventType, details, now());
    }

    /** One page of the auth log, oldest first like the in-memory history. */
    public List<String> getAuthHistory(int page, int perPage) {
        int size = Math.max(1, perPage);
        // Pages start at 1, and anything lower counts as 1. Page 3 with 10 per page gives an
        // offset of 20. The long arithmetic keeps large page numbers from overflowing int.
        long offset = (Math.max(1, page) - 1L) * size;
        return query("SELECT created_at, name, uuid, event_type, sub_type FROM rauth_auth_log"
                + " ORDER BY id ASC LIMIT ? OFFSET ?", new ArrayList<>(), rs -> {
            // A new formatter on each call avoids sharing SimpleDateFormat, which is not
            // thread-safe.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<String> out = new ArrayList<>();
            while (rs.next()) {
                String sub = rs.getString("sub_type");
                // Each line reads "[time] name (uuid) - type (sub)", and the parenthesised sub
                // type is left out when it is empty.
                out.add(String.format("[%s] %s (%s) - %s%s", fmt.format(rs.getTimestamp("created_at")),
                        rs.getString("name"), rs.getString("uuid"), rs.getString("event_type"),
                        sub == null || sub.isEmpty() ? "" : " (" + sub + ")"));
            }
            return out;
        }, size, offset);
    }
}
