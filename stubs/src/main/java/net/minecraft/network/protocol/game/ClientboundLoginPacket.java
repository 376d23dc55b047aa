// Stand-in for the server's internal login (join game) packet, reduced to a few components.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, boolean hardcore, boolean enforcesSecureChat) implements Packet {
}
