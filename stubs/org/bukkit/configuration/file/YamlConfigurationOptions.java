// Bukkit API stand-in.
package org.bukkit.configuration.file;

/**
 * The setters ignore arguments.
 */
public class YamlConfigurationOptions {
    public YamlConfigurationOptions header(String header) { return this; }
    public YamlConfigurationOptions copyDefaults(boolean value) { return this; }
}
