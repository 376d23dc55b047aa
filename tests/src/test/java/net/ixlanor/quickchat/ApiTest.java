/*
 * Drives the plug-in's public API on a test server with Alice, Bob and Dave, who is made op. The
 * instance from Bukkit's services manager must be the same one QuickchatAPIProvider hands out.
 * Every setter and send goes through onMain, while getters are called straight from the test
 * thread. What players then receive is read back from run() and takeOutput(). After server.stop
 * the provider must return null.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.ixlanor.quickchat.api.QuickchatAPI;
import net.ixlanor.quickchat.api.QuickchatAPIProvider;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

/** QuickchatAPI as another plug-in gets and calls it, on the server thread. */
class ApiTest extends ServerTest {

    /**
     * Runs the supplier through the test scheduler's runNow and hands back its value. The
     * one-element array carries the result out of the lambda, which can't assign a local. The
     * array is read right after runNow, so this relies on runNow finishing the call before it
     * returns.
     */
    private static <T> T onMain(Supplier<T> call) {
        Object[] result = new Object[1];
        server.getScheduler().runNow(() -> result[0] = call.get());
        @SuppressWarnings("unchecked")
        T value = (T) result[0];
        return value;
    }

    @Test
    void serviceAndProviderAnswerAndChangeWhatPlayersGet() throws Exception {
        prepare("api");
        start();
        join("Alice", "Bob", "Dave");
        run("op Dave");
        QuickchatAPI api = Bukkit.getServicesManager().getRegistration(QuickchatAPI.class).getProvider();
        assertSame(api, QuickchatAPIProvider.getAPI());
        Player alice = Bukkit.getPlayerExact("Alice");
        Player bob = Bukkit.getPlayerExact("Bob");
        UUID bobId = bob.getUniqueId();

        // With global chat muted, non-op Bob's line is refused with the muted notice and Alice
        // receives nothing. Chat is unmuted at once so that the colour check below can reach
        // Alice.
        onMain(() -> { api.setGlobalChatMuted(true); return null; });
        List<String> out = run("chat Bob hi");
        String text = joined(out);
        assertTrue(api.isGlobalChatMuted(), text);
        assertEquals(List.of("[Bob] §c§l[CHAT] §cGlobal chat is currently muted."), linesOf(out, "[Bob] "), text);
        assertTrue(linesOf(out, "[Alice] ").isEmpty(), text);
        onMain(() -> { api.setGlobalChatMuted(false); return null; });

        // The colour is stored as the raw &b code and the getter returns it as is, while Alice's
        // received line shows it rendered as §b.
        onMain(() -> { api.setPlayerChatColor(bobId, "&b"); return null; });
        assertEquals("&b", api.getPlayerChatColor(bob));
        out = run("chat Bob hi");
        assertEquals(List.of(chatLine("Alice", "Bob", "§bhi")), linesOf(out, "[Alice] "), joined(out));

        // Draining the buffer first leaves only the PM lines for the next takeOutput.
        // sendPrivateMessage returns true on delivery and false once Bob has PMs disabled.
        server.takeOutput();
        assertTrue(onMain(() -> api.sendPrivateMessage(alice, bob, "psst")));
        out = server.takeOutput();
        assertTrue(out.contains("[Bob] §bAlice §3-> §bBob§7: §fpsst"), joined(out));
        onMain(() -> { api.setPlayerPmsDisabled(bobId, true); return null; });
        assertTrue(api.isPlayerPmsDisabled(bobId));
        assertFalse(onMain(() -> api.sendPrivateMessage(alice, bob, "again")));
        out = server.takeOutput();
        assertEquals(List.of("[Alice] §cThe player Bob has private messages disabled."), linesOf(out, "[Alice] "), joined(out));
        // Setting the same mute twice must still leave private messages muted.
        onMain(() -> { api.setPrivateMessagesMuted(true); api.setPrivateMessagesMuted(true); return null; });
        assertTrue(api.isPrivateMessagesMuted());

        // Bob's chat is disabled, yet his /ignore command still takes effect, as the check on
        // ignoring shows.
        onMain(() -> { api.setPlayerChatDisabled(bobId, true); return null; });
        assertTrue(api.isPlayerChatDisabled(bobId));
        run("chat Bob /ignore Alice", "chat Dave /staffchat");
        assertTrue(api.isPlayerIgnoring(bobId, alice.getUniqueId()));
        assertTrue(api.isStaffChatToggled(Bukkit.getPlayerExact("Dave")));
        server.takeOutput();
        onMain(() -> { api.sendStaffMessage(alice, "staff only"); return null; });
        out = server.takeOutput();
        assertTrue(out.contains("[Dave] §8[§cStaff§8] §cAlice: §fstaff only"), joined(out));
        assertTrue(linesOf(out, "[Bob] ").isEmpty(), joined(out));

        server.stop();
        assertNull(QuickchatAPIProvider.getAPI());
    }
}
