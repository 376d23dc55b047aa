package net.ixlanor.quickchat.utils;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Colour handling for every text the plugin shows. colorize turns &amp; codes, &amp;#RRGGBB,
 * &lt;gradient:RRGGBB:RRGGBB&gt;...&lt;/gradient&gt; and &lt;rainbow&gt;...&lt;/rainbow&gt; into
 * section-sign text. Servers without hex support get the nearest legacy colour instead.
 */
public final class ColorUtils {

    private static final char SECTION = '\u00a7';
    private static final String CODES = "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx";
    private static final String LEGACY_CODES = "0123456789abcdef";
    private static final String[] LEGACY_NAMES = {
            "black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple", "gold", "gray",
            "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white"
    };
    private static final int[] LEGACY_RGB = {
            0x000000, 0x0000AA, 0x00AA00, 0x00AAAA, 0xAA0000, 0xAA00AA, 0xFFAA00, 0xAAAAAA,
            0x555555, 0x5555FF, 0x55FF55, 0x55FFFF, 0xFF5555, 0xFF55FF, 0xFFFF55, 0xFFFFFF
    };

    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");
    // Colour codes that the repeat filter copies whole: &#RRGGBB and the gradient's opening tag.
    private static final Pattern COLOR_CODE_PATTERN = Pattern.compile("(?i)&#[0-9a-f]{6}|<gradient:#?[0-9a-f]{6}:#?[0-9a-f]{6}>");
    private static final Pattern GRADIENT_PATTERN = Pattern.compile("(?is)<gradient:#?([0-9a-f]{6}):#?([0-9a-f]{6})>(.*?)</gradient>");
    private static final Pattern RAINBOW_PATTERN = Pattern.compile("(?is)<rainbow>(.*?)</rainbow>");
    private static final Pattern STRIP_PATTERN = Pattern.compile(
            "(?i)[&\u00a7]#[0-9a-f]{6}|<gradient:#?[0-9a-f]{6}:#?[0-9a-f]{6}>|</gradient>|</?rainbow>|[&\u00a7][0-9a-fk-orx]");
    private static final Pattern LAST_HEX_PATTERN = Pattern.compile("(?i)&#[0-9a-f]{6}|\u00a7x(?:\u00a7[0-9a-f]){6}");
    private static final Pattern VERSION_PATTERN = Pattern.compile("MC:\\s*(\\d+)\\.(\\d+)");

    /** Kept placeholders are swapped for private-use characters while the text is processed. */
    private static final char PROTECT_BASE = '\uE000';
    /** Inventory titles longer than this are refused by servers before 1.13. */
    private static final int TITLE_LIMIT = 32;
    private static final int CACHE_SIZE = 1000;

