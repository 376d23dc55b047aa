// Stand-in for the server's internal core (net.minecraft.server.MinecraftServer): its network
// listener and the secure profile setting.
package net.minecraft.server;

import net.minecraft.server.network.ServerConnectionListener;

public abstract class MinecraftServer {
    private final ServerConnectionListener connection = new ServerConnectionListener();
    private boolean enforceSecureProfile;

    protected MinecraftServer(boolean enforceSecureProfile) {
        this.enforceSecureProfile = enforceSecureProfile;
    }

    public ServerConnectionListener getConnection() {
        return connection;
    }

    /**
     * In this stub the flag is simply stored, whereas a real dedicated server derives it from its
     * server properties.
     */
    public boolean enforceSecureProfile() {
        return enforceSecureProfile;
    }

    public void setEnforceSecureProfile(boolean enforceSecureProfile) {
        this.enforceSecureProfile = enforceSecureProfile;
    }
}
