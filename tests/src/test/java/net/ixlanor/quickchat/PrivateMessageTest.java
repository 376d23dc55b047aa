/*
 * Starts one server with world isolation on and tests private messages, replies, social spy, staff
 * chat, ignore lists and per-world isolation through console commands that make players join,
 * chat, change worlds and gain permissions. All tests share that server and its state, so each
 * test uses its own player names. Where a test registers a listener, ops a player or moves
 * players, it undoes that before returning. Assertions filter the captured output by player
 * prefix, so the order of lines each player gets is checked exactly.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /msg and /r, /spy, /staffchat, /ignore and world isolation, on one server (isolation of world_nether on). */
class PrivateMessageTest extends ServerTest {

    /**
     * JUnit runs this once for the class. The isolation key is written into the data folder before
     * start, so the server boots with isolation on.
     */
    @BeforeAll
    static void startServer() throws Exception {
        prepare("private-messages");
        set("world-isolation.yml", "enabled", true);
        start();
    }

    /** Cancels a PM holding "secret" and rewrites "swap" to "swapped", as another plug-in would. */
    public static class Rewriter implements Listener {
        @EventHandler
        public void onPrivateMessage(PrivateMessageEvent event) {
            // A cancelled event leaves no line for either side. Only the exact message "swap" is
            // rewritten, so "my swap" would pass unchanged.
            if (event.getMessage().contains("secret")) {
                event.setCancelled(true);
            } else if (event.getMessage().equals("swap")) {
                event.setMessage("swapped");
            }
        }
    }

    @Test
    void msgAndReplyDeliverWithSoundAndPassThroughTheEvent() {
        run("join Alice", "join Bob");
        // Bob's /r reaches Alice without a name because she messaged him last.
        List<String> out = run("chat Alice /msg Bob hello there", "chat Bob /r back");
        // The orb pickup sound plays only for the receiver: Alice hears it after Bob's reply, Bob
        // after Alice's first message, and a sender's own copy has no sound.
        assertEquals(List.of("[Alice] §bAlice §3-> §bBob§7: §fhello there", "[Alice] §bBob §3-> §bAlice§7: §fback",
                "[Alice sound] ENTITY_EXPERIENCE_ORB_PICKUP"), linesOf(out, "[Alice"), joined(out));
        assertEquals(List.of("[Bob] §bAlice §3-> §bBob§7: §fhello there", "[Bob sound] ENTITY_EXPERIENCE_ORB_PICKUP",
                "[Bob] §bBob §3-> §bAlice§7: §fback"), linesOf(out, "[Bob"), joined(out));

        Rewriter rewriter = new Rewriter();
        // The listener is registered under the Quickchat plug-in so it receives
        // PrivateMessageEvent. The finally block unregisters it even if run throws, so later tests
        // on the shared server see unchanged messages.
        Bukkit.getPluginManager().registerEvents(rewriter, Bukkit.getPluginManager().getPlugin("Quickchat"));
        try {
            out = run("chat Alice /msg Bob my secret", "chat Alice /msg Bob swap");
        } finally {
            HandlerList.unregisterAll(rewriter);
        }
        // The "my secret" message leaves no line for either player, and the rewritten text shows
        // on both the receiver's and the sender's copy.
        assertEquals(List.of("[Bob] §bAlice §3-> §bBob§7: §fswapped", "[Bob sound] ENTITY_EXPERIENCE_ORB_PICKUP"),
                linesOf(out, "[Bob"), joined(out));
        assertEquals(List.of("[Alice] §bAlice §3-> §bBob§7: §fswapped"), linesOf(out, "[Alice"), joined(out));

        // Without quickchat.colors the sender's codes are stripped; with it they are parsed.
        out = run("chat Alice /msg Bob &cred", "op Alice", "chat Alice /msg Bob &cred", "op Alice false");
        // Each delivery is followed by Bob's sound line, so two messages give four lines.
        // De-opping Alice at the end keeps op from carrying into other tests on this server.
        assertEquals(List.of("[Bob] §bAlice §3-> §bBob§7: §fred", "[Bob sound] ENTITY_EXPERIENCE_ORB_PICKUP",
                "[Bob] §bAlice §3-> §bBob§7: §f§cred", "[Bob sound] ENTITY_EXPERIENCE_ORB_PICKUP"),
                linesOf(out, "[Bob"), joined(out));
    }

