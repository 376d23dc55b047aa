// Stand-in for the server's internal player connection (net.minecraft.network.Connection): the
// player's Netty channel, where it sits as the handler named "packet_handler".
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.function.Consumer;

public class Connection extends ChannelDuplexHandler {
    public final Channel channel;
    private final Consumer<Object> sent;

    /** Puts itself into the channel as packet_handler; each packet that leaves goes to sent. */
    public Connection(EmbeddedChannel channel, Consumer<Object> sent) {
        this.channel = channel;
        this.sent = sent;
        channel.pipeline().addLast("packet_handler", this);
    }

    /** Writes from the channel's tail, so every outbound handler sees the packet, then hands on what left. */
    public void send(Object packet) {
        EmbeddedChannel ch = (EmbeddedChannel) channel;
        ch.writeAndFlush(packet);
        ch.runPendingTasks();
        Object out;
        while ((out = ch.readOutbound()) != null) {
            sent.accept(out);
        }
    }
}
