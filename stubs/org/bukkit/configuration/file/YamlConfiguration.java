// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            if (file.exists() && new Yaml().load(Files.readString(file.toPath())) instanceof Map map) config.data = map;
        } catch (IOException | RuntimeException e) {
            System.out.println("[SEVERE] Cannot load " + file + ": " + e);
        }
        return config;
    }

    /**
     * A new options object each call, so nothing set through it persists.
     */
    public YamlConfigurationOptions options() { return new YamlConfigurationOptions(); }

    public void save(File file) throws IOException {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), new Yaml().dumpAsMap(data));
    }
}