    @Test
    void msgAndReplyErrorPaths() {
        run("join Cleo", "join Dora");
        // Each command reaches one error path in order: unknown player, self, no message text, /r
        // without text, /r with nobody to reply to, and msg sent from the console.
        List<String> out = run("chat Cleo /msg Zed hi", "chat Cleo /msg Cleo hi", "chat Cleo /msg Dora",
                "chat Cleo /r", "chat Cleo /r anyone?", "msg Dora hi");
        assertEquals(List.of("[Cleo] §cPlayer §eZed §cis not online.",
                "[Cleo] §cYou can't send a private message to yourself.",
                "[Cleo] §cUsage: §e/msg <player> <message>",
                "[Cleo] §cUsage: §e/r <message>",
                "[Cleo] §cYou have nobody to reply to."), linesOf(out, "[Cleo"), joined(out));
        // The console has no player to send from, so its msg is refused. Dora gets no line from
        // any of these attempts.
        assertTrue(out.contains("[console] §cOnly players can use this command."), joined(out));
        assertTrue(linesOf(out, "[Dora").isEmpty(), joined(out));
    }

    @Test
    void spySeesOthersPrivateMessagesUntilToggledOff() {
        run("join Eve", "join Finn", "join Gus", "op Gus");
        // Eve is not op, so her /spy is refused. Gus turns spy on, sees "first", turns it off,
        // then misses "second".
        List<String> out = run("chat Eve /spy", "chat Gus /spy", "chat Eve /msg Finn first",
                "chat Gus /spy", "chat Eve /msg Finn second");
        assertEquals(List.of("[Eve] §cYou don't have permission to do that.", "[Eve] §bEve §3-> §bFinn§7: §ffirst",
                "[Eve] §bEve §3-> §bFinn§7: §fsecond"), linesOf(out, "[Eve"), joined(out));
        assertEquals(List.of("[Gus] §aSocial spy enabled.", "[Gus] §c[Spy] Eve -> Finn: first",
                "[Gus] §cSocial spy disabled."), linesOf(out, "[Gus"), joined(out));
    }

    @Test
    void staffChatTogglesAndSendsOneShotMessagesToStaffOnly() {
        run("join Hal", "join Ivy", "op Hal");
        // The staff chat prefix is shared by every staff line, and the message text is appended
        // after it.
        String line = "§8[§cStaff§8] §cHal: §f";
        // With the toggle on, plain chat goes to staff. /staffchat followed by text sends once
        // without changing the toggle, which is why "quick note" arrives after staff chat was
        // disabled.
        List<String> out = run("chat Hal /staffchat", "chat Hal meeting now", "chat Hal /staffchat",
                "chat Hal /staffchat quick note", "chat Ivy /staffchat hello");
        assertEquals(List.of("[Hal] §aStaff chat enabled: your messages now go to staff only.",
                "[Hal] " + line + "meeting now",
                "[Hal] §cStaff chat disabled: your messages go to public chat again.",
                "[Hal] " + line + "quick note"), linesOf(out, "[Hal"), joined(out));
        // The console also receives staff chat.
        assertTrue(out.contains("[console] " + line + "meeting now"), joined(out));
        assertEquals(List.of("[Ivy] §cYou don't have permission to do that."), linesOf(out, "[Ivy"), joined(out));
        // Toggled off again: Hal's chat is public and Ivy sees it.
        out = run("chat Hal public again");
        assertTrue(out.contains(chatLine("Ivy", "Hal", "§7public again")), joined(out));
    }

