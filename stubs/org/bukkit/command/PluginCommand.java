// Bukkit API stand-in.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin owner;
    private TabCompleter completer;

    public PluginCommand(String name, JavaPlugin owner) { super(name); this.owner = owner; }

    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    public boolean execute(CommandSender sender, String label, String[] args) {
        return owner.onCommand(sender, this, label, args);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        // Empty without a completer; Bukkit would suggest player names.
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
