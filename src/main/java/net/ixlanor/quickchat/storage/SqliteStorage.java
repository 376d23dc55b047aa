/*
 * Every public method is synchronized on the instance and reaches the database through
 * getConnection, which opens the shared connection on first use by calling the overridable
 * openConnection. Loading runs its two queries directly, and writes go through execute. Saves of a
 * single setting go through update, which first inserts a bare player row and then sets one
 * column, so a save works before the player has any row. SQL and driver failures are logged at
 * SEVERE and swallowed, so callers never get an exception, and a failed load returns default
 * values. init must run before the first save or load so that both tables exist.
 */
package net.ixlanor.quickchat.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

/**
 * Keeps player data in one SQLite file in the data folder (config storage.sqlite.file).
 * Table quickchat_players holds one row per player; quickchat_ignores one row per ignored player.
 * One connection is shared and every access is synchronized. MysqlStorage reuses this class and
 * only opens a different connection.
 */
public class SqliteStorage implements StorageProvider {
    /**
     * Protected so the MysqlStorage override of openConnection can read the plugin config.
     */
    protected final Quickchat plugin;
    /**
     * Null until first use and again after close; every path that touches it runs inside a
     * synchronized method.
     */
    private Connection connection;

    public SqliteStorage(Quickchat plugin) {
        this.plugin = plugin;
    }

    /**
     * The configured name is resolved inside the data folder, and mkdirs creates that folder and
     * any subfolders named in the value.
     */
    protected Connection openConnection() throws SQLException, ClassNotFoundException {
        Class.forName("org.sqlite.JDBC");
        File file = new File(plugin.getDataFolder(), plugin.getConfig().getString("storage.sqlite.file", "quickchat.db"));
        file.getParentFile().mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
    }

    // Insert that skips a row whose key already exists.
    protected String insertIgnore() {
        // SQLite syntax; MysqlStorage returns the MySQL form.
        return "INSERT OR IGNORE";
    }

    /**
     * isValid waits up to five seconds. Calling close first sets the field to null, so if
     * openConnection then throws, the next call tries to open it again.
     */
    private Connection getConnection() throws SQLException, ClassNotFoundException {
        // A dropped connection (e.g. a database server timeout) is opened again.
        if (connection == null || !connection.isValid(5)) {
            close();
            connection = openConnection();
        }
        return connection;
    }

    @Override
    public synchronized void init() {
        // The flag defaults let a row created by update's bare insert read as not disabled, and
        // the text columns start as NULL.
        execute("CREATE TABLE IF NOT EXISTS quickchat_players (uuid VARCHAR(36) NOT NULL PRIMARY KEY,"
                + " color VARCHAR(255), styles TEXT, chat_disabled BOOLEAN NOT NULL DEFAULT 0,"
                + " pms_disabled BOOLEAN NOT NULL DEFAULT 0, join_message VARCHAR(255), leave_message VARCHAR(255))");
        // The composite key rejects a second identical (uuid, ignored) pair, and addIgnoredPlayer
        // relies on this to skip duplicates.
        execute("CREATE TABLE IF NOT EXISTS quickchat_ignores (uuid VARCHAR(36) NOT NULL,"
                + " ignored VARCHAR(36) NOT NULL, PRIMARY KEY (uuid, ignored))");
    }

