// Stand-in for the Bukkit API, which no registry serves: only what NewCB and the console server call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final List<Listener> listeners = new ArrayList<Listener>();
    private final Set<String> enabled = new HashSet<String>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        // The plug-in argument is ignored, and handlers run in listener registration order; Bukkit
        // orders them by EventPriority.
        listeners.add(listener);
    }

    /** calls every @EventHandler method whose one parameter takes the event */
    public void callEvent(Object event) throws IllegalAccessException {
        for (Listener listener : listeners)
            for (Method method : listener.getClass().getMethods())
                if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event))
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        Logger.getLogger("Minecraft").log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName(), e.getCause());
                    }
    }

    public void enablePlugin(String name) {
        enabled.add(name);
    }

    public boolean isPluginEnabled(String name) {
        return enabled.contains(name);
    }
}
