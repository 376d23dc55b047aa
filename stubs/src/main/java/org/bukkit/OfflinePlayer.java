// Stand-in for the Bukkit API (org.bukkit.OfflinePlayer): only the members Quickchat calls.
package org.bukkit;

import java.util.UUID;

public interface OfflinePlayer {

    UUID getUniqueId();

    String getName();

    boolean isOnline();
}
