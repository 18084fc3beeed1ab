// Bukkit API stand-in.
package org.bukkit;

public enum Material { REDSTONE_WIRE, LEVER, STONE_BUTTON, OAK_BUTTON }
