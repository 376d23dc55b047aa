package net.ixlanor.quickchat.managers;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

/**
 * Manager for private messaging functionality
 * Applies color sanitization and message formatting for sender/receiver
 * Carga y cachea el sonido de mensaje privado
 * Soporte para sonidos personalizados de Resource Pack
 */
public class PrivateMessageManager {
    
    private final Quickchat plugin;
    // Mapping of last message sender for reply functionality (UUID)
    private final Map<UUID, UUID> lastMessageSenders;
    // Set of players with message spy enabled
    private final Set<UUID> spyEnabled;
    // Mapping of last cross-server sender name for reply functionality (receiver UUID -> sender name)
    private final Map<UUID, String> lastCrossServerSenderNames;
    // Mapping of last cross-server sender server name (receiver UUID -> sender server)
    private final Map<UUID, String> lastCrossServerSenderServers;
    
    // --- Sonido de mensaje privado cacheado con soporte de Resource Pack ---
    private boolean pmSoundEnabled;
    private String pmSoundName;
    private Sound pmSoundEnum;
    /**
     * Any name that is not a Bukkit Sound constant is treated as a resource-pack sound and played
     * by its string name.
     */
    private boolean pmSoundIsCustom; // true si es sonido de Resource Pack
    private float pmSoundVolume;
    private float pmSoundPitch;
    /**
     * Reset on each load so that a sound error is logged once per configuration rather than once
     * per message.
     */
    private boolean pmSoundWarned = false; // Evita spam de warnings

    public PrivateMessageManager(Quickchat plugin) {
        this.plugin = plugin;
        this.lastMessageSenders = new ConcurrentHashMap<>();
        this.spyEnabled = ConcurrentHashMap.newKeySet();
        this.lastCrossServerSenderNames = new ConcurrentHashMap<>();
        this.lastCrossServerSenderServers = new ConcurrentHashMap<>();
        
        // Cargar configuración de sonido de mensajes privados
        loadSoundConfig();
    }

    /**
     * Carga la configuración de sonido de PM desde config.yml.
     * Soporta tanto sonidos de Minecraft como sonidos personalizados de Resource Pack.
     */
    private void loadSoundConfig() {
        // Leer configuración de sonido de PM
        pmSoundEnabled = plugin.getConfig().getBoolean("private-messages.sound.enabled", true);
        pmSoundName = plugin.getConfig().getString("private-messages.sound.name", "ENTITY_EXPERIENCE_ORB_PICKUP");
        pmSoundVolume = (float) plugin.getConfig().getDouble("private-messages.sound.volume", 1.0);
        pmSoundPitch = (float) plugin.getConfig().getDouble("private-messages.sound.pitch", 1.0);
        pmSoundWarned = false;
        
        // Intentar resolver como enum de Bukkit
        try {
            // Upper-cased so lowercase config names such as "entity_experience_orb_pickup" still
            // resolve; pmSoundName keeps its original case for custom sounds.
            pmSoundEnum = Sound.valueOf(pmSoundName.toUpperCase());
            pmSoundIsCustom = false;
        } catch (IllegalArgumentException ex) {
            // No es un sonido vanilla: puede ser sonido custom de Resource Pack
            pmSoundEnum = null;
            pmSoundIsCustom = true;
            plugin.getLogger().info("[Sound] Sonido personalizado de Resource Pack detectado: " + pmSoundName);
        }
    }

    /**
     * Reload private message config (e.g., cuando se recarga config)
     */
    public void reloadConfig() {
        loadSoundConfig();
    }

