// Stand-in for the DiscordSRV plug-in (github.scarsz.discordsrv.DiscordSRV): its main class, with
// only the chat API that Quickchat's DiscordSrvHook calls. Instead of sending to Discord it prints
// "[discord] <player>: <message>" through the stand-in server's output.
package github.scarsz.discordsrv;

import org.bukkit.ChatColor;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {

    private static DiscordSRV plugin;

    public DiscordSRV() {
        plugin = this;
    }

    public static DiscordSRV getPlugin() {
        return plugin;
    }

    /** The game channel linked to the main Discord chat channel. */
    public String getMainChatChannel() {
        return "global";
    }

    /** Relays a player's game chat line to Discord, colour codes removed; a cancelled one is not sent. */
    public void processChatMessage(Player player, String message, String channel, boolean cancelled) {
        if (cancelled) {
            return;
        }
        ((CraftServer) getServer()).print("[discord] " + player.getName() + ": " + ChatColor.stripColor(message));
    }
}
