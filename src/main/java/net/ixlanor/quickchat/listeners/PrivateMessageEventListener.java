package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.event.Listener;

/**
 * Receives PrivateMessageEvent at the priority set by event-priority.private-message.
 * Quickchat.registerPrivateMessageListener finds onEvent by reflection, so it must be declared
 * here. Delivery, formatting, sound and spy all happen in PrivateMessageManager after the event,
 * so there is nothing left for this listener to do.
 */
public class PrivateMessageEventListener implements Listener {

    public PrivateMessageEventListener(Quickchat plugin) {
    }

    public void onEvent(PrivateMessageEvent event) {
        // Nothing to do: the event is handled by PrivateMessageManager once listeners have run.
    }
}
