// Stand-in for the server's internal network listener: the futures of its listening channels.
package net.minecraft.server.network;

import io.netty.channel.ChannelFuture;
import io.netty.channel.DefaultChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import java.util.List;

public class ServerConnectionListener {
    private final List<ChannelFuture> channels;
    private final EmbeddedChannel listening = new EmbeddedChannel();

    public ServerConnectionListener() {
        channels = List.of(new DefaultChannelPromise(listening).setSuccess());
    }

    /** A new player's channel is accepted: the listening channel reads it, as a server channel reads each child. */
    public void accept(EmbeddedChannel child) {
        listening.pipeline().fireChannelRead(child);
        listening.runPendingTasks();
        listening.inboundMessages().clear();
        child.runPendingTasks();
    }
}
