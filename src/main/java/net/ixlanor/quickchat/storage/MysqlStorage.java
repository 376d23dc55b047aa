package net.ixlanor.quickchat.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Keeps player data in a MySQL or MariaDB database set in config.yml's storage.mysql section.
 * Same tables and statements as SqliteStorage; only the connection and the insert-ignore form differ.
 */
public class MysqlStorage extends SqliteStorage {

    public MysqlStorage(Quickchat plugin) {
        super(plugin);
    }

    @Override
    protected Connection openConnection() throws SQLException, ClassNotFoundException {
        FileConfiguration config = plugin.getConfig();
        String scheme;
        try {
            Class.forName("com.mysql.cj.jdbc.Driver");
            scheme = "jdbc:mysql://";
        } catch (ClassNotFoundException e) {
            // Servers without MySQL Connector/J provide the MariaDB driver.
            Class.forName("org.mariadb.jdbc.Driver");
            scheme = "jdbc:mariadb://";
        }
        String url = scheme + config.getString("storage.mysql.host", "127.0.0.1")
                + ":" + config.getInt("storage.mysql.port", 3306)
                + "/" + config.getString("storage.mysql.database", "test")
                + "?useSSL=" + config.getBoolean("storage.mysql.use-ssl", false);
        return DriverManager.getConnection(url,
                config.getString("storage.mysql.username", "root"),
                config.getString("storage.mysql.password", ""));
    }

    @Override
    protected String insertIgnore() {
        return "INSERT IGNORE";
    }
}
