// Stand-in for the Bukkit API (org.bukkit.entity.EntityType): the constants Quickchat names.
package org.bukkit.entity;

public enum EntityType {
    TEXT_DISPLAY,
    WITHER
}
