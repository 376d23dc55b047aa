/*
 * Runs the /quickchat subcommands and /say from the console and from players, on a server started
 * once with Bob and op Dave. Most checks compare the exact lines a sender gets through linesOf,
 * and permission failures share the NO_PERMISSION text. Two tests write to the message or config
 * files with set and then run qchat reload. The new values stay in place on the class's server
 * afterwards.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /quickchat reload, help, colors, testcolors, version and its permissions; /say. */
class CommandTest extends ServerTest {

    private static final String NO_PERMISSION = "§cYou don't have permission to do that.";

    @BeforeAll
    static void startServer() throws Exception {
        prepare("commands");
        start();
        run("join Bob", "join Dave", "op Dave");
    }

    @Test
    void reloadRereadsTheFilesAndNeedsBothAdminNodes() throws Exception {
        set("messages.yml", "commands.qchat.reloaded", "&aReloaded from disk.");
        // The reply is the text just written to messages.yml, so reload reads the file again. Bob
        // is refused both without and with quickchat.admin, so that node alone doesn't let him
        // reload. The node is then set false again.
        List<String> out = run("qchat reload");
        assertTrue(out.contains("[console] §aReloaded from disk."), joined(out));
        out = run("chat Bob /qchat reload", "perm Bob quickchat.admin", "chat Bob /qchat reload", "perm Bob quickchat.admin false");
        assertEquals(List.of("[Bob] " + NO_PERMISSION, "[Bob] " + NO_PERMISSION), linesOf(out, "[Bob] "), joined(out));
    }

    @Test
    void helpIsAlsoTheBareCommandAndUnknownSubcommandsNameTheLabel() {
        // Help is nine lines and the bare command prints the same. An unknown subcommand points to
        // /quickchat help.
        List<String> help = run("qchat help");
        assertEquals(9, help.size(), joined(help));
        assertEquals("[console] §6§lQuickchat §7- commands", help.get(0));
        assertEquals("[console] §e/qchat reload §7- Reload every configuration file", help.get(1));
        assertEquals(help, run("quickchat"));
        List<String> out = run("quickchat nope");
        assertEquals(List.of("[console] §cUnknown subcommand. Use §e/quickchat help §cfor a list of commands."), out);
    }

    @Test
    void colorsListsCodesAndHexSamples() {
        // Each code line shows the code in its own format, then the code text and its name. Hex
        // samples do the same with the §x form.
        List<String> out = run("qchat colors");
        String text = joined(out);
        assertTrue(out.contains("[console] §c&c§f Red"), text);
        assertTrue(out.contains("[console] §l&l§f Bold"), text);
        assertTrue(out.contains("[console] §x§f§f§0§0§0§0&#ff0000 Red"), text);
    }

    @Test
    void testcolorsShowsHexGradientAndRainbow() {
        // Each sample line starts with two spaces after the sender tag. The gradient and rainbow
        // lines give every letter its own §x colour.
        List<String> out = run("qchat testcolors");
        String text = joined(out);
        assertTrue(out.contains("[console]   §x§f§f§0§0§0§0Este es texto rojo"), text);
        assertTrue(out.contains("[console]   §x§0§0§f§f§f§fG§x§0§0§f§9§f§fr§x§0§0§f§2§f§fa§x§0§0§e§c§f§fd§x§0§0§e§6§f§fi"
                + "§x§0§0§d§f§f§fe§x§0§0§d§9§f§fn§x§0§0§d§3§f§ft§x§0§0§c§c§f§fe§x§0§0§c§6§f§f §x§0§0§c§0§f§fc§x§0§0§b§9§f§fi"
                + "§x§0§0§b§3§f§fa§x§0§0§a§c§f§fn§x§0§0§a§6§f§f §x§0§0§a§0§f§fa§x§0§0§9§9§f§f §x§0§0§9§3§f§fa§x§0§0§8§d§f§fz"
                + "§x§0§0§8§6§f§fu§x§0§0§8§0§f§fl"), text);
        assertTrue(out.contains("[console]   §x§f§f§0§0§0§0A§x§f§f§3§b§0§0B§x§f§f§7§6§0§0C§x§f§f§b§1§0§0D§x§f§f§e§b§0§0E"
                + "§x§d§8§f§f§0§0F§x§9§d§f§f§0§0G§x§6§2§f§f§0§0H§x§2§7§f§f§0§0I§x§0§0§f§f§1§4J§x§0§0§f§f§4§eK§x§0§0§f§f§8§9L"
                + "§x§0§0§f§f§c§4M§x§0§0§f§f§f§fN§x§0§0§c§4§f§fO§x§0§0§8§9§f§fP§x§0§0§4§e§f§fQ§x§0§0§1§4§f§fR§x§2§7§0§0§f§fS"
                + "§x§6§2§0§0§f§fT§x§9§d§0§0§f§fU§x§d§8§0§0§f§fV§x§f§f§0§0§e§bW§x§f§f§0§0§b§1X§x§f§f§0§0§7§6Y§x§f§f§0§0§3§bZ"), text);
        // A format code inside a gradient is kept after each colour.
        assertTrue(out.contains("[console]   §x§f§f§0§0§0§0§l[ADMIN] §x§f§f§f§f§f§f§x§f§f§a§a§0§0M§x§f§f§a§6§0§3e"
                + "§x§f§f§a§3§0§6n§x§f§f§9§f§0§9s§x§f§f§9§b§0§ca§x§f§f§9§7§1§0j§x§f§f§9§4§1§3e§x§f§f§9§0§1§6 §x§f§f§8§c§1§9i"
                + "§x§f§f§8§9§1§cm§x§f§f§8§5§1§fp§x§f§f§8§1§2§2o§x§f§f§7§e§2§5r§x§f§f§7§a§2§9t§x§f§f§7§6§2§ca§x§f§f§7§2§2§fn"
                + "§x§f§f§6§f§3§2t§x§f§f§6§b§3§5e"), text);
        assertTrue(out.contains("[console] §aThis server supports hex colors natively."), text);
    }