    @Override
    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                plugin.getLogger().log(Level.WARNING, "Could not close the storage connection", e);
            }
            // Cleared even when closing failed, so getConnection opens a fresh connection.
            connection = null;
        }
    }

    @Override
    public synchronized PlayerData loadAllPlayerData(UUID uuid) {
        // These defaults are returned unchanged when the player has no row or the first query
        // fails.
        String color = null;
        Set<String> styles = new HashSet<>();
        List<UUID> ignored = new ArrayList<>();
        boolean chatDisabled = false;
        boolean pmsDisabled = false;
        String joinMessage = null;
        String leaveMessage = null;
        try {
            Connection c = getConnection();
            try (PreparedStatement ps = c.prepareStatement("SELECT color, styles, chat_disabled, pms_disabled,"
                    + " join_message, leave_message FROM quickchat_players WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        color = rs.getString("color");
                        String stylesText = rs.getString("styles");
                        if (stylesText != null) {
                            // Styles are stored comma-joined by savePlayerStyles. Empty pieces are
                            // dropped, so an empty set saved as "" loads back as an empty set, and
                            // "bold,,italic" gives {bold, italic}.
                            for (String style : stylesText.split(",")) {
                                if (!style.isEmpty()) styles.add(style);
                            }
                        }
                        chatDisabled = rs.getBoolean("chat_disabled");
                        pmsDisabled = rs.getBoolean("pms_disabled");
                        joinMessage = rs.getString("join_message");
                        leaveMessage = rs.getString("leave_message");
                    }
                }
            }
            // Ignores sit in their own table, so they load even when the player has no
            // quickchat_players row.
            try (PreparedStatement ps = c.prepareStatement("SELECT ignored FROM quickchat_ignores WHERE uuid = ?")) {
                ps.setString(1, uuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ignored.add(UUID.fromString(rs.getString("ignored")));
                    }
                }
            }
        } catch (Exception e) {
            // Values read before a failure are kept in the returned data.
            plugin.getLogger().log(Level.SEVERE, "Could not load player data for " + uuid, e);
        }
        return new PlayerData(color, styles, ignored, chatDisabled, pmsDisabled, joinMessage, leaveMessage);
    }

    @Override
    public synchronized void saveJoinMessage(UUID uuid, String theme) {
        update(uuid, "join_message", theme);
    }

    @Override
    public synchronized void saveLeaveMessage(UUID uuid, String theme) {
        update(uuid, "leave_message", theme);
    }

    @Override
    public synchronized void savePlayerColor(UUID uuid, String color) {
        update(uuid, "color", color);
    }

    @Override
    public synchronized void savePlayerStyles(UUID uuid, Set<String> styles) {
        update(uuid, "styles", String.join(",", styles));
    }

    @Override
    public synchronized void resetPlayerData(UUID uuid) {
        // Leaves the flags, join and leave messages and ignores as they are, and creates no row
        // for an unknown player.
        execute("UPDATE quickchat_players SET color = NULL, styles = NULL WHERE uuid = ?", uuid.toString());
    }

    @Override
    public synchronized void addIgnoredPlayer(UUID uuid, UUID ignored) {
        execute(insertIgnore() + " INTO quickchat_ignores (uuid, ignored) VALUES (?, ?)", uuid.toString(), ignored.toString());
    }

    @Override
    public synchronized void removeIgnoredPlayer(UUID uuid, UUID ignored) {
        execute("DELETE FROM quickchat_ignores WHERE uuid = ? AND ignored = ?", uuid.toString(), ignored.toString());
    }

    @Override
    public synchronized void saveChatDisabled(UUID uuid, boolean disabled) {
        update(uuid, "chat_disabled", disabled);
    }

    @Override
    public synchronized void savePmsDisabled(UUID uuid, boolean disabled) {
        update(uuid, "pms_disabled", disabled);
    }

    // Creates the player's row when missing, then sets one column.
    private void update(UUID uuid, String column, Object value) {
        // A row that already exists keeps all its values. A new row gets the defaults, so the
        // UPDATE below always finds one.
        execute(insertIgnore() + " INTO quickchat_players (uuid) VALUES (?)", uuid.toString());
        // The column is concatenated because a placeholder cannot name a column. Only the fixed
        // names passed by the save methods above reach this line.
        execute("UPDATE quickchat_players SET " + column + " = ? WHERE uuid = ?", value, uuid.toString());
    }

    /**
     * The parameters bind in order to the ? placeholders, from index 1. The log message names the
     * SQL but not the values.
     */
    private void execute(String sql, Object... params) {
        try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Storage error running: " + sql, e);
        }
    }
}
