// Stand-in for the Bukkit API (org.bukkit.entity.Player): only the members Quickchat calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;
import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender, Audience {

    @Override
    String getName();

    @Override
    UUID getUniqueId();

    String getDisplayName();

    InetSocketAddress getAddress();

    void updateInventory();

    void playSound(Location location, Sound sound, float volume, float pitch);

    void playSound(Location location, String sound, float volume, float pitch);

    Spigot spigot();

    /** Component messages; the server subclasses this and overrides the methods. */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, UUID sender, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
