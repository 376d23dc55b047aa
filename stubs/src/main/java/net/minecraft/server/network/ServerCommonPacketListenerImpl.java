// Stand-in for the server's internal base packet listener, which holds the player's Connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(Connection connection) {
        this.connection = connection;
    }
}
