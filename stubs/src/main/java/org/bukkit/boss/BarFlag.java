// Stand-in for the Bukkit API (org.bukkit.boss.BarFlag): the vararg type of createBossBar.
package org.bukkit.boss;

public enum BarFlag {
}
