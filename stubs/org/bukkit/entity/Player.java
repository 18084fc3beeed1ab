// Bukkit API stand-in.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.command.CommandSender;

public record Player(String getName, Location getLocation) implements CommandSender {
    public void sendMessage(String message) { System.out.println("[to " + getName + "] " + ChatColor.stripColor(message)); }
    /**
     * Always false; Bukkit checks actual grants.
     */
    public boolean hasPermission(String name) { return false; }
}