    @Test
    void ignoreBlocksChatAndPrivateMessagesUntilUnignored() {
        // join waits for each player's own join line, so their stored ignore data has loaded
        // before /ignore runs.
        join("Jon", "Kim", "Lee");
        run("op Lee");
        // Walks /ignore through the empty list, a first add, a duplicate, self, Lee (who is op and
        // can't be ignored) and the final listing.
        List<String> out = run("chat Kim /ignore", "chat Kim /ignore Jon", "chat Kim /ignore Jon", "chat Kim /ignore Kim",
                "chat Kim /ignore Lee", "chat Kim /ignore");
        assertEquals(List.of("[Kim] §7You are not ignoring anyone.",
                "[Kim] §aYou are now ignoring §eJon§a.",
                "[Kim] §cYou are already ignoring §eJon§c.",
                "[Kim] §cYou can't ignore yourself.",
                "[Kim] §cThat player can't be ignored.",
                "[Kim] §6§lIgnored players:",
                "[Kim] §8- §eJon §8(§aonline§8)"), linesOf(out, "[Kim"), joined(out));

        // Jon's public chat is hidden only from Kim, so Lee still sees it. Jon's private message
        // to Kim is refused, with the reason sent to Jon.
        out = run("chat Jon can you hear me", "chat Jon /msg Kim psst");
        assertTrue(linesOf(out, "[Kim").isEmpty(), joined(out));
        assertTrue(out.contains(chatLine("Lee", "Jon", "§7can you hear me")), joined(out));
        assertTrue(out.contains("[Jon] §cYou can't send private messages to §eKim§c: they are ignoring you."), joined(out));

        // The second /unignore reports that Jon is not on the list. After that, Jon's message
        // reaches Kim again, with sound.
        out = run("chat Kim /unignore Jon", "chat Kim /unignore Jon", "chat Jon /msg Kim psst");
        assertEquals(List.of("[Kim] §aYou are no longer ignoring §eJon§a.", "[Kim] §cYou are not ignoring §eJon§c.",
                "[Kim] §bJon §3-> §bKim§7: §fpsst", "[Kim sound] ENTITY_EXPERIENCE_ORB_PICKUP"), linesOf(out, "[Kim"), joined(out));

        // A name not online is looked up as an offline player off the main thread.
        out = run("chat Kim /ignore Ghost");
        // The lookup finishes on a later tick, so await keeps collecting output until any Kim line
        // appears; empty text matches every line.
        await(out, "[Kim", "");
        assertEquals(List.of("[Kim] §aYou are now ignoring §eGhost§a."), linesOf(out, "[Kim"), joined(out));
    }

    @Test
    void isolatedWorldKeepsChatAndPrivateMessagesInside() {
        // Only Ned moves into world_nether; Max and Oli stay in world.
        run("join Max", "join Ned", "join Oli", "world Ned world_nether");
        List<String> out = run("chat Max overworld", "chat Ned nether", "chat Max /msg Ned hey", "chat Ned /msg Max hey");
        // Isolation works both ways: Ned misses the overworld chat while Oli gets it, and Max
        // misses the nether chat while Ned sees his own.
        assertTrue(!received(out, "Ned", "overworld") && out.contains(chatLine("Oli", "Max", "§7overworld")), joined(out));
        assertTrue(!received(out, "Max", "nether") && out.contains(chatLine("Ned", "Ned", "§7nether")), joined(out));
        String blocked = "§c[Chat] You cannot send private messages to players outside your world.";
        assertTrue(out.contains("[Max] " + blocked) && out.contains("[Ned] " + blocked), joined(out));

        // Same isolated world: chat and PMs go through; the bypass permission crosses worlds.
        out = run("world Max world_nether", "chat Max /msg Ned hey", "chat Ned together", "perm Oli quickchat.bypass.worldisolation",
                "chat Oli /msg Ned from outside");
        assertTrue(out.contains("[Ned] §bMax §3-> §bNed§7: §fhey"), joined(out));
        assertTrue(out.contains(chatLine("Max", "Ned", "§7together")), joined(out));
        assertTrue(out.contains("[Ned] §bOli §3-> §bNed§7: §ffrom outside"), joined(out));
        // Both players go back to world, so later tests on the shared server start outside the
        // isolated world.
        run("world Max world", "world Ned world");
    }
}
