// Stand-in for the Bukkit API (org.bukkit.entity.TextDisplay): only the members Quickchat calls.
package org.bukkit.entity;

import org.bukkit.Color;

public interface TextDisplay extends Display {

    void setText(String text);

    void setBackgroundColor(Color color);

    void setShadowed(boolean shadow);

    void setAlignment(TextAlignment alignment);

    enum TextAlignment {
        CENTER
    }
}
