package net.ixlanor.quickchat.listeners;

import java.util.ArrayList;
import java.util.List;

import io.papermc.paper.event.player.AsyncChatEvent;

import net.ixlanor.quickchat.Quickchat;
import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

/**
 * Paper twin of PlayerChatListener, registered for AsyncChatEvent when
 * event-priority.use-paper-event is on.
 */
public class PaperChatListener implements Listener {
    
    private final ChatProcessor chatProcessor;
    
    public PaperChatListener(Quickchat plugin) {
        this.chatProcessor = new ChatProcessor(plugin);
    }
    
    public void onChat(AsyncChatEvent event) {
        if (event.isCancelled()) {
            return;
        }
        
        Player player = event.getPlayer();
        // The event carries the text as a component; as legacy text it is the typed string, with
        // any formatting other plugins added as § codes.
        String originalMessage = LegacyComponentSerializer.legacySection().serialize(event.message());
        
        ChatProcessor.PreProcessResult result = chatProcessor.preProcess(player, originalMessage);
        if (result.shouldCancel) {
            event.setCancelled(true);
        }
        
        if (!result.shouldProcess) {
            return;
        }
        
        // The viewers that are players go into a new list, which processAndSend filters in place.
        List<Player> recipients = new ArrayList<>();
        for (Audience viewer : event.viewers()) {
            if (viewer instanceof Player) {
                recipients.add((Player) viewer);
            }
        }
        chatProcessor.processAndSend(player, originalMessage, recipients);
    }
}
