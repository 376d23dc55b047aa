/*
 * Checks how one public chat line is built and where it goes, on a server started once with six
 * players. Alice is in the admin group with the colour node, Carol is in vip and Dave is op. Each
 * test uses chat(), which fails unless exactly one line reaches the given receiver. The test then
 * compares that line with the expected text, hover and click events, and looks at the console,
 * Discord and sound lines in the same output.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Public chat on the Spigot event: group formats from LuckPerms groups, hover and click, colour
 * permission and colour syntax, text filters, mentions, the console line, the PlaceholderAPI
 * expansion and the DiscordSRV relay.
 */
class ChatTest extends ServerTest {

    /**
     * Alice's admin-format prefix and name exactly as a receiver gets them. ALICE_EVENTS holds the
     * two hover and click pairs that follow her message, one for the prefix and one for the name,
     * both suggesting /msg Alice.
     */
    private static final String ALICE = "§f§f§c[Admin] §f§cAlice§f§7: §f";
    private static final String ALICE_EVENTS = " {hover: §f§f§cServer administrator} {click: SUGGEST_COMMAND /msg Alice }"
            + " {hover: §f§f§7Click to message §fAlice} {click: SUGGEST_COMMAND /msg Alice }";

    @BeforeAll
    static void startServer() throws Exception {
        prepare("chat");
        // Without a colour of its own the name takes the group's colour.
        set("config.yml", "default-global.name", "%player_name%");
        set("config.yml", "console-log-format", "[CHATLOG]%quickchat_msg_status% %player_name%: {message}");
        start();
        join("Alice", "Bob", "Carol", "Dave", "Steve", "Steven");
        run("group Alice admin", "group Carol vip &6VIP", "perm Alice quickchat.colors", "op Dave");
    }

    /**
     * Returns the whole output rather than the single line, so callers can also check console,
     * Discord, sound and action-bar lines.
     */
    private static List<String> chat(String player, String text, String receiver) {
        List<String> out = run("chat " + player + " " + text);
        List<String> lines = linesOf(out, "[" + receiver + "] ");
        assertEquals(1, lines.size(), joined(out));
        return out;
    }

    @Test
    void groupFormatWithHoverAndClickConsoleLineAndDiscordRelay() {
        List<String> out = chat("Alice", "hello", "Bob");
        String text = joined(out);
        assertEquals("[Bob] " + ALICE + "§fhello" + ALICE_EVENTS, linesOf(out, "[Bob] ").get(0), text);
        // The console line fills %quickchat_msg_status% with Alice's PM state, and no line in the
        // default <Alice> form is printed.
        assertTrue(out.contains("[console] [CHATLOG]§aEnabled Alice: hello"), text);
        assertTrue(out.contains("[discord] Alice: hello"), text);
        assertTrue(out.stream().noneMatch(l -> l.contains("<Alice>")), text);
        // A group without a format of its own: the global one, the name in the colour of the group's display name.
        out = chat("Carol", "hi", "Bob");
        assertEquals("[Bob] §f§f§6Carol§f§7: §f§7hi {hover: §f§f§7Click to message §fCarol} {click: SUGGEST_COMMAND /msg Carol }",
                linesOf(out, "[Bob] ").get(0), joined(out));
    }

    @Test
    void placeholderExpansionFollowsThePlayersSetting() {
        // Carol's PMs are turned off only around her one chat line and turned back on before the
        // assertion. The shared server is left as it was even if the check fails.
        run("qchat msgtoggle Carol");
        List<String> out = run("chat Carol hi");
        run("qchat msgtoggle Carol");
        assertTrue(out.contains("[console] [CHATLOG]§cDisabled Carol: hi"), joined(out));
    }

