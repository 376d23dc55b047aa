/*
 * Drives the chat-colour and join-message menus and the console /chatcolors command on a server
 * started once for the class, with each test joining its own players. A menu choice is checked
 * twice: in the menu's redrawn items, and in the next chat line or join and leave line another
 * player receives. Menu clicks closer together than the cooldown are ignored, so tests call
 * waitClickCooldown between clicks that must count.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /chatcolors menu and its admin set/reset, the /joinmessage menu and themed join/leave lines. */
class MenuTest extends ServerTest {

    @BeforeAll
    static void startServer() throws Exception {
        prepare("menus");
        // An empty permission leaves a theme open to everyone, in the menu and when joining again.
        set("joinmessages/joinmessages.yml", "items.designs.classic.permission", "");
        start();
    }

    @Test
    void chatColorMenuSetsTheColourOfTheNextChatLine() {
        join("Ada", "Bea");
        // Ada is first refused while the node is set false. Given the node back, she sees the menu
        // with red at 11, orange at 14, bold at 29 and reset at 40.
        List<String> out = run("perm Ada quickchat.menucolors false", "chat Ada /chatcolors", "perm Ada quickchat.menucolors",
                "chat Ada /chatcolors");
        assertTrue(out.containsAll(List.of("[Ada] §cYou don't have permission to do that.", "[Ada] §7Choose your chat colour.",
                "[Ada menu] §8Chat Colors", "  11: RED_WOOL §cRed | §7Click to chat in §cred§7.",
                "  14: ORANGE_WOOL §x§f§f§8§8§0§0Orange | §7Click to chat in §x§f§f§8§8§0§0orange§7.",
                "  29: BOOK §f§lBold | §7Status: §cDisabled", "  40: BARRIER §cReset | §7Remove your chat colour and styles.")),
                joined(out));

        // Slot 11 sets red, plays the level-up sound and closes the menu. Bea then gets Ada's text
        // in §c.
        out = run("click Ada 11", "chat Ada in red");
        assertTrue(out.containsAll(List.of("[Ada] §aChat colour set to §cRed§a.", "[Ada sound] ENTITY_PLAYER_LEVELUP",
                "[Ada menu] closed")), joined(out));
        assertTrue(out.contains(chatLine("Bea", "Ada", "§cin red")), joined(out));

        // A colour with its own permission is refused; the reset slot clears the colour.
        waitClickCooldown();
        // Ada lacks quickchat.color.orange, so slot 14 is refused. After reset at slot 40 her text
        // is back to the default §7.
        out = run("chat Ada /chatcolors", "click Ada 14");
        assertTrue(out.contains("[Ada] §cYou need the permission §equickchat.color.orange§c for this colour."), joined(out));
        waitClickCooldown();
        out = run("chat Ada /chatcolors", "click Ada 40", "chat Ada plain again");
        assertTrue(out.contains("[Ada] §aYour chat colour has been reset."), joined(out));
        assertTrue(out.contains(chatLine("Bea", "Ada", "§7plain again")), joined(out));
    }

    @Test
    void losingAColoursPermissionKeepsTheStoredStyles() {
        join("Hal");
        // Hal turns bold on at slot 29, then after the cooldown picks orange at 14 and quits. With
        // the orange node gone he rejoins twice, and the menu must still show Bold enabled.
        run("perm Hal quickchat.menucolors", "perm Hal quickchat.color.orange", "perm Hal quickchat.style.bold",
                "chat Hal /chatcolors", "click Hal 29");
        waitClickCooldown();
        run("click Hal 14", "quit Hal", "perm Hal quickchat.color.orange false");
        join("Hal");
        run("quit Hal");
        join("Hal");
        List<String> out = run("chat Hal /chatcolors");
        assertTrue(out.containsAll(List.of("  14: ORANGE_WOOL §x§f§f§8§8§0§0Orange | §7Click to chat in §x§f§f§8§8§0§0orange§7.",
                "  29: BOOK §f§lBold | §7Status: §aEnabled")), joined(out));
    }

    @Test
    void menuClicksWithinHalfASecondAreIgnored() {
        join("Cal");
        run("op Cal");
        // Slot 31 comes right after 29, inside the cooldown, so Italic stays Disabled while Bold
        // turns on.
        List<String> out = run("chat Cal /chatcolors", "click Cal 29", "click Cal 31");
        assertTrue(out.contains("  29: BOOK §f§lBold | §7Status: §aEnabled"), joined(out));
        assertTrue(out.contains("  31: FEATHER §f§oItalic | §7Status: §cDisabled")
                && !out.contains("  31: FEATHER §f§oItalic | §7Status: §aEnabled"), joined(out));
        // Styles apply with a colour: red, then bold only, as the italic click was ignored.
        waitClickCooldown();
        out = run("click Cal 11", "chat Cal styled");
        assertTrue(out.contains(chatLine("Cal", "Cal", "§c§lstyled")), joined(out));
    }

