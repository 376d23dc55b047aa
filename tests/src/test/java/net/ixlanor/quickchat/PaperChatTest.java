/*
 * Starts a server with Paper's chat event turned on and checks that public chat then gives the
 * same formatted line, hover and click parts as the Spigot path. The config key is written before
 * start, and run returns only the output printed during its own commands.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Public chat through Paper's AsyncChatEvent (event-priority.use-paper-event: true). */
class PaperChatTest extends ServerTest {

    @Test
    void paperEventGivesTheSameLineAsSpigot() throws Exception {
        prepare("paper-chat");
        set("config.yml", "event-priority.use-paper-event", true);
        start();
        List<String> banner = server.takeOutput();
        assertTrue(banner.stream().anyMatch(l -> l.contains("§7Event: §aAsyncChatEvent §7(Paper)")), joined(banner));
        run("join Alice", "join Bob", "group Alice admin");
        List<String> out = run("chat Alice hello");
        String text = joined(out);
        assertEquals(List.of("[Bob] §f§f§c[Admin] §f§fAlice§f§7: §f§fhello {hover: §f§f§cServer administrator} {click: SUGGEST_COMMAND /msg Alice }"
                + " {hover: §f§f§7Click to message §fAlice} {click: SUGGEST_COMMAND /msg Alice }"), linesOf(out, "[Bob] "), text);
        // The console chat log expects %luckperms_prefix% as literal, unexpanded text.
        assertTrue(out.contains("[console] [CHATLOG]%luckperms_prefix%Alice: hello"), text);
        assertTrue(out.stream().noneMatch(l -> l.contains("<Alice>")), text);
    }
}
