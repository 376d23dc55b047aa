// Stand-in for the server's internal dedicated server (what CraftServer.getServer() returns).
package net.minecraft.server.dedicated;

import net.minecraft.server.MinecraftServer;

public class DedicatedServer extends MinecraftServer {

    public DedicatedServer(boolean enforceSecureProfile) {
        super(enforceSecureProfile);
    }
}
