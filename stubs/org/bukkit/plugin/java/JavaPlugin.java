// Bukkit API stand-in.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.Files;
import java.util.logging.*;
import org.bukkit.*;
import org.bukkit.command.*;
import org.bukkit.plugin.*;

public abstract class JavaPlugin implements Plugin {
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private boolean enabled;

    public final void init(PluginDescriptionFile description, File dataFolder) {
        this.description = description;
        this.dataFolder = dataFolder;
        logger = new Logger(description.getName(), null) {
            public void log(LogRecord record) { System.out.println("[" + record.getLevel() + "] [" + getName() + "] " + record.getMessage()); }
        };
    }

    public void onEnable() { }
    public void onDisable() { }
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) { return false; }

    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    public void saveDefaultConfig() {
        dataFolder.mkdirs();
        try {
            Files.copy(getClass().getResourceAsStream("/config.yml"), new File(dataFolder, "config.yml").toPath());
        } catch (IOException e) {
            // it is there already
        }
    }

    /**
     * Does nothing; Bukkit rereads config.yml from the data folder.
     */
    public void reloadConfig() { }

    public Server getServer() { return Bukkit.getServer(); }
    public PluginCommand getCommand(String name) { return getServer().getPluginCommand(name); }
    public File getDataFolder() { return dataFolder; }
    public PluginDescriptionFile getDescription() { return description; }
    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }
}
