// Stand-in for the Bukkit API (org.bukkit.Sound): the sounds Quickchat, its bundled YAML and the tests name.
package org.bukkit;

public enum Sound {
    BLOCK_NOTE_BLOCK_PLING,
    ENTITY_EXPERIENCE_ORB_PICKUP,
    ENTITY_PLAYER_LEVELUP,
    ENTITY_VILLAGER_NO,
    UI_BUTTON_CLICK
}
