package net.ixlanor.quickchat.managers.bubbles;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Interface for chat bubble implementations.
 */
public interface ChatBubble {
    /**
     * Updates the bubble position
     *
     * @param location New location to position the bubble
     */
    void updateLocation(Location location);

    /**
     * Mounts the bubble entity on a player
     *
     * @param player Player to mount on
     * @param heightOffset Height offset above the player's head
     */
    void mountOn(Player player, double heightOffset);

    /**
     * Removes the bubble entity
     */
    void remove();
}