    /**
     * Send a private message from sender to receiver
     * @param sender The player sending the message
     * @param receiver The player receiving the message
     * @param originalMessage The original message content  
     * @return true if message was sent successfully
     */
    public boolean sendPrivateMessage(Player sender, Player receiver, String originalMessage) {
        if (sender == null || receiver == null) {
            return false;
        }

        // Comprovación de PMs globalmente silenciados
        if (plugin.getChatManager().isPrivateMessagesMuted() && !sender.hasPermission("quickchat.bypass.mutechat")) {
            sender.sendMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("pms-are-muted", "&c[PM] Private messages are currently disabled.")));
            return false;
        }

        // WorldChat: block PMs in isolated worlds (except in one-way mode)
        WorldChatManager wcm = plugin.getWorldChatManager();
        // One-way mode never blocks PMs here. Otherwise the PM is blocked when either world is
        // isolated and the worlds differ; players in the same isolated world can still message
        // each other.
        if (wcm != null && wcm.isEnabled()
                && wcm.blockPrivateMessages()
                && !wcm.isOneWayMode()
                && !sender.hasPermission("quickchat.bypass.worldisolation")) {
            String senderWorld = sender.getWorld().getName().toLowerCase(Locale.ROOT);
            String receiverWorld = receiver.getWorld().getName().toLowerCase(Locale.ROOT);
            boolean senderIsolated = wcm.isIsolatedWorld(senderWorld);
            boolean receiverIsolated = wcm.isIsolatedWorld(receiverWorld);
            if ((senderIsolated || receiverIsolated) && !senderWorld.equals(receiverWorld)) {
                sender.sendMessage(ColorUtils.colorize(wcm.getMessage("messages.pm-blocked", "&c[Chat] No puedes enviar mensajes privados a jugadores fuera de tu mundo.")));
                return false;
            }
        }

        // Comprovación de PMs desactivados por el receptor
        if (plugin.getPlayerSettingsManager() != null &&
            plugin.getPlayerSettingsManager().isPmsDisabled(receiver.getUniqueId()) &&
            !sender.hasPermission("quickchat.bypass.mutechat")) {
            String targetMsg = plugin.getPlayerSettingsManager().getConfig().getString("messages.pms-disabled-target", "&cEl jugador %player% tiene los mensajes privados desactivados.");
            // A blank target message suppresses the notice, but the PM is still refused.
            if (targetMsg != null && !targetMsg.trim().isEmpty()) {
                String prefix = plugin.getPlayerSettingsManager().getConfig().getString("messages.prefix", "");
                sender.sendMessage(ColorUtils.colorize(prefix + targetMsg.replace("%player%", receiver.getName())));
            }
            return false;
        }

        // Chequeo de ignorados
        if (plugin.getIgnoreManager().isIgnored(receiver, sender)) {
            sender.sendMessage(
                plugin.getMessageManager().getMessage("commands.ignore.cannot-send-pm")
                    .replace("{player}", receiver.getName())
            );
            return false;
        }

        // DEBUG: Mostrar información
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Intentando enviar mensaje privado de " + sender.getName() + " a " + receiver.getName());
        }

        PrivateMessageEvent pmEvent = new PrivateMessageEvent(sender, receiver, originalMessage);
        plugin.getServer().getPluginManager().callEvent(pmEvent);

        if (pmEvent.isCancelled()) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado cancelado por otro plugin");
            }
            return false;
        }

        // The text is taken from the event, so listeners may have changed it.
        String messageContent = pmEvent.getMessage();

        // Sanitize colors in private messages based on permissions
        if (!sender.hasPermission("quickchat.colors")) {
            // Stripped before the text is placed into the templates, so the template's own color
            // codes are still translated by colorize.
            messageContent = ColorUtils.stripUnparsedColors(messageContent);
        }
        
        // Get format templates
        String toFormat = plugin.getConfigManager().getString("private-messages.format.to", "&b{sender} -> {receiver}: &f{message}");
        String fromFormat = plugin.getConfigManager().getString("private-messages.format.from", "&b{sender} -> {receiver}: &f{message}");
        
        // Apply placeholders
        String messageToSender = toFormat
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", messageContent);
                
        String messageToReceiver = fromFormat
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", messageContent);
        
        // Strip leading whitespace from messages
        messageToSender = messageToSender.replaceFirst("^\\s+", "");
        messageToReceiver = messageToReceiver.replaceFirst("^\\s+", "");
        
        sender.sendMessage(ColorUtils.colorize(messageToSender));
        receiver.sendMessage(ColorUtils.colorize(messageToReceiver));

        // DEBUG: Mostrar información
        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("Mensaje enviado correctamente");
        }

        // Sonido al receptor del PM (cacheado)
        if (pmSoundEnabled) {
            try {
                if (!pmSoundIsCustom && pmSoundEnum != null) {
                    // Sonido vanilla de Minecraft.
                    // pmSoundEnum se resolvió una vez en loadSoundConfig.
                    receiver.playSound(receiver.getLocation(), pmSoundEnum, pmSoundVolume, pmSoundPitch);
                } else {
                    // Sonido personalizado de Resource Pack
                    // Intentamos vía Player directa; si falla, comando
                    try {
                        // Método 1: Bukkit API
                        receiver.playSound(receiver.getLocation(), pmSoundName, pmSoundVolume, pmSoundPitch);
                    } catch (NoSuchMethodError ignore) {
                        // Método 2: Vía comando playsound
                        String safeName = receiver.getName().replaceAll("[^a-zA-Z0-9_]", "");
                        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),
                            "playsound " + pmSoundName + " " + safeName + " ~ ~ ~ " + pmSoundVolume + " " + pmSoundPitch);
                    }
                }
            } catch (Exception e) {
                if (!pmSoundWarned) {
                    plugin.getLogger().warning("[Sound] Error reproduciendo sonido '" + pmSoundName + "': " + e.getMessage());
                    pmSoundWarned = true;
                }
            }
        }

        // The reply target becomes this local sender, and cross-server reply data is cleared so
        // each receiver holds only one kind of last sender.
        lastMessageSenders.put(receiver.getUniqueId(), sender.getUniqueId());
        lastCrossServerSenderNames.remove(receiver.getUniqueId());
        lastCrossServerSenderServers.remove(receiver.getUniqueId());

        sendSpyMessage(sender, receiver, messageContent);

        return true;
    }

    /**
     * Envía un mensaje privado a un jugador de otro servidor vía Redis.
     * @param sender Jugador local que envía
     * @param receiverName Nombre del jugador destino en otro servidor
     * @param originalMessage Mensaje original
     * @return true si se publicó el mensaje
     */
    public boolean sendCrossServerMessage(Player sender, String receiverName, String originalMessage) {
        RedisManager rm = plugin.getRedisManager();
        // Returns false without messaging the sender when Redis is unavailable.
        if (rm == null || !rm.isEnabled()) return false;

        if (plugin.getChatManager().isPrivateMessagesMuted() && !sender.hasPermission("quickchat.bypass.mutechat")) {
            sender.sendMessage(ColorUtils.colorize(plugin.getChatManager().getMessage("pms-are-muted", "&c[PM] Private messages are currently disabled.")));
            return false;
        }

        // Sanitize colors based on permissions
        if (!sender.hasPermission("quickchat.colors")) {
            originalMessage = ColorUtils.stripUnparsedColors(originalMessage);
        }

        // Get the "to" format for the sender's confirmation message
        String toFormat = plugin.getConfigManager().getString("private-messages.format.to", "&b{sender} &3-> &b{receiver}&7: &f{message}");

        // Build server tag for the receiver's name if enabled
        String receiverDisplayName = receiverName;
        if (rm.isShowServerTag()) {
            // The tag is added only when the receiver's server is known; otherwise the plain name
            // is shown.
            String targetServer = rm.getPlayerServer(receiverName);
            if (targetServer != null) {
                String tag = rm.getServerTagFormat().replace("{server}", targetServer);
                receiverDisplayName = tag + receiverName;
            }
        }

        // Send confirmation to sender
        String confirmMsg = toFormat
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiverDisplayName)
                .replace("{message}", originalMessage)
                .replaceFirst("^\\s+", "");
        sender.sendMessage(ColorUtils.colorize(confirmMsg));

        // Publicar vía Redis
        rm.publishPrivateMessage(sender.getName(), sender.getUniqueId().toString(), receiverName, originalMessage);

        // Spy local: mostrar el espionaje también en este servidor origen
        sendCrossServerSpyMessageLocal(sender.getName(), receiverName, originalMessage);

        return true;
    }

    /**
     * Muestra un mensaje de espionaje en este servidor para mensajes cruzados salientes.
     */
    private void sendCrossServerSpyMessageLocal(String senderName, String receiverName, String message) {
        if (spyEnabled.isEmpty()) return;
        String spyFormat = plugin.getConfigManager().getString("spy.format", "&c[Spy] {sender} -> {receiver}: {message}");
        String formatted = spyFormat
                .replace("{sender}", senderName)
                .replace("{receiver}", receiverName)
                .replace("{message}", message)
                .replaceFirst("^\\s+", "");
        String colorized = ColorUtils.colorize(formatted);
        for (UUID spyId : spyEnabled) {
            Player spy = Bukkit.getPlayer(spyId);
            if (spy != null && spy.isOnline()) {
                // Only the sender is excluded, by name; the receiver is on another server.
                if (!spy.getName().equals(senderName)) {
                    spy.sendMessage(colorized);
                }
            }
        }
    }

    /**
     * Guarda el último emisor cross-server para que reply funcione.
     * @param receiverUUID UUID del jugador local que recibe
     * @param senderName Nombre del sender en el otro servidor
     * @param senderServer Nombre del servidor origen
     */
    public void setLastCrossServerSender(UUID receiverUUID, String senderName, String senderServer) {
        lastCrossServerSenderNames.put(receiverUUID, senderName);
        lastCrossServerSenderServers.put(receiverUUID, senderServer);
        // Clears the local reply target, the reverse of sendPrivateMessage, so only the most
        // recent kind of sender is kept.
        lastMessageSenders.remove(receiverUUID); // Limpiar local si hay cross
    }

    /**
     * Obtiene el nombre del último sender cross-server
     */
    public String getLastCrossServerSenderName(UUID receiverUUID) {
        return lastCrossServerSenderNames.get(receiverUUID);
    }

    /**
     * Checks if any player has spy mode enabled
     * @return true if at least one player has spy enabled
     */
    public boolean hasAnySpyEnabled() {
        return !spyEnabled.isEmpty();
    }

    /**
     * Gets an unmodifiable view of the spy set
     * @return unmodifiable set of players with spy enabled
     */
    public Set<UUID> getSpySet() {
        // A read-only live view; later toggles are visible through it.
        return Collections.unmodifiableSet(spyEnabled);
    }

    /**
     * Send spy message to all players with spy enabled
     */
    private void sendSpyMessage(Player sender, Player receiver, String message) {
        if (spyEnabled.isEmpty()) return;
        String spyFormat = plugin.getConfigManager().getString("spy.format", "&c[Espía] {sender} -> {receiver}: {message}");
        String formattedSpy = spyFormat
                .replace("{sender}", sender.getName())
                .replace("{receiver}", receiver.getName())
                .replace("{message}", message)
                .replaceFirst("^\\s+", "");

        for (UUID spyId : spyEnabled) {
            Player spy = Bukkit.getPlayer(spyId);
            // The sender and receiver do not get a spy copy of their own conversation.
            if (spy != null && spy.isOnline() && !spy.getUniqueId().equals(sender.getUniqueId()) && !spy.getUniqueId().equals(receiver.getUniqueId())) {
                spy.sendMessage(ColorUtils.colorize(formattedSpy));
            }
        }
    }

    /**
     * Get the last person who sent a message to this player
     */
    public UUID getLastMessageSender(UUID receiver) {
        return lastMessageSenders.get(receiver);
    }

    public boolean toggleSpy(UUID playerUUID) {
        // Returns the new state: true when spy mode was just turned on.
        if (spyEnabled.contains(playerUUID)) {
            spyEnabled.remove(playerUUID);
            return false;
        } else {
            spyEnabled.add(playerUUID);
            return true;
        }
    }

    public boolean hasSpyEnabled(UUID playerUUID) {
        return spyEnabled.contains(playerUUID);
    }

    /**
     * Removes only this player's own entries; other players' reply targets that point to this UUID
     * are left in place.
     */
    public void cleanupPlayer(UUID playerUUID) {
        lastMessageSenders.remove(playerUUID);
        lastCrossServerSenderNames.remove(playerUUID);
        lastCrossServerSenderServers.remove(playerUUID);
        spyEnabled.remove(playerUUID);
    }
}
