// Stand-in for the Bukkit API (org.bukkit.entity.Display): only the members Quickchat calls.
package org.bukkit.entity;

import org.bukkit.util.Transformation;

public interface Display extends Entity {

    Transformation getTransformation();

    void setTransformation(Transformation transformation);

    void setBillboard(Billboard billboard);

    void setViewRange(float range);

    void setInterpolationDuration(int duration);

    void setInterpolationDelay(int ticks);

    enum Billboard {
        CENTER
    }
}
