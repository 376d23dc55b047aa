// Stand-in for the Bukkit API (org.bukkit.configuration.file.YamlConfigurationOptions): copyDefaults and a header.
package org.bukkit.configuration.file;

import org.bukkit.configuration.MemoryConfigurationOptions;

public class YamlConfigurationOptions extends MemoryConfigurationOptions {

    private String header;

    @Override
    public YamlConfigurationOptions copyDefaults(boolean value) {
        super.copyDefaults(value);
        return this;
    }

    public String header() {
        return header;
    }

    public YamlConfigurationOptions header(String value) {
        this.header = value;
        return this;
    }
}
