// Stand-in for the Bukkit API (org.bukkit.boss.BossBar): only the members Quickchat calls.
package org.bukkit.boss;

import org.bukkit.entity.Player;

public interface BossBar {

    void setProgress(double progress);

    void addPlayer(Player player);

    void removePlayer(Player player);

    void removeAll();

    void setVisible(boolean visible);
}
