// Stand-in for the server's boss bars (org.bukkit.boss.BossBar): printed to each player as it is shown or taken away.
package org.bukkit.craftbukkit.boss;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;

public class CraftBossBar implements BossBar {
    private final String title;
    private final BarColor color;
    private final BarStyle style;
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private double progress = 1.0;
    private boolean visible = true;

    public CraftBossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        this.color = color;
        this.style = style;
    }

    private void show(Player player) {
        ((CraftPlayer) player).print("bossbar", title + " (" + color + ", " + style + ", " + progress + ")");
    }

    public void setProgress(double progress) {
        if (progress < 0.0 || progress > 1.0) {
            throw new IllegalArgumentException("Progress must be between 0.0 and 1.0 (" + progress + ")");
        }
        // Players already shown the bar get no new line here, unlike Bukkit, where each viewer's
        // bar shows the new progress at once.
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (!players.contains(player)) {
            players.add(player);
            if (visible) {
                show(player);
            }
        }
    }

    public void removePlayer(Player player) {
        if (players.remove(player) && visible) {
            ((CraftPlayer) player).print("bossbar", "removed: " + title);
        }
    }

    public void removeAll() {
        for (Player player : players) {
            removePlayer(player);
        }
    }

    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            for (Player player : players) {
                if (visible) {
                    show(player);
                } else {
                    ((CraftPlayer) player).print("bossbar", "hidden: " + title);
                }
            }
        }
    }
}
