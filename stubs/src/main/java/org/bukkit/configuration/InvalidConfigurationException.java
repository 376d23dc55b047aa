// Stand-in for the Bukkit API (org.bukkit.configuration.InvalidConfigurationException): unreadable configuration text.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg, Throwable cause) {
        super(msg, cause);
    }

    public InvalidConfigurationException(String msg) {
        super(msg);
    }
}
