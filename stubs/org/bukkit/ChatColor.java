// Bukkit API stand-in.
package org.bukkit;

public enum ChatColor {
    AQUA('b'), GOLD('6'), GREEN('a'), RED('c'), YELLOW('e');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "\u00A7" + code; }

    public static String translateAlternateColorCodes(char altColorChar, String text) {
        // Lowercase codes only; Bukkit also translates uppercase ones.
        return text.replaceAll("\\Q" + altColorChar + "\\E(?=[0-9a-fk-or])", "\u00A7");
    }

    public static String stripColor(String text) { return text.replaceAll("\u00A7.", ""); }
}
