// Stand-in for the Bukkit API (org.bukkit.boss.BarStyle): the style Quickchat and its config.yml name.
package org.bukkit.boss;

public enum BarStyle {
    SOLID
}
