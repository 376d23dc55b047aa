/*
 * Starts one server with announcements every second, the boss bar on in red and one-second chat
 * bubbles, then checks each timed feature from the console output. The announcement tests share
 * the running timer, so the first test turns announcements off and back on before returning. Tests
 * quit the players they join. The boss bar test reloads the config with the bar off, which lasts
 * for any test that runs after it.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Announcements on their timer, the boss bar and chat bubbles: the jobs that run on time. */
class TimedFeaturesTest extends ServerTest {

    /**
     * Prefix of the welcome announcement; the player's name follows it.
     */
    private static final String WELCOME = "§6§lQuickchat §7» §fWelcome, §e";

    @BeforeAll
    static void startServer() throws Exception {
        prepare("timed");
        set("announcements.yml", "enabled", true);
        set("announcements.yml", "interval", 1);
        set("config.yml", "bossbar.enabled", true);
        set("config.yml", "bossbar.color", "RED");
        set("config.yml", "chat-bubbles.duration-seconds", 1);
        start();
    }

    @Test
    void announcementsGoOutOnTheTimerButNotToPlayersWithChatOff() {
        // join keeps adding output to seen, so announcements that go out while players join are
        // kept for the awaits below.
        List<String> seen = join("Ann", "Ned");
        // Ned's global chat is turned off, so later announcements must skip him.
        server.console("qchat chattoggle Ned");
        assertEquals("[Ann] " + WELCOME + "Ann§f! Have fun.", await(seen, "[Ann] ", "Welcome"));
        assertEquals("[Ann] §f§6§lQuickchat §7» §fType §e/msg <player> <message> §fto talk in private."
                + " {hover: §7Example: §e/msg Steve hello}", await(seen, "[Ann] ", "/msg <player>"));
        assertTrue(await(seen, "[Ann] ", "/chatsettings").endsWith("{click: RUN_COMMAND /chatsettings}"));
        await(seen, "[Ann sound] ", "UI_BUTTON_CLICK");
        // Only lines after the toggle confirmation are checked for Ned, since earlier
        // announcements may have reached him.
        List<String> afterToggle = seen.subList(seen.indexOf("[console] §aGlobal chat of Ned: §cDisabled"), seen.size());
        assertTrue(!received(afterToggle, "Ned", "Quickchat §7»"), joined(seen));

        // Toggled off, the timer stops; "next" still sends one at once.
        assertTrue(run("qchat announcements toggle").contains("[console] §cAnnouncements disabled."));
        // With the timer off, Ann gets no line during the wait.
        List<String> quiet = run("wait 30");
        assertTrue(linesOf(quiet, "[Ann] ").isEmpty(), joined(quiet));
        List<String> next = run("qchat announcements next");
        // await collects output until any Ann line appears, and only then is the count checked to
        // be exactly one.
        await(next, "[Ann] ", "");
        assertTrue(next.contains("[console] §aThe next announcement has been sent."), joined(next));
        assertEquals(1, linesOf(next, "[Ann] ").size(), joined(next));
        assertTrue(run("qchat announcements toggle").contains("[console] §aAnnouncements enabled."));
        run("quit Ann", "quit Ned");
    }

    @Test
    void announcementsCommandShowsStatusAndListAndNeedsAdmin() {
        List<String> out = run("qchat announcements", "qchat announcements list", "qchat announcements what",
                "join Pia", "chat Pia /qchat announcements toggle", "quit Pia");
        String all = joined(out);
        // The middle of the status line is not pinned; only its tail, with three messages and the
        // one-second interval, is checked.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[console] §eAnnouncements: ")
                && l.endsWith(" §7- §f3 §7messages every §f1 §7seconds")), all);
        assertTrue(out.contains("[console] §6§lAnnouncements:"), all);
        // Previews are cut to 37 characters and "...".
        assertTrue(out.contains("[console] §e1. §f§6§lQuickchat §7» §fType §e/msg <play..."), all);
        // Exactly three numbered entries, matching the three messages in the status line.
        assertEquals(3, out.stream().filter(l -> l.matches("\\[console] §e\\d\\. .*")).count(), all);
        assertTrue(out.contains("[console] §eUsage: §f/qchat announcements <status|next|list|toggle>"), all);
        assertTrue(out.contains("[Pia] §cYou don't have permission to do that."), all);
        // Pia's toggle is refused, so no disabled notice appears and the timer keeps running for
        // other tests.
        assertTrue(out.stream().noneMatch(l -> l.contains("Announcements disabled")), all);
    }

    @Test
    void bossBarFromConfigIsShownOnJoinAndRemovedOnQuit() throws Exception {
        List<String> out = run("join Bea", "quit Bea");
        // On join the bar shows its text with the configured RED colour, and quitting removes it.
        assertEquals(List.of("[Bea bossbar] §eMy server (RED, SOLID, 1.0)", "[Bea bossbar] removed: §eMy server"),
                linesOf(out, "[Bea bossbar] "));
        // Switched off by a reload, a player who joins gets no bar.
        set("config.yml", "bossbar.enabled", false);
        out = run("qchat reload", "join Bea", "quit Bea");
        assertTrue(linesOf(out, "[Bea bossbar] ").isEmpty(), joined(out));
    }

    @Test
    void chatBubbleRidesTheSpeakerAndGoesAfterItsDurationOrTheNextMessage() {
        List<String> seen = run("join Cal", "chat Cal first words");
        String spawned = await(seen, "[entity] ", " text: §ffirst words");
        // The entity id sits between the prefix and " text:", and later lines use it to identify
        // this bubble.
        String first = spawned.substring("[entity] ".length(), spawned.indexOf(" text:"));
        await(seen, "[entity] " + first, " rides Cal");

        // A second message replaces the bubble at once.
        seen.addAll(run("chat Cal second words"));
        // The second chat removes the first bubble within the same run, before its one-second
        // duration is up.
        assertTrue(seen.contains("[entity] " + first + " removed"), joined(seen));
        String second = await(seen, "[entity] ", " text: §fsecond words");
        second = second.substring("[entity] ".length(), second.indexOf(" text:"));

        // After its 1 s duration (checked each second) it is removed.
        await(seen, "[entity] " + second, " removed");
        run("quit Cal");
    }
}
