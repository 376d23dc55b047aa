package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.craftbukkit.CraftServer;
import org.junit.jupiter.api.AfterAll;

/**
 * Starts the stand-in server in its own folder with the built Quickchat jar in plugins/, as a
 * server owner would, and drives it with console lines.
 */
public abstract class ServerTest {

    protected static CraftServer server;
    protected static File folder;

    /** A new, empty server folder holding plugins/Quickchat.jar. */
    protected static File prepare(String name) throws Exception {
        folder = new File(name).getAbsoluteFile();
        deleteTree(folder);
        File plugins = new File(folder, "plugins");
        plugins.mkdirs();
        Files.copy(new File(System.getProperty("quickchat.jar")).toPath(), new File(plugins, "Quickchat.jar").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // Quickchat's anti-popup packet then goes out with the join, not a second later amid a later step's lines.
        set("config.yml", "anti-popup.advanced.process-delay", 0);
        return folder;
    }

    /** Writes the bundled file, with one key changed, into the plug-in's data folder before start. */
    protected static void set(String file, String path, Object value) throws Exception {
        File target = new File(folder, "plugins/Quickchat/" + file);
        YamlConfiguration config;
        if (target.exists()) {
            config = YamlConfiguration.loadConfiguration(target);
        } else {
            config = YamlConfiguration.loadConfiguration(new InputStreamReader(
                    ServerTest.class.getClassLoader().getResourceAsStream(file), StandardCharsets.UTF_8));
        }
        config.set(path, value);
        target.getParentFile().mkdirs();
        config.save(target);
    }

    protected static void start(String... leaveOut) throws Exception {
        server = CraftServer.start(folder, Set.of(leaveOut));
        server.waitTicks(2);
    }

    @AfterAll
    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the console lines and returns what was printed meanwhile. */
    protected static List<String> run(String... lines) {
        server.takeOutput();
        for (String line : lines) {
            server.console(line);
        }
        server.waitTicks(2);
        return server.takeOutput();
    }

    /** The printed lines that start with the given prefix, e.g. "[Alice] ". */
    protected static List<String> linesOf(List<String> output, String prefix) {
        List<String> found = new ArrayList<>();
        for (String line : output) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    /** Joins the players one by one, each once its stored data has loaded: its own default join line shows it. */
    protected static List<String> join(String... players) {
        server.takeOutput();
        List<String> out = new ArrayList<>();
        for (String player : players) {
            server.console("join " + player);
            await(out, "[" + player + "] ", player + " joined the game");
        }
        return out;
    }

    /** Adds the server's output to seen until a line that starts with prefix and contains text arrives (at most 5 s); returns it. */
    protected static String await(List<String> seen, String prefix, String text) {
        for (int i = 0; i < 50; i++) {
            seen.addAll(server.takeOutput());
            for (String line : seen) {
                if (line.startsWith(prefix) && line.contains(text)) {
                    return line;
                }
            }
            server.waitTicks(2);
        }
        return fail("No line " + prefix + "…" + text + " in:\n" + joined(seen));
    }

    /** The line a receiver gets when a player without a group or prefix chats; text starts with its colour, e.g. "§7hi". */
    protected static String chatLine(String receiver, String sender, String text) {
        return "[" + receiver + "] §f§f§f" + sender + "§f§7: §f" + text + " {hover: §f§f§7Click to message §f" + sender
                + "} {click: SUGGEST_COMMAND /msg " + sender + " }";
    }

    /** The snapshot id of the first /qcview click in the lines. */
    protected static String viewId(List<String> lines) {
        for (String line : lines) {
            Matcher m = Pattern.compile("\\{click: RUN_COMMAND /qcview (\\w+)}").matcher(line);
            if (m.find()) {
                return m.group(1);
            }
        }
        return fail("No /qcview click in:\n" + joined(lines));
    }

    /** Waits out the half second in which a menu ignores another click (the plug-in measures it on the clock). */
    protected static void waitClickCooldown() {
        try {
            Thread.sleep(550);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the player got a line containing text. */
    protected static boolean received(List<String> out, String player, String text) {
        return linesOf(out, "[" + player + "] ").stream().anyMatch(l -> l.contains(text));
    }

    protected static String joined(List<String> out) {
        return String.join("\n", out);
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
