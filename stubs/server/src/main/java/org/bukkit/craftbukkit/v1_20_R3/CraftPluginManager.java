// Stand-in for Bukkit's plug-in manager as the running server has it: the loaded plug-ins by name and the event bus
// (@EventHandler methods, called in priority order; a failing handler is logged).
package org.bukkit.craftbukkit.v1_20_R3;

import com.comphenix.protocol.ProtocolLibrary;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

public class CraftPluginManager implements PluginManager
{
    private final CraftServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();

    public CraftPluginManager(CraftServer server)
    {
        this.server = server;
    }

    @Override
    public synchronized Plugin getPlugin(String name)
    {
        // The name is looked up exactly as given, where Bukkit's SimplePluginManager also turns
        // spaces into underscores.
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name)
    {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    synchronized void addPlugin(JavaPlugin plugin)
    {
        if (plugins.putIfAbsent(plugin.getName(), plugin) != null)
            throw new IllegalStateException("A plug-in named " + plugin.getName() + " is already loaded");
    }

    /** In load order. */
    public synchronized List<JavaPlugin> getPlugins()
    {
        return new ArrayList<>(plugins.values());
    }

    /** Disables the plug-in, then drops its listeners, tasks and packet listeners. */
    @Override
    public void disablePlugin(Plugin plugin)
    {
        if (plugin.isEnabled())
        {
            server.getLogger().info("Disabling " + plugin.getDescription().getFullName());
            try
            {
                ((JavaPlugin) plugin).setEnabled(false);
            }
            catch (Throwable e)
            {
                server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getDescription().getFullName(), e);
            }
        }
        // These steps run even for a plug-in that is already disabled, and no PluginDisableEvent
        // fires; in Bukkit, the loader fires that event, and listeners, tasks and services are
        // dropped only for an enabled plug-in.
        HandlerList.unregisterAll(plugin);
        server.getScheduler().cancelTasks(plugin);
        ProtocolLibrary.getProtocolManager().removePacketListeners(plugin);
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin)
    {
        // There is no enabled check here, where Bukkit throws IllegalPluginAccessException for a
        // disabled plug-in, and a malformed handler is skipped without the SEVERE log Bukkit
        // writes.
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods)
        {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0]))
                continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) ->
            {
                if (!type.isInstance(event))
                    return;
                try
                {
                    method.invoke(l, event);
                }
                catch (InvocationTargetException e)
                {
                    throw new EventException(e.getCause());
                }
                catch (IllegalAccessException e)
                {
                    throw new EventException(e);
                }
            };
            handlerList(type).register(new RegisteredListener(listener, executor, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    private static HandlerList handlerList(Class<?> type)
    {
        for (Class<?> c = type; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass())
        {
            try
            {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            }
            catch (NoSuchMethodException e)
            {
                // look in the superclass
            }
            catch (ReflectiveOperationException e)
            {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("Unable to find handler list for event " + type.getName());
    }

    @Override
    public void callEvent(Event event)
    {
        // There is no thread check, where Bukkit throws IllegalStateException for an async event
        // fired on the main thread or a sync event fired from another thread.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners())
        {
            if (!listener.getPlugin().isEnabled())
                continue;
            try
            {
                listener.callEvent(event);
            }
            catch (Throwable e)
            {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to "
                        + listener.getPlugin().getDescription().getFullName(), e instanceof EventException ? e.getCause() : e);
            }
        }
    }
}
