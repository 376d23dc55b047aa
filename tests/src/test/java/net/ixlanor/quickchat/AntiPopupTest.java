/*
 * Runs the anti-popup feature against a live test server and checks the join packets,
 * server.properties, the /qchat antipopup command and the start-up banner. The tests run in their
 * declared order because they share one server, started in startServer. That method writes
 * server.properties with enforce-secure-profile=true, sets staffchat.enabled to false and keeps
 * the start-up output. Tests one to three use that server as it is. Test four stops it and starts
 * a second server with anti-popup.enabled false, so it must stay last.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Anti-popup: the secure chat flag in the join packets, server.properties, /qchat antipopup; and the banner's modules. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AntiPopupTest extends ServerTest {

    /** ServerPropertiesUtils reads server.properties from the working directory. */
    private static final File PROPERTIES = new File("server.properties");

    /**
     * Output printed while the first server started, kept so that test two can still find the
     * banner's Modules line after earlier tests have run commands.
     */
    private static List<String> startOutput;

    @BeforeAll
    static void startServer() throws Exception {
        // Written before start so that enforcement begins switched on; test one then expects this
        // file to read false.
        Files.writeString(PROPERTIES.toPath(), "enforce-secure-profile=true\nmotd=A Minecraft Server\n");
        prepare("antipopup");
        set("config.yml", "staffchat.enabled", false);
        start();
        startOutput = server.output();
    }

    /**
     * Reads the key straight from the working-directory file, so the result shows what is on disk
     * rather than what the running server holds.
     */
    private static String enforceSecureProfile() throws IOException {
        Properties properties = new Properties();
        try (FileReader in = new FileReader(PROPERTIES)) {
            properties.load(in);
        }
        return properties.getProperty("enforce-secure-profile");
    }

    /** The player's login and server-data packets: two from the server at each join, one more from Quickchat after its delay. */
    private static List<String> packets(List<String> out, String player, int count) {
        // Only login and server-data lines are counted: tests one and four pass 3 and 2. All of
        // the player's packet lines are returned, though, so the callers' loops check every
        // packet, not just the counted kinds.
        List<String> packets = linesOf(out, "[" + player + " packet] ");
        assertEquals(count, packets.stream().filter(p -> p.contains("ClientboundLoginPacket[")
                || p.contains("ClientboundServerDataPacket[")).count(), joined(out));
        return packets;
    }

    @Test
    @Order(1)
    void joinPacketsClaimSecureChatWhileTheServerNoLongerEnforcesIt() throws Exception {
        assertEquals("false", enforceSecureProfile());
        assertFalse(server.getServer().enforceSecureProfile(), "setEnforceSecureProfile(false) was not called");
        // The wait lets Quickchat's delayed packet arrive before the player quits, or the count of
        // 3 would fail.
        List<String> out = run("join Dan", "wait 25", "quit Dan");
        for (String packet : packets(out, "Dan", 3)) {
            assertTrue(packet.contains("enforcesSecureChat=true"), joined(out));
        }
    }

    @Test
    @Order(2)
    void bannerModulesFollowStaffchatEnabled() {
        String modules = "";
        // The last line with "Modules: " wins; if there is none, modules stays empty and the
        // AntiPopup assertion fails.
        for (String line : startOutput) {
            if (line.contains("Modules: ")) {
                modules = line;
            }
        }
        assertTrue(modules.contains("AntiPopup"), modules);
        assertFalse(modules.contains("StaffChat"), modules);
    }

    @Test
    @Order(3)
    void antipopupCommandShowsStatusClearsReloadsAndNeedsAdmin() {
        // Covers status, clear, reload, an unknown subcommand that must bring up the help header,
        // and a player without admin rights.
        List<String> out = run("qchat antipopup", "qchat antipopup clear", "qchat antipopup reload",
                "qchat antipopup nonsense", "join Eve", "chat Eve /qchat antipopup", "quit Eve");
        String all = joined(out);
        assertTrue(out.contains("[console] §eStatus: §aEnabled"), all);
        assertTrue(out.contains("[console] §eCompatibility: §aCompatible"), all);
        assertTrue(out.contains("[console] §a  ✔ Chat reports are blocked"), all);
        assertTrue(out.contains("[console] §aAnti-popup cache cleared."), all);
        assertTrue(out.contains("[console] §aAnti-popup system reloaded."), all);
        assertTrue(out.contains("[console] §6§lQuickchat §7- anti-popup help"), all);
        assertTrue(out.contains("[Eve] §cYou don't have permission to do that."), all);
        // Eve must get only the denial, never the status lines.
        assertTrue(!received(out, "Eve", "Status"), all);
    }

    @Test
    @Order(4)
    void switchedOffItLeavesPacketsAndServerPropertiesAlone() throws Exception {
        // Stops the first server so that a second one can start with anti-popup off, which is why
        // this test runs last.
        stopServer();
        Files.writeString(PROPERTIES.toPath(), "enforce-secure-profile=true\n");
        prepare("antipopup-off");
        // The two files differ on purpose: the working-directory one says true and the prepared
        // folder's copy says false. The packets must then show false while the working-directory
        // file stays at true.
        Files.writeString(new File(folder, "server.properties").toPath(), "enforce-secure-profile=false\n");
        set("config.yml", "anti-popup.enabled", false);
        start();
        List<String> out = run("join Fay", "wait 25", "qchat antipopup", "quit Fay");
        // Only the two server packets are expected, with none added by Quickchat.
        for (String packet : packets(out, "Fay", 2)) {
            assertTrue(packet.contains("enforcesSecureChat=false"), joined(out));
        }
        assertEquals("true", enforceSecureProfile());
        assertTrue(out.contains("[console] §eStatus: §cDisabled"), joined(out));
    }
}
