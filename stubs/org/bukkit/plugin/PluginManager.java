// Bukkit API stand-in.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.*;
import org.bukkit.event.*;

public class PluginManager {
    private final Map<Method, Listener> handlers = new HashMap<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) handlers.put(method, listener);
        }
    }

    public void callEvent(Object event) {
        // Calls handlers in hash order, ignoring EventPriority, which Bukkit follows.
        handlers.forEach((method, listener) -> {
            try {
                if (method.getParameterTypes()[0].isInstance(event)) method.invoke(listener, event);
            } catch (ReflectiveOperationException e) {
                System.out.println("[SEVERE] " + e.getCause());
            }
        });
    }
}
