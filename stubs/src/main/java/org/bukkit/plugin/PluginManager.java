// Stand-in for the Paper API: only the members Shard, its tests and the stand-in server call.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

public final class PluginManager {
    private final List<Plugin> plugins = new ArrayList<>();
    private final List<Handler> handlers = new ArrayList<>();

    /** Called by the host when it loads a plugin. */
    public void addPlugin(Plugin plugin) {
        plugins.add(plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.stream().filter(plugin -> plugin.getName().equals(name)).findFirst().orElse(null);
    }

    public Plugin[] getPlugins() {
        return plugins.toArray(Plugin[]::new);
    }

    /** Each @EventHandler method with one event parameter handles that event and its subclasses. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null && method.getParameterCount() == 1 && Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                method.setAccessible(true);
                handlers.add(new Handler(listener, plugin, method, annotation));
            }
        }
    }

    public void unregisterEvents(Listener listener) {
        handlers.removeIf(handler -> handler.listener() == listener);
    }

    public void unregisterEvents(Plugin plugin) {
        handlers.removeIf(handler -> handler.plugin() == plugin);
    }

    /**
     * Runs the handlers by priority, skipping ignoreCancelled ones once the event is cancelled. A
     * handler gets the events of its parameter's handler list: most event classes have their own,
     * so a subclass event reaches only the listeners of classes that share its list.
     */
    public void callEvent(Event event) {
        List<Handler> matching = new ArrayList<>();
        for (Handler handler : handlers) {
            Class<?> type = handler.method().getParameterTypes()[0];
            if (type.isInstance(event) && handlerList(type) == handlerList(event.getClass())) {
                matching.add(handler);
            }
        }
        matching.sort(Comparator.comparing(handler -> handler.annotation().priority()));
        for (Handler handler : matching) {
            if (handler.annotation().ignoreCancelled() && event instanceof Cancellable cancellable && cancellable.isCancelled()) {
                continue;
            }
            try {
                handler.method().invoke(handler.listener(), event);
            } catch (InvocationTargetException exception) {
                handler.plugin().getLogger().severe("Could not pass " + event.getClass().getSimpleName() + ": " + exception.getCause());
                exception.getCause().printStackTrace();
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private static Class<?> handlerList(Class<?> type) {
        return type == EntityDamageByEntityEvent.class ? EntityDamageEvent.class : type;
    }

    private record Handler(Listener listener, Plugin plugin, Method method, EventHandler annotation) {
    }
}