    @Test
    void adminSetsAndResetsAnotherPlayersChatColour() {
        join("Dax", "Eda");
        // Eda is refused. From the console, aqua is set and Dax's next line is §b. An unknown
        // colour gives an error and a missing colour gives the usage line. Sunset spreads over the
        // six letters of Dax's text: red falls from ff to aa and green from 55 to 00 by 0x11 a
        // letter, while blue rises from 00 to ff by 0x33. Reset brings back §7.
        List<String> out = run("chat Eda /chatcolors Dax aqua", "chatcolors Dax aqua", "chat Dax in aqua",
                "chatcolors Dax nosuch", "chatcolors Dax", "chatcolors Dax sunset", "chat Dax sunset",
                "chatcolors Dax reset", "chat Dax plain");
        assertTrue(out.contains("[Eda] §cYou don't have permission to do that."), joined(out));
        assertEquals(List.of("[console] §aThe chat color of §eDax §ais now §bAqua§a.",
                "[console] §cChat color §enosuch §cdoes not exist.",
                "[console] §cUsage: §e/chatcolors <player> <color|reset>",
                "[console] §aThe chat color of §eDax §ais now §x§f§f§5§5§0§0S§x§e§e§4§4§3§3u§x§d§d§3§3§6§6n§x§c§c§2§2§9§9s"
                        + "§x§b§b§1§1§c§ce§x§a§a§0§0§f§ft§a.",
                "[console] §aThe chat color of §eDax §ahas been reset."), linesOf(out, "[console] §"), joined(out));
        assertTrue(out.containsAll(List.of("[Dax] §aYour chat color is now §bAqua§a.", "[Dax] §aYour chat color has been reset.")),
                joined(out));
        // A colour template with %message% wraps the text: here a gradient over each letter.
        assertTrue(out.containsAll(List.of(chatLine("Eda", "Dax", "§bin aqua"), chatLine("Eda", "Dax", "§x§f§f§5§5§0§0s"
                + "§x§e§e§4§4§3§3u§x§d§d§3§3§6§6n§x§c§c§2§2§9§9s§x§b§b§1§1§c§ce§x§a§a§0§0§f§ft"), chatLine("Eda", "Dax", "§7plain"))),
                joined(out));
    }

    @Test
    void joinMessageThemeChangesTheNextJoinAndLeaveLines() {
        join("Fox", "Gem");
        // Gem is refused while the node is false. With the node back, Gem sees Classic selectable
        // at 11, Royal locked at 13 and messages enabled at 23.
        List<String> out = run("perm Gem quickchat.joinmessage false", "chat Gem /joinmessage", "perm Gem quickchat.joinmessage",
                "chat Gem /joinmessage");
        assertTrue(out.containsAll(List.of("[Gem] §cYou don't have permission to do that.", "[Gem] §7Choose your join/leave theme.",
                "[Gem menu] §8Select your Join/Leave Theme",
                "  11: OAK_SIGN §fClassic | §7Join: §8[§a+§8] §7Gem | §7Leave: §8[§c-§8] §7Gem | §a⚡ Click to select",
                "  13: GOLD_INGOT §c❌ §6Royal | §7A grand entrance. | §c❌ Locked",
                "  23: EMERALD_BLOCK §a§lMessages: Enabled | §7Your join/leave messages are shown.")), joined(out));

        // Royal is refused with the villager sound. Classic is picked after the cooldown, and Fox
        // then sees Gem's leave and join lines in its style, awaited until the join line arrives.
        out = run("click Gem 13");
        assertEquals(List.of("[Gem] §cYou need the permission §equickchat.joinmsg.royal§c for this theme.",
                "[Gem sound] ENTITY_VILLAGER_NO"), linesOf(out, "[Gem"), joined(out));
        waitClickCooldown();
        out = run("click Gem 11", "close Gem", "quit Gem", "join Gem");
        await(out, "[Fox] ", "§8[§a+§8] §7Gem");
        assertTrue(out.containsAll(List.of("[Gem] §aTheme selected: §fClassic",
                "  11: OAK_SIGN §a✔ §fClassic | §7Join: §8[§a+§8] §7Gem | §7Leave: §8[§c-§8] §7Gem | §a§l✔ SELECTED",
                "[Fox] §8[§c-§8] §7Gem", "[Fox] §8[§a+§8] §7Gem")), joined(out));

        // The disable slot hides both lines.
        waitClickCooldown();
        // Slot 23 switches Gem's messages off, so Fox gets no line at all from the quit and join.
        out = run("chat Gem /joinmessage", "click Gem 23", "close Gem", "quit Gem", "join Gem");
        assertTrue(out.containsAll(List.of("[Gem] §cYour join/leave messages are now disabled.",
                "  23: REDSTONE_BLOCK §c§lMessages: Disabled | §7Your join/leave messages are hidden.")), joined(out));
        assertTrue(linesOf(out, "[Fox").isEmpty(), joined(out));
    }
}
