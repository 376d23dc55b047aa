/*
 * Exercises per-player chat and PM toggles, the staff mute menu, console mutechat and clearchat on
 * one server started once for the class. Each test joins its own players, so settings left by one
 * test don't land on another test's names. The global and PM mutes are shared, so they get
 * switched back before a test ends. Menu slots are clicked by number, and a second click in the
 * same menu waits out the click cooldown first, because clicks inside it are ignored.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /chatsettings, /quickchat chattoggle and msgtoggle, the /mutechat menu and console mutechat, /clearchat. */
class ChatControlTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        prepare("chat-control");
        start();
    }

    @Test
    void chatSettingsMenuTogglesChatAndPrivateMessages() {
        join("Ann", "Ben");
        List<String> out = run("chat Ben /chatsettings");
        assertTrue(out.containsAll(List.of("[Ben menu] §8Chat Settings",
                "  11: OAK_SIGN §bGlobal Chat: §aEnabled | §7Click to show or hide global chat.",
                "  15: PAPER §bPrivate Messages: §aEnabled | §7Click to allow or block private messages.",
                "[Ben sound] UI_BUTTON_CLICK")), joined(out));

        // Slot 11 turns Ben's global chat off, so Ann's line reaches only Ann herself and Ben's
        // own message is refused. The "[Ben" prefix catches both his chat and menu lines, which
        // proves he received no chat.
        out = run("click Ben 11", "chat Ann hello ben", "chat Ben can I talk");
        // A click refills the open menu in place; the player sees it at once.
        assertEquals(List.of("[Ben] §7Global chat: §cDisabled", "[Ben menu] §8Chat Settings",
                "[Ben] §cYou cannot send messages because you have global chat disabled."), linesOf(out, "[Ben"), joined(out));
        assertTrue(out.contains("  11: OAK_SIGN §bGlobal Chat: §cDisabled | §7Click to show or hide global chat."), joined(out));
        assertTrue(out.contains(chatLine("Ann", "Ann", "§7hello ben")) && !received(out, "Ann", "can I talk"), joined(out));

        waitClickCooldown();
        // Slot 15 turns Ben's PMs off. Ann is made op only for the second /msg and loses it after,
        // so the first /msg shows the refusal and the second shows the bypass.
        out = run("click Ben 15", "chat Ann /msg Ben psst", "op Ann", "chat Ann /msg Ben admin", "op Ann false");
        assertTrue(out.contains("  15: PAPER §bPrivate Messages: §cDisabled | §7Click to allow or block private messages."), joined(out));
        assertTrue(out.contains("[Ben] §7Private messages: §cDisabled"), joined(out));
        assertTrue(out.contains("[Ann] §cThe player Ben has private messages disabled."), joined(out));
        // The mute bypass still reaches a player who turned PMs off.
        assertTrue(!received(out, "Ben", "psst") && out.contains("[Ben] §bAnn §3-> §bBen§7: §fadmin"), joined(out));
        run("close Ben");
    }

    @Test
    void chatToggleAndMsgToggleCommands() {
        join("Cid", "Dee");
        // Dee is first refused while the node is set false, then given it back. The second
        // chattoggle and the msgtoggle then both switch her settings off, and Cid's chat and PM
        // never reach her.
        List<String> out = run("perm Dee quickchat.chattoggle false", "chat Dee /quickchat chattoggle", "perm Dee quickchat.chattoggle",
                "chat Dee /quickchat chattoggle", "chat Dee /quickchat msgtoggle", "chat Cid after toggle", "chat Cid /msg Dee pm");
        assertEquals(List.of("[Dee] §cYou don't have permission to do that.", "[Dee] §7Global chat: §cDisabled",
                "[Dee] §7Private messages: §cDisabled"), linesOf(out, "[Dee"), joined(out));
        assertTrue(out.contains("[Cid] §cThe player Dee has private messages disabled."), joined(out));

        // Another player's toggles need the admin nodes; the console has them.
        out = run("chat Cid /quickchat chattoggle Dee", "quickchat chattoggle Dee", "quickchat msgtoggle Dee",
                "quickchat msgtoggle Nobody", "chat Cid back on", "chat Cid /msg Dee pm");
        assertEquals(List.of("[console] §aGlobal chat of Dee: §aEnabled", "[console] §aPrivate messages of Dee: §aEnabled",
                "[console] §cJugador no encontrado."), linesOf(out, "[console] §"), joined(out));
        assertTrue(out.contains("[Cid] §cYou don't have permission to do that."), joined(out));
        assertTrue(out.contains(chatLine("Dee", "Cid", "§7back on")) && out.contains("[Dee] §bCid §3-> §bDee§7: §fpm"), joined(out));
    }

    @Test
    void muteChatMenuAndConsoleToggleBlockChatForNonBypassPlayers() {
        // Only op Fay may open the mute menu, and both of its slots start ENABLED on green wool.
        run("join Eli", "join Fay", "op Fay");
        List<String> out = run("chat Eli /mutechat", "chat Fay /mutechat");
        assertEquals(List.of("[Eli] §cYou don't have permission to do that."), linesOf(out, "[Eli"), joined(out));
        assertTrue(out.containsAll(List.of("[Fay menu] §8Chat Mute Control",
                "  11: GREEN_WOOL §aGlobal Chat: ENABLED | §7Click to mute",
                "  13: BARRIER §c§lClear Chat | §7Click to clear global chat",
                "  15: GREEN_WOOL §aPrivate Messages: ENABLED | §7Click to mute")), joined(out));

        // Muting through slot 11 refuses non-bypass Eli but lets op Fay's line through. After the
        // cooldown, slot 15 mutes PMs, then the console command unmutes global chat so Eli can
        // chat again. Output from both batches is gathered in out so that the checks below see
        // everything.
        out = run("click Fay 11", "chat Eli muted words", "chat Fay staff words");
        waitClickCooldown();
        out.addAll(run("click Fay 15", "chat Eli /msg Fay pm", "close Fay", "quickchat mutechat", "chat Eli free again"));
        // Put the PM mute back before asserting, so a failure leaves the other tests a clean server.
        waitClickCooldown();
        run("chat Fay /mutechat", "click Fay 15", "close Fay");
        assertTrue(out.contains("[Eli] §c§l[CHAT] §cGlobal chat has been muted by an administrator."), joined(out));
        assertTrue(out.contains("  11: RED_WOOL §cGlobal Chat: MUTED | §7Click to enable"), joined(out));
        assertTrue(out.contains("[Eli] §c§l[CHAT] §cGlobal chat is currently muted."), joined(out));
        assertTrue(!received(out, "Fay", "muted words") && out.contains(chatLine("Eli", "Fay", "§7staff words")), joined(out));
        assertTrue(out.containsAll(List.of("[Fay] §cPrivate messages have been disabled.",
                "  15: RED_WOOL §cPrivate Messages: MUTED | §7Click to enable",
                "[Eli] §c[PM] Private messages are currently disabled.",
                "[console] §a§l[CHAT] §aGlobal chat has been unmuted.")), joined(out));
        assertTrue(out.contains(chatLine("Fay", "Eli", "§7free again")), joined(out));
    }

    @Test
    void clearChatPushesBlankLinesExceptForBypassPlayers() {
        run("join Gil", "join Hue", "op Hue");
        // Gil is refused, then the console clears chat. Gil gets exactly 100 lines holding a
        // single space, followed by the broadcast as his last line. Op Hue gets only the bypass
        // notice and the broadcast.
        List<String> out = run("chat Gil /clearchat", "clearchat");
        await(out, "[console] §a§l[CHAT] §aGlobal chat has been cleared by an administrator.", "");
        List<String> gil = linesOf(out, "[Gil");
        assertEquals("[Gil] §cYou don't have permission to do that.", gil.get(0), joined(out));
        assertEquals(100, gil.stream().filter(l -> l.equals("[Gil]  ")).count(), joined(out));
        assertEquals("[Gil] §a§l[CHAT] §aGlobal chat has been cleared by an administrator.", gil.get(gil.size() - 1));
        assertEquals(List.of("[Hue] §a§l[CHAT] §aGlobal chat was cleared, but you bypassed it.",
                "[Hue] §a§l[CHAT] §aGlobal chat has been cleared by an administrator."), linesOf(out, "[Hue"), joined(out));
    }
}
