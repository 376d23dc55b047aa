// Stand-in for the Bukkit API (org.bukkit.plugin.PluginDescriptionFile): a plug-in's plugin.yml, read with snakeyaml.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {

    private final String name;
    private final String main;
    private final String version;
    private final List<String> authors = new ArrayList<>();
    private final List<String> depend;
    private final List<String> softDepend;
    private final Map<String, Map<String, Object>> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new LinkedHashMap<>();

    public PluginDescriptionFile(InputStream stream) {
        Object loaded = new Yaml(new SafeConstructor(new LoaderOptions())).load(stream);
        if (!(loaded instanceof Map)) {
            // Bukkit throws InvalidDescriptionException for a bad plugin.yml; this stub throws
            // IllegalArgumentException, here and in required.
            throw new IllegalArgumentException("plugin.yml is not a map");
        }
        Map<?, ?> map = (Map<?, ?>) loaded;
        // The name's characters are not checked and spaces are not turned into underscores, unlike
        // Bukkit, which does both.
        this.name = required(map, "name");
        // Bukkit also rejects a main class inside org.bukkit; nothing checks that here.
        this.main = required(map, "main");
        this.version = required(map, "version");
        if (map.get("author") != null) {
            authors.add(map.get("author").toString());
        }
        authors.addAll(list(map.get("authors")));
        this.depend = list(map.get("depend"));
        this.softDepend = list(map.get("softdepend"));
        if (map.get("commands") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("commands")).entrySet()) {
                Map<String, Object> properties = new LinkedHashMap<>();
                if (entry.getValue() instanceof Map) {
                    for (Map.Entry<?, ?> property : ((Map<?, ?>) entry.getValue()).entrySet()) {
                        Object value = property.getValue();
                        if ("aliases".equals(property.getKey().toString())) {
                            value = list(value);
                        }
                        properties.put(property.getKey().toString(), value);
                    }
                }
                commands.put(entry.getKey().toString(), properties);
            }
        }
        if (map.get("permissions") instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) map.get("permissions")).entrySet()) {
                if (entry.getValue() instanceof Map && ((Map<?, ?>) entry.getValue()).get("default") != null) {
                    permissionDefaults.put(entry.getKey().toString(), ((Map<?, ?>) entry.getValue()).get("default").toString());
                }
            }
        }
    }

    private static String required(Map<?, ?> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new IllegalArgumentException(key + " is not defined in plugin.yml");
        }
        return value.toString();
    }

    /**
     * A single value becomes a one-element list, where Bukkit rejects a non-list depend or
     * softdepend as the wrong type.
     */
    private static List<String> list(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof Iterable) {
            for (Object element : (Iterable<?>) value) {
                result.add(element.toString());
            }
        } else if (value != null) {
            result.add(value.toString());
        }
        return result;
    }

    public String getName() {
        return name;
    }

    public String getMain() {
        return main;
    }

    public String getVersion() {
        return version;
    }

    public String getFullName() {
        return name + " v" + version;
    }

    public List<String> getAuthors() {
        return Collections.unmodifiableList(authors);
    }

    public List<String> getDepend() {
        return Collections.unmodifiableList(depend);
    }

    public List<String> getSoftDepend() {
        return Collections.unmodifiableList(softDepend);
    }

    /** Each declared permission's default (true, false, op, not op); the stand-in server reads it. */
    public Map<String, String> getPermissionDefaults() {
        return Collections.unmodifiableMap(permissionDefaults);
    }

    /** Each command by name, with its properties; "aliases" is always a List of String. */
    public Map<String, Map<String, Object>> getCommands() {
        return Collections.unmodifiableMap(commands);
    }
}
