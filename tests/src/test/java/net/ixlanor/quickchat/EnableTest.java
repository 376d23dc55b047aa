/*
 * Starts a fresh server in each test, with start given the names of the plug-ins that test runs
 * without. Each test reads the startup output for the integrations banner or the error log, and
 * checks whether Bukkit reports Quickchat enabled.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Enabling with LuckPerms, without it, and without the soft dependencies PlaceholderAPI and DiscordSRV. */
class EnableTest extends ServerTest {

    /**
     * Each test starts its own server, so it is stopped after every test whatever the outcome.
     */
    @AfterEach
    void stopEach() {
        stopServer();
    }

    @Test
    void enablesWithLuckPermsAndPrintsItsBanner() throws Exception {
        prepare("enable");
        start();
        // The banner lists all three integrations in green.
        List<String> out = server.takeOutput();
        String text = joined(out);
        assertTrue(out.contains("[console] §8[§bQuickchat§8] §f§7Integrations: §aPlaceholderAPI§8, §aLuckPerms§8, §aDiscordSRV"), text);
        assertTrue(out.stream().anyMatch(l -> l.contains("Plugin enabled successfully")), text);
        assertTrue(Bukkit.getPluginManager().isPluginEnabled("Quickchat"), text);
    }

    @Test
    void withoutLuckPermsLogsItAndDisablesItself() throws Exception {
        prepare("enable-without-luckperms");
        // Without LuckPerms the plug-in logs a SEVERE line and its disable message, with no enable
        // line and no error trace. Bukkit no longer reports it enabled.
        start("LuckPerms");
        List<String> out = server.takeOutput();
        String text = joined(out);
        assertTrue(out.contains("[SEVERE] [Quickchat] LuckPerms not found! This plugin requires LuckPerms to function."), text);
        assertTrue(out.contains("[INFO] [Quickchat] Quickchat has been disabled!"), text);
        assertFalse(text.contains("Plugin enabled successfully"), text);
        assertFalse(text.contains("Error occurred while"), text);
        assertFalse(Bukkit.getPluginManager().isPluginEnabled("Quickchat"), text);
    }

    @Test
    void withoutPlaceholderApiAndDiscordSrvChatStillWorks() throws Exception {
        prepare("enable-without-softdepends");
        set("config.yml", "console-log-format", "[CHATLOG]%quickchat_chat_status% %player_name%: {message}");
        // Both missing soft dependencies show red in the banner.
        start("PlaceholderAPI", "DiscordSRV");
        List<String> banner = server.takeOutput();
        assertTrue(banner.contains("[console] §8[§bQuickchat§8] §f§7Integrations: §cPlaceholderAPI§8, §aLuckPerms§8, §cDiscordSRV"),
                joined(banner));
        run("join Alice", "join Bob");
        // Bob still gets Alice's line in the plain default §7, and no [discord] line appears.
        List<String> out = run("chat Alice hello");
        String text = joined(out);
        assertEquals(List.of(chatLine("Bob", "Alice", "§7hello")), linesOf(out, "[Bob] "), text);
        // Without PlaceholderAPI only the player's own name is filled in.
        assertTrue(out.contains("[console] [CHATLOG]%quickchat_chat_status% Alice: hello"), text);
        assertTrue(linesOf(out, "[discord]").isEmpty(), text);
    }
}
