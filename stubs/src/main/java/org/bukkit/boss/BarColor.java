// Stand-in for the Bukkit API (org.bukkit.boss.BarColor): the colours Quickchat, its config.yml and the tests name.
package org.bukkit.boss;

public enum BarColor {
    BLUE,
    RED
}
