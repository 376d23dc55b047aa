// Stand-in for the PlaceholderAPI plug-in: being installed is all it does; the replacing is
// me.clip.placeholderapi.PlaceholderAPI's, through the expansions registered with it.
package org.bukkit.craftbukkit.standin;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.plugin.java.JavaPlugin;

public class PlaceholderApiStandIn extends JavaPlugin {

    @Override
    public void onDisable() {
        PlaceholderAPI.unregisterAll();
    }
}