    /** Least recently used colorize results; guarded by its own lock. */
    private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > CACHE_SIZE;
        }
    };
    private static long cacheHits;
    private static long cacheMisses;

    /** Minor Minecraft version; -1 until read, Integer.MAX_VALUE when unknown or past 1.x. */
    private static volatile int minorVersion = -1;

    private ColorUtils() {
    }

    public static String colorize(String text) {
        if (text == null || text.isEmpty()) return text;
        synchronized (CACHE) {
            String cached = CACHE.get(text);
            if (cached != null) {
                cacheHits++;
                return cached;
            }
            cacheMisses++;
        }
        String result = translate(text);
        synchronized (CACHE) {
            CACHE.put(text, result);
        }
        return result;
    }

    /**
     * Same as colorize, but the listed placeholders (matched ignoring case) come out exactly as
     * they went in, so a gradient or rainbow never splits them.
     */
    public static String colorize(String text, List<String> keep) {
        if (text == null || keep == null || keep.isEmpty()) return colorize(text);
        List<String> found = new ArrayList<>();
        return restore(colorize(protect(text, keep, found)), found);
    }

    /**
     * Removes the colour syntax colorize would translate, for players who may not use colours.
     */
    public static String stripUnparsedColors(String text) {
        if (text == null || text.isEmpty()) return text;
        return STRIP_PATTERN.matcher(text).replaceAll("");
    }

    public static String stripUnparsedColors(String text, List<String> keep) {
        if (text == null || keep == null || keep.isEmpty()) return stripUnparsedColors(text);
        List<String> found = new ArrayList<>();
        return restore(stripUnparsedColors(protect(text, keep, found)), found);
    }

    /**
     * Shortens every run of one character to at most max characters. &amp;#RRGGBB codes and
     * gradient tags are copied whole so that "&amp;#ffffff" and "&lt;gradient:ff0000:0000ff&gt;" keep working.
     */
    public static String reduceRepeatedCharacters(String message, int max) {
        if (message == null || max < 1) return message;
        StringBuilder out = new StringBuilder(message.length());
        char last = 0;
        int run = 0;
        Matcher code = COLOR_CODE_PATTERN.matcher(message);
        for (int i = 0; i < message.length(); i++) {
            if (code.region(i, message.length()).lookingAt()) {
                out.append(code.group());
                i = code.end() - 1;
                run = 0;
                continue;
            }
            char c = message.charAt(i);
            run = (run > 0 && c == last) ? run + 1 : 1;
            last = c;
            if (run <= max) out.append(c);
        }
        return out.toString();
    }

    /**
     * Lower-cases the whole message when it is at least minLength characters long and at least
     * percent % of its letters are upper case.
     */
    public static String convertUppercase(String message, int percent, int minLength) {
        if (message == null || message.length() < minLength) return message;
        int letters = 0;
        int upper = 0;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (Character.isLetter(c)) {
                letters++;
                if (Character.isUpperCase(c)) upper++;
            }
        }
        if (letters > 0 && upper * 100 >= percent * letters) {
            return message.toLowerCase();
        }
        return message;
    }

    /**
     * Servers before 1.13 refuse inventory titles over 32 characters. There the title is cut,
     * dropping a section sign left without its code. Newer servers get the title unchanged.
     */
    public static String safeTruncateTitle(String title) {
        if (title == null || title.length() <= TITLE_LIMIT || getMinorVersion() >= 13) return title;
        String cut = title.substring(0, TITLE_LIMIT);
        if (cut.charAt(cut.length() - 1) == SECTION) {
            cut = cut.substring(0, cut.length() - 1);
        }
        return cut;
    }

    /**
     * Splits coloured text at spaces into lines of about width visible characters. Each new line
     * starts with the colour and formats in effect where the previous one ended.
     */
    public static List<String> wrapText(String text, int width) {
        List<String> lines = new ArrayList<>();
        if (text == null) return lines;
        StringBuilder line = new StringBuilder();
        int visible = 0;
        boolean first = true;
        for (String word : text.split(" ")) {
            int length = visibleLength(word);
            if (!first && visible > 0 && visible + 1 + length > width) {
                String done = line.toString();
                lines.add(done);
                line = new StringBuilder(getLastColors(done));
                visible = 0;
            } else if (!first) {
                line.append(' ');
                visible++;
            }
            line.append(word);
            visible += length;
            first = false;
        }
        lines.add(line.toString());
        return lines;
    }

    /**
     * Returns the last hex colour in the text, as written (&amp;#RRGGBB or its section-sign
     * form), or "" when there is none.
     */
    public static String getLastHexColor(String text) {
        if (text == null) return "";
        String last = "";
        Matcher matcher = LAST_HEX_PATTERN.matcher(text);
        while (matcher.find()) {
            last = matcher.group();
        }
        return last;
    }

    public static void sendActionbar(Player player, String message) {
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(colorize(message)));
    }

    /**
     * Sends a chat line attributed to the sender, so the client can apply its own hiding of that
     * player. A null sender means none.
     */
    public static void sendMessageWithSender(Player player, UUID sender, BaseComponent message) {
        try {
            player.spigot().sendMessage(ChatMessageType.CHAT, sender, message);
        } catch (NoSuchMethodError e) {
            // Servers before 1.16 have no sender-aware method.
            player.spigot().sendMessage(message);
        }
    }

    /**
     * Hex colours exist from Minecraft 1.16, read from the server version as Quickchat does. An
     * unreadable version counts as supported.
     */
    public static boolean isSupportsHex() {
        return getMinorVersion() >= 16;
    }

    /**
     * Returns the JSON name ("red", "dark_blue", ...) of the legacy colour nearest to the six hex
     * digits.
     */
    public static String approximateHexToChatColorName(String hex) {
        return LEGACY_NAMES[nearestLegacy(Integer.parseInt(hex, 16))];
    }

    public static String getCacheStats() {
        synchronized (CACHE) {
            long total = cacheHits + cacheMisses;
            double rate = total == 0 ? 0.0 : cacheHits * 100.0 / total;
            return String.format(Locale.ROOT, "Color cache: %d/%d entries, %d hits, %d misses (%.1f%% hit rate)",
                    CACHE.size(), CACHE_SIZE, cacheHits, cacheMisses, rate);
        }
    }

    public static String getServerVersionInfo() {
        return Bukkit.getServer().getVersion() + " | Hex colors: " + (isSupportsHex() ? "native" : "approximated");
    }

    // ========================================================
    //                    INTERNALS
    // ========================================================

    private static String translate(String text) {
        String result = text;
        if (result.indexOf('<') != -1) {
            result = replaceGradients(result);
            result = replaceRainbows(result);
        }
        if (result.contains("&#")) {
            Matcher matcher = HEX_PATTERN.matcher(result);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(hexCode(Integer.parseInt(matcher.group(1), 16))));
            }
            matcher.appendTail(sb);
            result = sb.toString();
        }
        char[] chars = result.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '&' && CODES.indexOf(chars[i + 1]) != -1) {
                chars[i] = SECTION;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }

    private static String replaceGradients(String text) {
        Matcher matcher = GRADIENT_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            int from = Integer.parseInt(matcher.group(1), 16);
            int to = Integer.parseInt(matcher.group(2), 16);
            matcher.appendReplacement(sb, Matcher.quoteReplacement(paint(matcher.group(3), from, to, false)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String replaceRainbows(String text) {
        Matcher matcher = RAINBOW_PATTERN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(paint(matcher.group(1), 0, 0, true)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Gives every visible character its own colour: a blend from one colour to the other, or the
     * hue circle for a rainbow. Format codes inside (bold, italic, ...) are repeated after each
     * colour, because a colour code ends them; colour codes inside are dropped.
     */
    private static String paint(String content, int from, int to, boolean rainbow) {
        List<String> parts = new ArrayList<>();
        StringBuilder formats = new StringBuilder();
        for (int i = 0; i < content.length(); i++) {
            char c = content.charAt(i);
            if ((c == '&' || c == SECTION) && i + 1 < content.length()) {
                char code = Character.toLowerCase(content.charAt(i + 1));
                if ("klmno".indexOf(code) != -1) {
                    formats.append(SECTION).append(code);
                    i++;
                    continue;
                }
                if (code == 'r') {
                    formats.setLength(0);
                    i++;
                    continue;
                }
                if (LEGACY_CODES.indexOf(code) != -1) {
                    i++;
                    continue;
                }
            }
            // A surrogate pair (an emoji, for example) stays together.
            int end = Character.isHighSurrogate(c) && i + 1 < content.length() ? i + 2 : i + 1;
            parts.add(formats + content.substring(i, end));
            i = end - 1;
        }

        StringBuilder out = new StringBuilder();
        int n = parts.size();
        for (int i = 0; i < n; i++) {
            int rgb;
            if (rainbow) {
                rgb = Color.HSBtoRGB((float) i / n, 1f, 1f) & 0xFFFFFF;
            } else {
                double t = n == 1 ? 0.0 : (double) i / (n - 1);
                rgb = mix(from, to, t);
            }
            out.append(hexCode(rgb)).append(parts.get(i));
        }
        return out.toString();
    }

    private static int mix(int from, int to, double t) {
        int r = (int) Math.round(((from >> 16) & 0xFF) + (((to >> 16) & 0xFF) - ((from >> 16) & 0xFF)) * t);
        int g = (int) Math.round(((from >> 8) & 0xFF) + (((to >> 8) & 0xFF) - ((from >> 8) & 0xFF)) * t);
        int b = (int) Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * t);
        return (r << 16) | (g << 8) | b;
    }

    /** Section-sign code for the colour: §x§R§R§G§G§B§B, or the nearest legacy code. */
    private static String hexCode(int rgb) {
        if (!isSupportsHex()) {
            return String.valueOf(SECTION) + LEGACY_CODES.charAt(nearestLegacy(rgb));
        }
        String hex = String.format("%06x", rgb);
        StringBuilder sb = new StringBuilder().append(SECTION).append('x');
        for (int i = 0; i < hex.length(); i++) {
            sb.append(SECTION).append(hex.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Index of the nearest of the 16 legacy colours. Channels are weighted as the eye sees them
     * (green most, blue least), and a difference in brightness (the highest channel) weighs
     * heavily, so that pure red, green and blue map to red, green and blue rather than their dark
     * variants.
     */
    private static int nearestLegacy(int rgb) {
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        int value = Math.max(r, Math.max(g, b));
        int best = 0;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 0; i < LEGACY_RGB.length; i++) {
            int lr = (LEGACY_RGB[i] >> 16) & 0xFF;
            int lg = (LEGACY_RGB[i] >> 8) & 0xFF;
            int lb = LEGACY_RGB[i] & 0xFF;
            int dv = value - Math.max(lr, Math.max(lg, lb));
            long distance = 3L * (r - lr) * (r - lr) + 4L * (g - lg) * (g - lg) + 2L * (b - lb) * (b - lb) + 6L * dv * dv;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private static String protect(String text, List<String> keep, List<String> found) {
        StringBuilder alternatives = new StringBuilder();
        for (String placeholder : keep) {
            if (placeholder == null || placeholder.isEmpty()) continue;
            if (alternatives.length() > 0) alternatives.append('|');
            alternatives.append(Pattern.quote(placeholder));
        }
        if (alternatives.length() == 0) return text;
        Matcher matcher = Pattern.compile("(?i)" + alternatives).matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            found.add(matcher.group());
            matcher.appendReplacement(sb, String.valueOf((char) (PROTECT_BASE + found.size() - 1)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

    private static String restore(String text, List<String> found) {
        if (text == null) return null;
        String result = text;
        for (int i = 0; i < found.size(); i++) {
            result = result.replace(String.valueOf((char) (PROTECT_BASE + i)), found.get(i));
        }
        return result;
    }

    private static int visibleLength(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == SECTION && i + 1 < text.length()) {
                i++;
            } else {
                length++;
            }
        }
        return length;
    }

    /** The colour (legacy or §x hex) and formats in effect at the end of the text. */
    private static String getLastColors(String text) {
        String color = "";
        StringBuilder formats = new StringBuilder();
        for (int i = 0; i < text.length() - 1; i++) {
            if (text.charAt(i) != SECTION) continue;
            char code = Character.toLowerCase(text.charAt(i + 1));
            if (code == 'x' && i + 14 <= text.length()) {
                color = text.substring(i, i + 14);
                formats.setLength(0);
                i += 13;
            } else if (LEGACY_CODES.indexOf(code) != -1) {
                color = text.substring(i, i + 2);
                formats.setLength(0);
                i++;
            } else if ("klmno".indexOf(code) != -1) {
                formats.append(SECTION).append(code);
                i++;
            } else if (code == 'r') {
                color = "";
                formats.setLength(0);
                i++;
            }
        }
        return color + formats;
    }

    private static int getMinorVersion() {
        if (minorVersion == -1) {
            Matcher matcher = VERSION_PATTERN.matcher(Bukkit.getServer().getVersion());
            minorVersion = matcher.find() && Integer.parseInt(matcher.group(1)) == 1
                    ? Integer.parseInt(matcher.group(2)) : Integer.MAX_VALUE;
        }
        return minorVersion;
    }
}
