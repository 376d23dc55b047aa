// Stand-in for the server's internal packet type (net.minecraft.network.protocol.Packet): a marker.
package net.minecraft.network.protocol;

public interface Packet {
}
