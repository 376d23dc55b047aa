// Stand-in for the server console as a command sender (org.bukkit.command.ConsoleCommandSender): prints [console] lines.
package org.bukkit.craftbukkit.command;

import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.CraftServer;

public class CraftConsoleCommandSender implements ConsoleCommandSender {
    private final CraftServer server;

    public CraftConsoleCommandSender(CraftServer server) {
        this.server = server;
    }

    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n", -1)) {
            server.print("[console] " + line);
        }
    }

    public String getName() {
        return "CONSOLE";
    }

    public boolean hasPermission(String permission) {
        // Gives true for every node here, unlike Bukkit, where the console is op yet a node whose
        // default is false still gives false.
        return true;
    }
}
