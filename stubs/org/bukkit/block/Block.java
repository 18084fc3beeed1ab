// Bukkit API stand-in.
package org.bukkit.block;

import org.bukkit.*;

public record Block(Location getLocation, Material getType) { }
