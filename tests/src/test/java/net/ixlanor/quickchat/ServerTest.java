package net.ixlanor.quickchat;

import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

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
