// Stand-in for PlaceholderAPI (me.clip.placeholderapi.expansion.PlaceholderExpansion): a set of placeholders
// "%<identifier>_<params>%" answered by onPlaceholderRequest; registered expansions are kept by identifier.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion
{
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean canRegister()
    {
        return true;
    }

    /**
     * This stub never reads it, but in PlaceholderAPI a persisting expansion stays registered
     * across a reload.
     */
    public boolean persist()
    {
        return false;
    }

    /** Name of a plug-in that must be present for this expansion to register, or null. */
    public String getRequiredPlugin()
    {
        return null;
    }

    /** The value for "%<identifier>_<params>%", or null if this expansion does not know the params. */
    public String onPlaceholderRequest(Player player, String params)
    {
        return null;
    }

    /** False if it cannot register, its required plug-in is missing, or its identifier is taken. */
    public boolean register()
    {
        if (!canRegister())
            return false;
        if (getRequiredPlugin() != null && Bukkit.getPluginManager().getPlugin(getRequiredPlugin()) == null)
            return false;
        return REGISTERED.putIfAbsent(key(getIdentifier()), this) == null;
    }

    public boolean unregister()
    {
        return REGISTERED.remove(key(getIdentifier()), this);
    }

    public boolean isRegistered()
    {
        return REGISTERED.get(key(getIdentifier())) == this;
    }

    /** The registered expansion with that identifier, or null; the stand-in PlaceholderAPI plug-in asks it. */
    public static PlaceholderExpansion getRegistered(String identifier)
    {
        return REGISTERED.get(key(identifier));
    }

    private static String key(String identifier)
    {
        return identifier.toLowerCase(Locale.ROOT);
    }
}
