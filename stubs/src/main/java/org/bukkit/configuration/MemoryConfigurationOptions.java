// Stand-in for the Bukkit API (org.bukkit.configuration.MemoryConfigurationOptions): whether defaults are copied in.
package org.bukkit.configuration;

public class MemoryConfigurationOptions {

    private boolean copyDefaults;

    public boolean copyDefaults() {
        return copyDefaults;
    }

    public MemoryConfigurationOptions copyDefaults(boolean value) {
        this.copyDefaults = value;
        return this;
    }
}
