// Stand-in for the server's internal in-game packet listener of a player: send(Packet).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {

    public ServerGamePacketListenerImpl(Connection connection) {
        super(connection);
    }

    public void send(Packet packet) {
        connection.send(packet);
    }
}
