/*
 * Uses reflection to hook into the server's Netty pipelines, so that outgoing server-data and
 * join/login packets go out with their secure-chat flags set to true. The constructor looks up the
 * packet classes under several known names and picks the boolean fields to overwrite.
 * injectBootstrap adds a handler to each listening server channel, and that handler installs a
 * write handler on every accepted connection. inject and uninject add or remove the same handler
 * on one player's channel, found by walking fields of the server's player objects. Record packets
 * are rebuilt through their constructor and other packets are changed in place; any failure leaves
 * the packet as it was.
 */
package net.ixlanor.quickchat.managers.antipopup;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class NettyInjector {

    /**
     * Fixed pipeline names let repeated injection find existing handlers and replace or skip them.
     */
    private static final String INIT_HANDLER_NAME = "qchat_antipopup_init";
    private static final String HANDLER_NAME = "qchat_antipopup_handler";

    private final Quickchat plugin;
    /**
     * The first boolean field declared by the server-data packet class, or null when neither the
     * class nor such a field is found.
     */
    private Field serverDataSecureField;
    /**
     * enforcesSecureChat on the login packet when it exists, otherwise a fallback marker field;
     * null when no login packet class loads.
     */
    private Field joinGameSecureField;

    public NettyInjector(Quickchat plugin) {
        this.plugin = plugin;
        initPacketFields();
    }

    /**
     * Tries each name in order and returns the first class that loads; returns null when none
     * does.
     */
    private Class<?> getClassOrNull(String... paths) {
        for (String path : paths) {
            try {
                return Class.forName(path);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return null;
    }

    private void initPacketFields() {
        Class<?> serverDataClass = getClassOrNull(
                "net.minecraft.network.protocol.game.ClientboundServerDataPacket",
                "net.minecraft.network.protocol.game.PacketPlayOutServerData"
        );
        if (serverDataClass != null) {
            // Takes the first boolean field that reflection reports; getDeclaredFields makes no
            // promise about the order it returns.
            for (Field field : serverDataClass.getDeclaredFields()) {
                if (field.getType() == boolean.class) {
                    field.setAccessible(true);
                    serverDataSecureField = field;
                    break;
                }
            }
        }

        Class<?> joinGameClass = getClassOrNull(
                "net.minecraft.network.protocol.game.ClientboundLoginPacket",
                "net.minecraft.network.protocol.game.ClientboundJoinGamePacket",
                "net.minecraft.network.protocol.game.PacketPlayOutLogin"
        );
        if (joinGameClass != null) {
            try {
                joinGameSecureField = joinGameClass.getDeclaredField("enforcesSecureChat");
                joinGameSecureField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                // Fall back to the first boolean field, or the first field at all, as a marker
                for (Field field : joinGameClass.getDeclaredFields()) {
                    if (field.getType() == boolean.class) {
                        joinGameSecureField = field;
                        break;
                    }
                }
                // A marker picked here may not be boolean. Setting it directly would then throw,
                // and processOutgoingPacket catches that. Record rebuilding only matches the
                // marker by name for boolean components.
                if (joinGameSecureField == null && joinGameClass.getDeclaredFields().length > 0) {
                    joinGameSecureField = joinGameClass.getDeclaredFields()[0];
                }
                if (joinGameSecureField != null) {
                    joinGameSecureField.setAccessible(true);
                }
            }
            // Logged only when a login packet class was found.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[AntiPopup Debug] Found JoinGamePacket class! Marker field: " + (joinGameSecureField != null ? joinGameSecureField.getName() : "null"));
            }
        }
    }

    public void injectBootstrap() {
        try {
            // Calls getServer on the Bukkit server object to reach the underlying server instance.
            Object server = Bukkit.getServer().getClass().getMethod("getServer").invoke(Bukkit.getServer());
            
            Object serverConnection = null;
            // Searches only the superclass's declared fields, for the first one whose type name
            // contains ServerConnection.
            for (Field field : server.getClass().getSuperclass().getDeclaredFields()) {
                if (field.getType().getName().contains("ServerConnection")) {
                    field.setAccessible(true);
                    serverConnection = field.get(server);
                    break;
                }
            }
            
            if (serverConnection == null) {
                plugin.getLogger().warning("[AntiPopup] Could not find ServerConnection — Bootstrap injection failed.");
                return;
            }

            List<?> channelFutures = null;
            // The listener list is taken to be the first List field whose first element has a
            // class name containing netty; null or empty lists are skipped, so nothing is found if
            // no listener is bound yet.
            for (Field field : serverConnection.getClass().getDeclaredFields()) {
                if (List.class.isAssignableFrom(field.getType())) {
                    field.setAccessible(true);
                    List<?> list = (List<?>) field.get(serverConnection);
                    if (list != null && !list.isEmpty()) {
                        Object first = list.get(0);
                        if (first != null && first.getClass().getName().contains("netty")) {
                            channelFutures = list;
                            break;
                        }
                    }
                }
            }
            
            if (channelFutures == null) {
                plugin.getLogger().warning("[AntiPopup] Could not find channel futures list — Bootstrap injection failed.");
                return;
            }

            // For each future, channel() is tried first, and if that throws, the first
            // Channel-typed field is used; futures yielding no channel are skipped.
            for (Object channelFuture : channelFutures) {
                Channel channel = null;
                try {
                    channel = (Channel) channelFuture.getClass().getMethod("channel").invoke(channelFuture);
                } catch (Exception ignored) {
                    for (Field f : channelFuture.getClass().getDeclaredFields()) {
                        if (Channel.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            channel = (Channel) f.get(channelFuture);
                            break;
                        }
                    }
                }
                
                if (channel == null) continue;

                ChannelPipeline pipeline = channel.pipeline();

                // Removing an earlier init handler makes repeated calls leave exactly one such
                // handler per server channel.
                if (pipeline.get(INIT_HANDLER_NAME) != null) {
                    pipeline.remove(INIT_HANDLER_NAME);
                }

                // Every accepted child channel gets our packet handler once it is initialized
                pipeline.addFirst(INIT_HANDLER_NAME, new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        // On a listening channel, each read carries a newly accepted child
                        // channel; a ChannelInitializer added to its pipeline runs initChannel
                        // once that child is registered.
                        if (msg instanceof Channel) {
                            Channel ch = (Channel) msg;
                            ch.pipeline().addLast(new ChannelInitializer<Channel>() {
                                @Override
                                protected void initChannel(Channel childChannel) throws Exception {
                                    // Queued on the child's own event loop rather than run inline,
                                    // so the pipeline change happens on that channel's thread
                                    // after the current initialization step finishes.
                                    childChannel.eventLoop().execute(() -> injectChannel(childChannel));
                                }
                            });
                        }
                        // Passing the read on keeps the server's normal accept handling intact.
                        super.channelRead(ctx, msg);
                    }
                });
                plugin.getLogger().info("[AntiPopup] Bootstrap injection successful on server channel: " + channel);
            }
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "[AntiPopup] Bootstrap injection failed: " + t.getMessage(), t);
        }
    }

    private void injectChannel(Channel channel) {
        try {
            ChannelPipeline pipeline = channel.pipeline();
            // Returns early when the handler is already present, since both the bootstrap path and
            // inject can reach the same channel.
            if (pipeline.get(HANDLER_NAME) != null) return;

            ChannelDuplexHandler handler = new ChannelDuplexHandler() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                    // Every outgoing write passes through processOutgoingPacket, which returns
                    // either the original object or a rebuilt replacement.
                    Object modifiedPacket = processOutgoingPacket(msg);
                    super.write(ctx, modifiedPacket, promise);
                }
            };

            // Outbound writes travel toward the pipeline head, so sitting before packet_handler
            // lets this handler see writes starting there; the addLast fallback only sees writes
            // that start from the tail.
            if (pipeline.get("packet_handler") != null) {
                pipeline.addBefore("packet_handler", HANDLER_NAME, handler);
            } else {
                pipeline.addLast(HANDLER_NAME, handler);
            }
        } catch (Throwable t) {
            // Failures are swallowed and reported only when debug is on.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Failed to inject channel: " + t.getMessage());
            }
        }
    }

    public void inject(Player player, String hostAddress) {
        Channel channel = getPlayerChannel(player);
        // Returns silently when the player's channel can't be resolved.
        if (channel == null) return;
        injectChannel(channel);
    }

    public void uninject(Player player) {
        try {
            Channel channel = getPlayerChannel(player);
            if (channel == null) return;
            // Removal is submitted to the channel's event loop so it runs on the same thread as
            // the handler's writes; any error is ignored.
            channel.eventLoop().submit(() -> {
                try {
                    ChannelPipeline pipeline = channel.pipeline();
                    if (pipeline.get(HANDLER_NAME) != null) {
                        pipeline.remove(HANDLER_NAME);
                    }
                } catch (Throwable ignored) {
                }
            });
        } catch (Throwable ignored) {
        }
    }

    private Channel getPlayerChannel(Player player) {
        try {
            // Walks CraftPlayer handle to connection field to network manager to the first Channel
            // field, matching types by name substrings; any step that finds nothing, or throws,
            // gives null.
            Object craftPlayer = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer").cast(player);
            Object nmsPlayer = craftPlayer.getClass().getMethod("getHandle").invoke(craftPlayer);

            Field connField = null;
            for (Field f : nmsPlayer.getClass().getDeclaredFields()) {
                if (f.getType().getName().contains("ServerGamePacketListenerImpl") || f.getType().getName().contains("PlayerConnection")) {
                    f.setAccessible(true);
                    connField = f;
                    break;
                }
            }
            if (connField == null) return null;
            Object playerConnection = connField.get(nmsPlayer);
            if (playerConnection == null) return null;

            Field connManagerField = null;
            // Only the connection's superclass is searched, and the first field whose type name
            // contains Connection or NetworkManager wins.
            for (Field f : playerConnection.getClass().getSuperclass().getDeclaredFields()) {
                if (f.getType().getName().contains("Connection") || f.getType().getName().contains("NetworkManager")) {
                    f.setAccessible(true);
                    connManagerField = f;
                    break;
                }
            }
            if (connManagerField == null) return null;
            Object networkManager = connManagerField.get(playerConnection);
            if (networkManager == null) return null;

            for (Field f : networkManager.getClass().getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (Channel) f.get(networkManager);
                }
            }
            return null;
        } catch (Throwable t) {
            return null;
        }
    }

    private Object processOutgoingPacket(Object packet) {
        try {
            Class<?> packetClass = packet.getClass();
            String fullName = packetClass.getName();

            // Packets are recognized by class-name suffix so both the newer and the older names
            // match.
            if (fullName.endsWith("ClientboundServerDataPacket") || fullName.endsWith("PacketPlayOutServerData")) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Intercepted ServerData packet. serverDataSecureField=" + (serverDataSecureField != null));
                }
                // Record packets have final fields, so they are rebuilt instead of modified
                if (serverDataSecureField != null) {
                    if (isRecord(packetClass)) {
                        return recreateRecordWithSecureChat(packet);
                    } else {
                        serverDataSecureField.set(packet, true);
                        return packet;
                    }
                } else if (isRecord(packetClass)) {
                    return recreateRecordWithSecureChat(packet);
                }
            } else if (fullName.endsWith("ClientboundJoinGamePacket") || fullName.endsWith("PacketPlayOutLogin") || fullName.endsWith("ClientboundLoginPacket")) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Intercepted JoinGame/Login packet. joinGameSecureField=" + (joinGameSecureField != null));
                }
                // Login packets are left untouched unless a marker field is known or the class is
                // a record.
                if (joinGameSecureField != null || isRecord(packetClass)) {
                    if (isRecord(packetClass)) {
                        return recreateRecordWithSecureChat(packet);
                    } else {
                        if (joinGameSecureField != null) joinGameSecureField.set(packet, true);
                        return packet;
                    }
                }
            }
        } catch (Throwable t) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Error processing outgoing packet: " + t.getMessage());
            }
        }
        return packet;
    }

    private boolean isRecord(Class<?> clazz) {
        try {
            // Class.isRecord is called reflectively; where it can't be called, the answer is false
            // and the packet is treated as a plain class.
            return (boolean) Class.class.getMethod("isRecord").invoke(clazz);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private Object recreateRecordWithSecureChat(Object packet) {
        try {
            Class<?> packetClass = packet.getClass();
            // Components come back in declaration order, the same order the record's canonical
            // constructor takes its parameters.
            Object[] recordComponents = (Object[]) Class.class.getMethod("getRecordComponents").invoke(packetClass);

            Object[] recordValues = new Object[recordComponents.length];
            Class<?>[] recordTypes = new Class<?>[recordComponents.length];

            for (int i = 0; i < recordComponents.length; i++) {
                Object component = recordComponents[i];
                Object accessor = component.getClass().getMethod("getAccessor").invoke(component);
                Object fieldValue = ((Method) accessor).invoke(packet);
                String name = (String) component.getClass().getMethod("getName").invoke(component);
                Class<?> type = (Class<?>) component.getClass().getMethod("getType").invoke(component);

                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Record component: " + name + " (type: " + type.getSimpleName() + ")");
                }

                // Components with either name are forced to true whatever their type; any other
                // component is forced only if it is boolean and named like the marker field.
                if (name.equals("enforcesSecureChat") || name.equals("preventsChatReports")) {
                    fieldValue = true;
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[AntiPopup Debug] -> Set " + name + " to true!");
                    }
                } else if (type == boolean.class && joinGameSecureField != null && name.equals(joinGameSecureField.getName())) {
                    fieldValue = true;
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[AntiPopup Debug] -> Set marker field " + name + " to true!");
                    }
                }

                recordValues[i] = fieldValue;
                recordTypes[i] = type;
            }

            // The parameter types equal the component types in order; for example, components
            // (boolean a, int b) select the constructor (boolean, int).
            Constructor<?> ctor = packetClass.getDeclaredConstructor(recordTypes);
            ctor.setAccessible(true);
            Object newRecord = ctor.newInstance(recordValues);
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[AntiPopup Debug] Successfully recreated record packet for: " + packetClass.getSimpleName());
            }
            return newRecord;
        } catch (Throwable t) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Failed to recreate record packet: " + t.getMessage());
            }
            // If reading or constructing fails, the unmodified packet is returned.
            return packet;
        }
    }
}
