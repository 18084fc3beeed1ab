// Bukkit API stand-in.
package org.bukkit;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import org.bukkit.entity.Player;

public class World {
    private final String name;
    private final List<Chunk> loaded = new ArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    public synchronized void load(Chunk chunk) {
        loaded.removeIf(other -> other.getX() == chunk.getX() && other.getZ() == chunk.getZ());
        loaded.add(chunk);
    }

    public synchronized Chunk[] getLoadedChunks() { return loaded.toArray(new Chunk[0]); }
    synchronized boolean unload(Chunk chunk) { return loaded.remove(chunk); }

    public List<Player> getPlayers() { return players; }

    public void save() {
        if (Thread.currentThread() != Bukkit.getServer().mainThread) throw new IllegalStateException("Asynchronous world save");
        // Only prints a line; Bukkit writes the world to disk.
        System.out.println("[INFO] Saved the world " + name);
    }
}
