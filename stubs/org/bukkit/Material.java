// Bukkit API stand-in.
package org.bukkit;

public enum Material { REDSTONE_WIRE, STONE_BUTTON }
