// Bukkit API stand-in.
package org.bukkit;

import java.util.*;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    private static Server server;

    public static Server getServer() { return server; }
    public static void setServer(Server server) { Bukkit.server = server; }
    public static CommandSender getConsoleSender() { return server.getConsoleSender(); }
    public static List<World> getWorlds() { return server.getWorlds(); }
    public static BukkitScheduler getScheduler() { return server; }
    public static Collection<Player> getOnlinePlayers() { return getWorlds().get(0).getPlayers(); }
    /**
     * Always false here; real Bukkit reports the server's online-mode setting.
     */
    public static boolean getOnlineMode() { return false; }
    public static String getVersion() { return "stand-in"; }
    public static String getName() { return "stand-in"; }
}
