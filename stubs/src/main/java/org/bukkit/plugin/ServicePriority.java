// Stand-in for the Bukkit API (org.bukkit.plugin.ServicePriority): the one priority Quickchat names.
package org.bukkit.plugin;

public enum ServicePriority {
    Normal
}
