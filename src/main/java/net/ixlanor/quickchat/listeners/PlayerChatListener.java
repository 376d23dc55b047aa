/*
 * Connects the async chat event to ChatProcessor. It takes a message recorded earlier for this
 * event if one exists, otherwise the event's own text, runs preProcess, cancels the event when
 * told to, and then hands the message and the event's recipient set to processAndSend.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class PlayerChatListener implements Listener {
    
    private final Quickchat plugin;
    private final ChatProcessor chatProcessor;
    
    public PlayerChatListener(Quickchat plugin) {
        this.plugin = plugin;
        this.chatProcessor = new ChatProcessor(plugin);
    }
    
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        // Events already cancelled by another listener are left alone.
        if (event.isCancelled()) {
            return;
        }
        
        Player player = event.getPlayer();
        // remove rather than get consumes the stored entry, so the map does not keep events after
        // they are handled.
        String originalMessage = plugin.getOriginalMessages().remove(event);
        if (originalMessage == null) {
            originalMessage = event.getMessage();
        }
        
        ChatProcessor.PreProcessResult result = chatProcessor.preProcess(player, originalMessage);
        if (result.shouldCancel) {
            event.setCancelled(true);
        }
        
        if (!result.shouldProcess) {
            return;
        }
        
        // processAndSend may shrink this recipient set in place.
        chatProcessor.processAndSend(player, originalMessage, event.getRecipients());
    }
    

}