    @Test
    void colourCodesHexGradientAndRainbowNeedTheColourPermission() {
        String typed = "&cred &#00ff00green <gradient:ff0000:0000ff>abc</gradient> <rainbow>ab</rainbow>";
        // Alice's codes are rendered. The gradient over abc runs from ff0000 through 800080 to
        // 0000ff, and the rainbow over two letters gives ff0000 then 00ffff. Bob lacks the node,
        // so his codes and tags are stripped and his text stays in §7.
        List<String> out = chat("Alice", typed, "Bob");
        assertEquals("[Bob] " + ALICE + "§cred §x§0§0§f§f§0§0green §x§f§f§0§0§0§0a§x§8§0§0§0§8§0b§x§0§0§0§0§f§fc "
                + "§x§f§f§0§0§0§0a§x§0§0§f§f§f§fb" + ALICE_EVENTS, linesOf(out, "[Bob] ").get(0), joined(out));
        out = chat("Bob", typed, "Alice");
        assertEquals(chatLine("Alice", "Bob", "§7red green abc ab"), linesOf(out, "[Alice] ").get(0), joined(out));
    }

    @Test
    void capsAndRepeatFiltersUnlessBypassed() {
        // HELLO THERE is lowered to hello there. In OK heyyyyyy the six y become three and OK
        // keeps its case.
        List<String> out = chat("Bob", "HELLO THERE", "Alice");
        assertEquals(chatLine("Alice", "Bob", "§7hello there"), linesOf(out, "[Alice] ").get(0), joined(out));
        out = chat("Bob", "OK heyyyyyy", "Alice");
        assertEquals(chatLine("Alice", "Bob", "§7OK heyyy"), linesOf(out, "[Alice] ").get(0), joined(out));
        // Operators hold quickchat.bypass.textfilters.
        out = chat("Dave", "LOUDDDDD", "Alice");
        assertEquals(chatLine("Alice", "Dave", "§7LOUDDDDD"), linesOf(out, "[Alice] ").get(0), joined(out));
    }

    @Test
    void mentionHighlightsTheNameAndNotifiesOnlyThatPlayer() {
        // Only @Bob is highlighted, and only Bob gets the sound and action bar. @Nobody matches no
        // player and @Alice is the sender herself.
        List<String> out = chat("Alice", "hi @Bob and @Nobody @Alice", "Bob");
        String text = joined(out);
        assertEquals("[Bob] " + ALICE + "§fhi §a§l@Bob§f and @Nobody @Alice" + ALICE_EVENTS, linesOf(out, "[Bob] ").get(0), text);
        assertEquals(List.of("[Bob sound] BLOCK_NOTE_BLOCK_PLING"), linesOf(out, "[Bob sound] "), text);
        assertEquals(List.of("[Bob actionbar] §e§lYou were mentioned by Alice!"), linesOf(out, "[Bob actionbar] "), text);
        assertTrue(linesOf(out, "[Alice sound] ").isEmpty() && linesOf(out, "[Carol sound] ").isEmpty(), text);
        // A name that starts another name highlights only itself; after each mention the sender's colour returns.
        out = chat("Bob", "@Steve and @Steven both", "Alice");
        assertEquals(chatLine("Alice", "Bob", "§a§l@Steve§7 and §a§l@Steven§7 both"), linesOf(out, "[Alice] ").get(0), joined(out));
        assertEquals(List.of("[Steven sound] BLOCK_NOTE_BLOCK_PLING"), linesOf(out, "[Steven sound] "), joined(out));
        out = chat("Alice", "hi @Bob and @Steve, welcome", "Carol");
        assertEquals("[Carol] " + ALICE + "§fhi §a§l@Bob§f and §a§l@Steve§f, welcome" + ALICE_EVENTS, linesOf(out, "[Carol] ").get(0), joined(out));
        out = chat("Alice", "&chi @Bob red again", "Carol");
        assertEquals("[Carol] " + ALICE + "§chi §a§l@Bob§c red again" + ALICE_EVENTS, linesOf(out, "[Carol] ").get(0), joined(out));
    }
}
