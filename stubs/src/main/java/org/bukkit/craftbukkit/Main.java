// Stand-in for the server's start class: `java -jar quickchat-stubs-1.0.0-server.jar [folder] [--without A,B]`
// starts the stand-in server in folder (default: the current folder) and reads console lines from standard input.
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

public class Main {

    public static void main(String[] args) throws Exception {
        File folder = new File(".");
        Set<String> leaveOut = new HashSet<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--without") && i + 1 < args.length) {
                for (String name : args[++i].split(",")) {
                    leaveOut.add(name.trim());
                }
            } else {
                folder = new File(args[i]);
            }
        }
        CraftServer server = CraftServer.start(folder, leaveOut);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (server.isRunning() && (line = in.readLine()) != null) {
            server.console(line);
            // The lines are on standard output already; nothing reads them back here.
            server.takeOutput();
        }
        if (server.isRunning()) {
            // End of input: let what is still scheduled run for a second, then stop.
            server.waitTicks(20);
            server.stop();
        }
        System.exit(0);
    }
}
