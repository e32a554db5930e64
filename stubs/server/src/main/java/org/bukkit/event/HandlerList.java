// Stand-in for the Bukkit API (org.bukkit.event.HandlerList): the registered listeners of one event class, in priority order.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

public class HandlerList
{
    private static final List<HandlerList> ALL = new ArrayList<>();

    private final List<RegisteredListener> listeners = new ArrayList<>();

    public HandlerList()
    {
        synchronized (ALL)
        {
            ALL.add(this);
        }
    }

    /** Adds the listener after those of the same or an earlier priority. */
    public synchronized void register(RegisteredListener listener)
    {
        if (listeners.contains(listener))
            throw new IllegalStateException("This listener is already registered to priority " + listener.getPriority());
        int i = 0;
        while (i < listeners.size() && listeners.get(i).getPriority().compareTo(listener.getPriority()) <= 0)
            i++;
        listeners.add(i, listener);
    }

    public synchronized void unregister(RegisteredListener listener)
    {
        listeners.remove(listener);
    }

    public synchronized void unregister(Plugin plugin)
    {
        listeners.removeIf(l -> l.getPlugin().equals(plugin));
    }

    public synchronized void unregister(Listener listener)
    {
        listeners.removeIf(l -> l.getListener().equals(listener));
    }

    /** A snapshot, LOWEST priority first. */
    public synchronized RegisteredListener[] getRegisteredListeners()
    {
        // This stub builds a new array on every call, whereas Bukkit returns its cached baked
        // array, rebuilt only after the list changes.
        return listeners.toArray(new RegisteredListener[0]);
    }

    private static List<HandlerList> all()
    {
        synchronized (ALL)
        {
            return new ArrayList<>(ALL);
        }
    }

    public static List<HandlerList> getHandlerLists()
    {
        return all();
    }

    /** Every listener the plug-in has registered, across all event classes. */
    public static List<RegisteredListener> getRegisteredListeners(Plugin plugin)
    {
        List<RegisteredListener> result = new ArrayList<>();
        for (HandlerList h : all())
            for (RegisteredListener l : h.getRegisteredListeners())
                if (l.getPlugin().equals(plugin))
                    result.add(l);
        return result;
    }

    public static void unregisterAll(Listener listener)
    {
        for (HandlerList h : all())
            h.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin)
    {
        for (HandlerList h : all())
            h.unregister(plugin);
    }
}