    @Test
    void versionShowsPluginAndHooksButNotToNonOps() {
        // The console sees the version, the author and a tick for each hooked plug-in, while
        // non-op Bob is refused.
        List<String> out = run("qchat version");
        String text = joined(out);
        assertTrue(out.contains("[console] §ePlugin version: §f1.0.0"), text);
        assertTrue(out.contains("[console] §eAuthor: §fixlanor"), text);
        assertTrue(out.contains("[console] §a  ✔ PlaceholderAPI hooked"), text);
        assertTrue(out.contains("[console] §a  ✔ LuckPerms hooked"), text);
        out = run("chat Bob /qchat version");
        assertEquals(List.of("[Bob] " + NO_PERMISSION), linesOf(out, "[Bob] "), joined(out));
    }

    @Test
    void sayBroadcastsWithPlaceholdersAndChecksPermissionAndMessage() throws Exception {
        // A console /say reaches Bob, Dave and the console once each with the [SERVER] prefix.
        // Dave's /say has %quickchat_chat_status% filled in before Bob gets it. Bob lacks the
        // permission, and Dave with no text gets the usage line.
        List<String> out = run("say hello all");
        String text = joined(out);
        for (String receiver : List.of("[Bob] ", "[Dave] ", "[console] ")) {
            assertEquals(List.of(receiver + "§c§l[SERVER] §ehello all"), linesOf(out, receiver), text);
        }
        out = run("chat Dave /say chat is %quickchat_chat_status%");
        assertEquals(List.of("[Bob] §c§l[SERVER] §echat is §aEnabled"), linesOf(out, "[Bob] "), joined(out));
        out = run("chat Bob /say hi", "chat Dave /say");
        text = joined(out);
        assertEquals(List.of("[Bob] " + NO_PERMISSION), linesOf(out, "[Bob] "), text);
        assertEquals(List.of("[Dave] §cUsage: §e/say <message>"), linesOf(out, "[Dave] "), text);

        // Switched off in config.yml, /say still needs its permission.
        set("config.yml", "server-broadcast.enabled", false);
        // After the reload Bob is still refused, and Dave's /say still reaches Bob in the same
        // form.
        out = run("qchat reload", "chat Bob /say hi", "chat Dave /say plain");
        assertEquals(List.of("[Bob] " + NO_PERMISSION, "[Bob] §c§l[SERVER] §eplain"), linesOf(out, "[Bob] "), joined(out));
    }

    @Test
    void tabCompletesSubcommandsAndOtherPlayersWithOrWithoutAdmin() {
        // The same twelve subcommands are offered to Bob and to op Dave.
        String all = "reload, help, colors, testcolors, version, antipopup, mutechat, msgtoggle, chattoggle,"
                + " announcements, viewinv, viewec";
        List<String> out = run("tab Bob /qchat ", "tab Dave /qchat ");
        assertEquals(List.of("[Bob tab] " + all), linesOf(out, "[Bob tab] "), joined(out));
        assertEquals(List.of("[Dave tab] " + all), linesOf(out, "[Dave tab] "), joined(out));
        // Completion matches names without regard to case, as Bob's d offers Dave, and antipopup c
        // offers clear and clearcache. Dave is not offered his own name, and /r offers no names
        // here.
        out = run("tab Bob /qchat antipopup c", "tab Bob /msg d", "tab Dave /msg D", "tab Dave /r B");
        assertEquals(List.of("[Bob tab] clear, clearcache", "[Bob tab] Dave"), linesOf(out, "[Bob tab] "), joined(out));
        assertEquals(List.of("[Dave tab] ", "[Dave tab] "), linesOf(out, "[Dave tab] "), joined(out));
    }
}
