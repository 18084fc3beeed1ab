// Bukkit API stand-in.
package org.bukkit;

public record Chunk(World getWorld, int getX, int getZ, long getInhabitedTime, boolean isForceLoaded) {
    /**
     * Save flag ignored.
     */
    public boolean unload(boolean save) { return getWorld.unload(this); }
}
