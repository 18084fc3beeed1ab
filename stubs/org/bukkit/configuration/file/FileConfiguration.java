// Bukkit API stand-in.
package org.bukkit.configuration.file;

import java.util.*;

public abstract class FileConfiguration {
    protected Map<String, Object> data = new LinkedHashMap<>();

    public Object get(String path) {
        Object value = data;
        for (String key : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(key) : null;
        return value;
    }

    public boolean isSet(String path) { return get(path) != null; }
    /**
     * Writes into the data itself under the whole path as one key; Bukkit keeps defaults apart.
     */
    public void addDefault(String path, Object value) { data.putIfAbsent(path, value); }
    public String getString(String path) { return getString(path, null); }
    public String getString(String path, String def) { return isSet(path) ? get(path).toString() : def; }
    public int getInt(String path, int def) { return get(path) instanceof Number n ? n.intValue() : def; }
    public double getDouble(String path, double def) { return get(path) instanceof Number n ? n.doubleValue() : def; }
    public boolean getBoolean(String path, boolean def) { return get(path) instanceof Boolean b ? b : def; }
}
