/*
 * Runs two servers joined through one Redis channel. Alpha runs in this JVM through ServerTest.
 * Beta runs as a child java process: its console is fed through standard input, and a daemon
 * thread copies its output into BETA_LINES. startServers must bring beta fully up first, then
 * alpha, and join Bob before Alice. The ordered tests then check that joins, tab completion, chat,
 * staff chat, say, clearchat, private messages with replies, item snapshots and quits cross
 * between the two servers. Beta's lines are polled with awaitBeta, and alpha's are gathered into
 * ALPHA_LINES through ServerTest.await.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Two servers sharing the Redis on 127.0.0.1:6379: "alpha" runs in this JVM (Alice), "beta" in
 * another process driven through its standard input (Bob). The channel is new for each run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RedisTest extends ServerTest {

    /**
     * Filled by await calls and kept across the ordered tests, so a later test can also match a
     * line printed during an earlier one.
     */
    private static final List<String> ALPHA_LINES = new ArrayList<>();
    /**
     * The reader thread writes this list while the test thread reads it. The synchronized wrapper
     * guards single calls only, so iteration needs the explicit synchronized blocks in awaitBeta.
     */
    private static final List<String> BETA_LINES = Collections.synchronizedList(new ArrayList<>());
    private static Process beta;
    private static Writer betaIn;

    /**
     * Must follow prepare, since set writes into the folder prepare last chose. Both servers get
     * the same channel so they hear each other, but distinct server ids.
     */
    private static void configure(String serverId, String channel) throws Exception {
        set("redis.yml", "enabled", true);
        set("redis.yml", "server-id", serverId);
        set("redis.yml", "channel", channel);
        set("redis.yml", "heartbeat-interval", 1);
        set("joinmessages/joinmessages.yml", "redis.cross-server", true);
    }

    @BeforeAll
    static void startServers() throws Exception {
        // A random channel per run keeps messages from other runs on the same Redis away from
        // these servers.
        String channel = "quickchat-test-" + UUID.randomUUID();
        File betaFolder = prepare("redis-beta");
        configure("beta", channel);
        Files.writeString(new File(betaFolder, "server.properties").toPath(), "enforce-secure-profile=false\n");
        // Launches beta with the java binary of this JVM and the server jar named by the
        // quickchat.server property. stderr is merged into stdout so the reader thread sees all of
        // it.
        beta = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-jar",
                System.getProperty("quickchat.server"), betaFolder.getPath())
                .directory(betaFolder).redirectErrorStream(true).start();
        betaIn = new OutputStreamWriter(beta.getOutputStream(), StandardCharsets.UTF_8);
        // The reader drains beta's output until the stream closes; otherwise the child could block
        // on a full pipe. It is a daemon thread, so it never holds up JVM exit.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(beta.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    BETA_LINES.add(line);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Waits for the server's Done line before checking the Redis connection log; empty text
        // matches any line with that prefix.
        awaitBeta("[INFO] Done!", "");
        assertTrue(BETA_LINES.stream().anyMatch(l -> l.contains("[Redis] Connected to 127.0.0.1:6379 as server 'beta'")), joined(BETA_LINES));

        // prepare reassigns the shared folder, so beta's configure must already be done. From here
        // on, set and start act on alpha.
        prepare("redis-alpha");
        configure("alpha", channel);
        start();
        assertTrue(server.takeOutput().stream().anyMatch(l -> l.contains("as server 'alpha'")));
        // Bob's op is confirmed on beta before Alice joins alpha, so Alice's join is the one beta
        // must show in the first test.
        beta("join Bob", "op Bob");
        awaitBeta("[console] Bob is op", "");
        alpha("join Alice", "op Alice");
    }

    @AfterAll
    static void stopBeta() throws Exception {
        // Sends stop to beta's console, and kills the process if it has not exited within 10
        // seconds. A failed write is ignored so the kill still runs.
        if (beta != null) {
            try {
                beta("stop");
            } catch (Exception ignored) {
            }
            if (!beta.waitFor(10, TimeUnit.SECONDS)) {
                beta.destroyForcibly();
            }
        }
    }

    private static void beta(String... lines) throws Exception {
        for (String line : lines) {
            // Each command is one console line, and the flush sends the whole batch.
            betaIn.write(line + "\n");
        }
        betaIn.flush();
    }

    private static void alpha(String... lines) {
        for (String line : lines) {
            server.console(line);
        }
    }

    /** Waits up to 10 s for a line of beta's that starts with prefix and contains text. */
    private static String awaitBeta(String prefix, String text) {
        // 100 tries with a 100 ms sleep give the 10 s limit. The list is scanned from its start on
        // every try, so a line printed before the call also matches.
        for (int i = 0; i < 100; i++) {
            synchronized (BETA_LINES) {
                for (String line : BETA_LINES) {
                    if (line.startsWith(prefix) && line.contains(text)) {
                        return line;
                    }
                }
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        synchronized (BETA_LINES) {
            // fail always throws; the return only satisfies the method's String type.
            return fail("No line " + prefix + "…" + text + " in:\n" + joined(BETA_LINES));
        }
    }

    @Test
    @Order(1)
    void joinsCrossAndMsgTabCompletesTheOtherServersPlayers() {
        // Bob joined beta first, Alice then alpha: beta shows Alice's join.
        assertEquals("[Bob] §eAlice joined the game", awaitBeta("[Bob] ", "Alice joined"));
        // Completing Bob depends on Redis state reaching alpha, so the completion is retried up to
        // 50 times, with each run waiting two ticks.
        for (int i = 0; i < 50; i++) {
            if (run("tab Alice /msg b").contains("[Alice tab] Bob")) {
                return;
            }
        }
        fail("/msg b never completed to Bob");
    }

    @Test
    @Order(2)
    void publicChatStaffChatSayAndClearChatCross() {
        alpha("chat Alice hello from alpha", "chat Alice /staffchat for staff", "say to everyone", "clearchat");
        // startsWith is used because the line goes on with hover and click parts. Remote chat and
        // staff lines carry the sending server's id in front.
        assertTrue(awaitBeta("[Bob] ", "hello from alpha").startsWith("[Bob] §f§f§8[§7alpha§8] §f§f§fAlice§f§7: §f§7hello from alpha"));
        assertEquals("[Bob] §8[§7alpha§8] §8[§cStaff§8] §cAlice: §ffor staff", awaitBeta("[Bob] ", "for staff"));
        assertEquals("[Bob] §c§l[SERVER] §eto everyone", awaitBeta("[Bob] ", "to everyone"));
        // say is checked on both servers; clearchat is checked only by its notice on beta.
        assertEquals("[Alice] §c§l[SERVER] §eto everyone", await(ALPHA_LINES, "[Alice] ", "to everyone"));
        awaitBeta("[Bob] ", "Global chat has been cleared by an administrator.");
    }

    @Test
    @Order(3)
    void msgByNameReachesTheOtherServerAndReplyGoesBack() throws Exception {
        // The lower-case name still finds Bob on beta. Alice's copy shows beta's tag and the name
        // as typed, while Bob's copy shows his stored name.
        alpha("chat Alice /msg bob psst bob");
        assertEquals("[Alice] §bAlice §3-> §b§8[§7beta§8] bob§7: §fpsst bob", await(ALPHA_LINES, "[Alice] ", "psst bob"));
        assertEquals("[Bob] §b§8[§7alpha§8] Alice §3-> §bBob§7: §fpsst bob", awaitBeta("[Bob] ", "psst bob"));
        awaitBeta("[Bob sound] ", "ENTITY_EXPERIENCE_ORB_PICKUP");
        // Bob's /r goes back across to Alice, so the reply partner is kept for a sender on another
        // server.
        beta("chat Bob /r right back");
        assertEquals("[Alice] §b§8[§7beta§8] Bob §3-> §bAlice§7: §fright back", await(ALPHA_LINES, "[Alice] ", "right back"));
        // A name no server has.
        alpha("chat Alice /msg Nobody hi");
        assertEquals("[Alice] §cPlayer '§eNobody§c' is not online on any server.", await(ALPHA_LINES, "[Alice] ", "Nobody"));
    }

    @Test
    @Order(4)
    void chatItemSnapshotOpensOnTheOtherServer() throws Exception {
        // Alice holds a named sword and chats the item placeholder. Beta's copy carries a /qcview
        // click; its id is extracted and run on beta, which must print the item from the snapshot.
        alpha("hold Alice DIAMOND_SWORD 1 &bBlade", "chat Alice see [item]");
        beta("chat Bob /qcview " + viewId(List.of(awaitBeta("[Bob] ", "/qcview "))));
        awaitBeta("  ", "DIAMOND_SWORD §bBlade");
    }

    @Test
    @Order(5)
    void quitCrosses() {
        // Ordered last so that Alice stays online for all earlier tests.
        alpha("quit Alice");
        assertEquals("[Bob] §eAlice left the game", awaitBeta("[Bob] ", "Alice left"));
    }
}
