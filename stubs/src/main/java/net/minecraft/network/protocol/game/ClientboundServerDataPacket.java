// Stand-in for the server's internal server-data packet (motd and the secure chat flag).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundServerDataPacket(String motd, boolean enforcesSecureChat) implements Packet {
}
