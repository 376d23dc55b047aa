// Stand-in for PlaceholderAPI (me.clip.placeholderapi.PlaceholderAPI): replaces %identifier_params% through the registered expansions.
package me.clip.placeholderapi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

public final class PlaceholderAPI {

    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("%([^%_\\s]+)_([^%\\s]*)%");
    private static final Map<String, PlaceholderExpansion> EXPANSIONS = new ConcurrentHashMap<>();

    private PlaceholderAPI() {
    }

    /** Each %identifier_params% whose expansion answers (and %player_name%) is replaced; the rest stay as written. */
    public static String setPlaceholders(Player player, String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(text);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String identifier = matcher.group(1).toLowerCase();
            String params = matcher.group(2);
            String value = null;
            PlaceholderExpansion expansion = EXPANSIONS.get(identifier);
            if (expansion != null) {
                value = expansion.onRequest(player, params);
            } else if (identifier.equals("player") && params.equalsIgnoreCase("name") && player != null) {
                value = player.getName();
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /** Called by PlaceholderExpansion.register(); false if the identifier is taken. */
    public static boolean registerExpansion(PlaceholderExpansion expansion) {
        return EXPANSIONS.putIfAbsent(expansion.getIdentifier().toLowerCase(), expansion) == null;
    }

    /** Forgets every registered expansion (the stand-in PlaceholderAPI plug-in calls it when it stops). */
    public static void unregisterAll() {
        EXPANSIONS.clear();
    }
}
