package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Each store keeps a player's colour and style, ignore list, PM setting and join theme through
 * quit, rejoin and a server restart. MYSQL uses the MariaDB on 127.0.0.1:3306 (config.yml's defaults).
 */
class StorageTest extends ServerTest {

    @ParameterizedTest
    @ValueSource(strings = {"YAML", "SQLITE", "MYSQL"})
    void playerDataSurvivesRejoinAndRestart(String type) throws Exception {
        stopServer();
        prepare("storage-" + type.toLowerCase());
        set("config.yml", "storage.type", type);
        start();
        // A new name (so a new UUID) each run, so rows left in MariaDB by an earlier run do not count.
        String p = "P" + ThreadLocalRandom.current().nextInt(100000, 1000000);
        join("Bob", p);
        List<String> out = run("chatcolors " + p + " red",
                "perm " + p + " quickchat.menucolors", "perm " + p + " quickchat.style.bold",
                "chat " + p + " /chatcolors", "click " + p + " 29", "close " + p,
                "chat " + p + " /ignore Bob", "qchat msgtoggle " + p,
                "perm " + p + " quickchat.joinmessage", "chat " + p + " /joinmessage", "click " + p + " 11",
                "close " + p, "quit " + p);
        assertTrue(out.contains("[" + p + "] §aTheme selected: §fClassic"), joined(out));

        assertKept(p);
        run("quit " + p);
        server.stop();
        start();
        assertKept(p);
    }

    private static void assertKept(String p) {
        List<String> out = run("join Bob", "perm " + p + " quickchat.style.bold", "join " + p);
        // The stored theme's join line, sent once the stored data has loaded.
        assertEquals("[Bob] §8[§a+§8] §7" + p, await(out, "[Bob] §8[§a+", p));
        out.addAll(run("chat " + p + " hi all", "chat Bob yo", "chat Bob /msg " + p + " psst", "chat " + p + " /ignore"));
        String all = joined(out);
        assertTrue(out.contains(chatLine("Bob", p, "§c§lhi all")) && !received(out, p, "yo"), all);
        assertTrue(out.contains("[Bob] §cThe player " + p + " has private messages disabled."), all);
        assertTrue(out.contains("[" + p + "] §8- §eBob §8(§aonline§8)"), all);
    }
}
