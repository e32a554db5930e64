/*
 * Helpers for Bukkit event listeners. They cover registration without duplicates, firing an event
 * and reading its cancelled state, telling plugin-fired subclasses apart from the base Bukkit
 * event classes, and detecting re-entry into the calling method by scanning the stack.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.cosmeticscore.Main;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockMultiPlaceEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.FoodLevelChangeEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;

public class EventUtil
{
    static final String          BUKKIT_PACKAGE = "org.bukkit";
    static PluginManager         pluginManager  = Bukkit.getPluginManager();
    static String                classLoaderName;
    
    /**
     * ClassLoader.getName may return null for an unnamed loader; isRecursiveCall compares with
     * Objects.equals, so null still matches frames from the same unnamed loader.
     */
    static
    {
        classLoaderName = EventUtil.class.getClassLoader().getName();
    }
    
    /**
     * Skips registration if the plugin already has a registered listener that is an instance of
     * this listener's class. isInstance means an instance of a subclass also counts as present.
     */
    public static void registerIfAbsent(Listener listener, Plugin plugin)
    {
        for(RegisteredListener l : HandlerList.getRegisteredListeners(plugin))
        {
            if(listener.getClass().isInstance(l.getListener()))
                return;
        }
        
        pluginManager.registerEvents(listener, plugin);
    }
    
    public static void register(Listener listener, Plugin plugin)
    {
        pluginManager.registerEvents(listener, plugin);
    }
    
    public static void registerWithMain(Listener listener)
    {
        pluginManager.registerEvents(listener, Main.getInstance());
    }
    
    public static void unregister(Listener listener)
    {
        if(listener == null)
            return;
        HandlerList.unregisterAll(listener);
    }
    
    /**
     * The event is dispatched synchronously to all handlers first. The result is false only when
     * the event is Cancellable and some handler cancelled it; a non-cancellable event always
     * yields true.
     */
    public static boolean callEventNotCancelled(Event event)
    {
        pluginManager.callEvent(event);
        
        if(event instanceof Cancellable)
            return ! ((Cancellable) event).isCancelled();
        return true;
    }
    
    /**
     * These checks compare exact classes: any subclass fired by another plugin returns true. For
     * block place, BlockMultiPlaceEvent is also treated as the vanilla event.
     */
    public static boolean isCustomBlockBreak(BlockBreakEvent event)
    {
        return event.getClass() != BlockBreakEvent.class;
    }
    
    public static boolean isCustomBlockPlace(BlockPlaceEvent event)
    {
        Class<? extends BlockPlaceEvent> clazz = event.getClass();
        return clazz != BlockPlaceEvent.class &&
               clazz != BlockMultiPlaceEvent.class;
    }
    
    public static boolean isCustomEntityDamage(EntityDamageByEntityEvent event)
    {
        return event.getClass() != EntityDamageByEntityEvent.class;
    }
    
    public static boolean isCustomFoodLevelChange(FoodLevelChangeEvent event)
    {
        return event.getClass() != FoodLevelChangeEvent.class;
    }
    
    /**
     * Returns true if the event class is not in the Bukkit package (org.bukkit).
     */
    @Deprecated
    static boolean isNotBukkitEvent(Event event)
    {
        return !event.getClass().getPackage().getName().startsWith(BUKKIT_PACKAGE);
    }
    
    /**
     * Search if the current call stack contains the caller of this method again, so we detect recursive calls.
     */
    public static boolean isRecursiveCall()
    {
        // The frame at index 2 is taken as the method that called this one.
        StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
        if (stackTraceElements.length < 2)
            return false;
        
        String methodName = stackTraceElements[2].getMethodName();
        String clazzName = stackTraceElements[2].getClassName();
        
        // Scanning starts above that frame. A frame counts only if it has the same class name and
        // method name and was loaded by this plugin's loader, so same-named methods from other
        // plugins' loaders never match. Overloads that share the method name do match.
        for (int i = 3, stackTraceElementsLength = stackTraceElements.length; i < stackTraceElementsLength; i++)
        {
            StackTraceElement element = stackTraceElements[i];
            
            if (Objects.equals(classLoaderName, element.getClassLoaderName()))
                if (methodName.equals(element.getMethodName()) && clazzName.equals(element.getClassName()))
                    return true;
        }
        
        return false;
    }
}
