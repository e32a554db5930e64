/*
 * Startup and reflection helpers for version-specific server internals. initialize sets up packet
 * and entity utilities and caches version flags. findImplementation, getImplConstructor and
 * newImplInstance load an implementation class named after the running server version, placed
 * beside the requesting class; load failures without ignoreError disable the plugin and shut the
 * server down. The rest are small reflection, call-stack, angle and int-array helpers.
 */
package dev.lone.cosmeticscore.nms;

import beer.devs.fastnbt.nms.Version;

import dev.lone.cosmeticscore.ClientEntityFactory;
import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.Main;
import dev.lone.cosmeticscore.nms.entity.EntityUtil;
import dev.lone.cosmeticscore.nms.packet.Packets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public class Nms {
    public static boolean isAtLeast1_18_R2;
    public static boolean isAtLeast1_17_R1;
    public static boolean isAtLeast1_16_R3;

    public static void initialize() {
        Packets.initialize();
        EntityUtil.initialize();
        // The three flags stay false until this runs.
        isAtLeast1_18_R2 = Version.isAtLeast(Version.v1_18_R2);
        isAtLeast1_17_R1 = Version.isAtLeast(Version.v1_17_R1);
        isAtLeast1_16_R3 = Version.isAtLeast(Version.v1_16_R3);
    }

    /**
     * Null means not yet determined; after the first isPaperServer call it holds the cached
     * answer.
     */
    @Nullable
    private static Boolean isPaper = null;

    /**
     * Checks if running on a Paper server.
     *
     * @return true if running on Paper, false otherwise
     */
    public static boolean isPaperServer() {
        if (isPaper != null)
            return isPaper; // Return the cached value if it's been determined already

        String serverName = Bukkit.getServer().getName();

        // Substring match, so any server name containing Paper or Purpur counts without probing
        // classes.
        if (serverName.contains("Paper") || serverName.contains("Purpur")) {
            isPaper = true; // Directly set to true if the server name includes "Paper" or "Purpur" at all.
            return true;
        }

        // Checking availability of various Paper utility classes for better accuracy.
        isPaper = hasClass("com.destroystokyo.paper.event.player.PlayerSetSpawnEvent$Cause") ||
                hasClass("com.destroystokyo.paper.utils.PaperPluginLogger") ||
                hasClass("io.papermc.paper.ServerBuildInfo") ||
                hasClass("io.papermc.paper.text.PaperComponents");

        return isPaper;
    }

    public static boolean hasClass(String name) {
        try {
            // Class.forName also initializes the class; Throwable covers linkage errors as well as
            // a missing class.
            Class.forName(name);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    @Nullable
    public static Object findImplementation(Class implClazz, Object nmsHolder, boolean ignoreError) {
        Version version = Version.get();
        try {
            // The class is looked up as the holder's package plus .impl. plus the Version's string
            // form, for example a holder in package a.b resolves under a.b.impl.
            Class clz = Class.forName(nmsHolder.getClass().getPackage().getName() + ".impl." + version);
            try {
                // First tries a constructor taking exactly the holder's runtime class, passing the
                // holder in; if none exists, the no-argument constructor is used.
                return clz.getDeclaredConstructor(nmsHolder.getClass()).newInstance(nmsHolder);
            } catch (NoSuchMethodException e) {
                return clz.getDeclaredConstructor().newInstance();
            }
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException |
                 NoSuchMethodException e) {
            // With ignoreError the caller gets null and nothing is logged or shut down.
            if (ignoreError)
                return null;

            ErrorLogger.error("Error getting implementation for " + nmsHolder.getClass() + " - " + "NMS " + version);
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(Main.getInstance());
            // Disables this plugin and stops the server, then still returns null to the caller.
            Bukkit.shutdown();
            return null;
        }
    }

    public static Constructor getImplConstructor(Class clazz, boolean ignoreError) {
        Version version = Version.get();
        try {
            Class clz = Class.forName(clazz.getPackage().getName() + ".impl." + version);
            // Takes the first declared constructor; reflection gives constructors in no set order,
            // so this is predictable only when the implementation class declares exactly one.
            return clz.getDeclaredConstructors()[0];
        } catch (Exception e) {
            if (ignoreError)
                return null;

            ErrorLogger.error("Error getting implementation for " + clazz + " - " + "NMS " + version);
            e.printStackTrace();
            Bukkit.getPluginManager().disablePlugin(Main.getInstance());
            Bukkit.shutdown();
            return null;
        }
    }

    public static Object newImplInstance(Class clazz, ClientEntityFactory factory, Object... args) {
        // The constructor is resolved once per factory and cached in its field; later calls reuse
        // it.
        if (factory.constructor == null) {
            factory.constructor = getImplConstructor(clazz, false);
            if (factory.constructor == null)
                throw new RuntimeException("Failed to get constructor for " + clazz.getName());
        }
        try {
            // Arguments must match the constructor's parameter count and types; any failure prints
            // the stack trace and returns null.
            return ((Constructor<?>) factory.constructor).newInstance(args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /* Reflection utils */

    /**
     * Finds a field in the given class by type.
     */
    public static Field findFieldByType(Class<?> clazz, Class<?> fieldType) {
        // Searches only fields declared on this class, not inherited ones, and matches the exact
        // type, not subtypes; the first match in reflection order wins.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.getType() == fieldType) {
                field.setAccessible(true);
                return field;
            }
        }
        return null;
    }

    /**
     * Finds the index-th field in the given class by type.
     */
    public static Field findFieldByTypeAndIndex(Class<?> clazz, Class<?> fieldType, int index) {
        int count = 0;
        for (Field field : clazz.getDeclaredFields()) {
            // Index is zero-based among fields of that exact type: index 1 returns the second such
            // field.
            if (field.getType() == fieldType) {
                if (count == index) {
                    field.setAccessible(true);
                    return field;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Gets a field value from an object using reflection.
     */
    public static Object getFieldValue(Field field, Object obj) {
        try {
            return field.get(obj);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to read field " + field.getName(), e);
        }
    }

    /**
     * Sets a field value of an object using reflection.
     */
    public static void setFieldValue(Field field, Object obj, Object value) {
        try {
            field.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to read field " + field.getName(), e);
        }
    }

    public static boolean isPluginStarting(Plugin plugin) {
        // Reports whether the current call stack contains the plugin's own onLoad or onEnable
        // frame, matched by exact class name, so callers can tell they are running during startup.
        for (StackTraceElement item : Thread.currentThread().getStackTrace()) {
            if (item.getClassName().equals(plugin.getClass().getName()) && (item.getMethodName().equals("onLoad") || item.getMethodName().equals("onEnable")))
                return true;
        }
        return false;
    }

    // Helpers

    public static byte toNmsAngle(float an) {
        //PAY ATTENTION TO TYPECAST TO (BYTE)!!
        return (byte) (an * 256.0F / 360.0F);
    }

    public static List toList(int[] array) {
        return Arrays.stream(array).boxed().collect(Collectors.toList());
    }

    public static Set toSet(int[] array) {
        // Duplicates collapse: an array of 1, 1, 2 gives a set of 1 and 2.
        return Arrays.stream(array).boxed().collect(Collectors.toSet());
    }

    public static int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Unboxing a null element throws NullPointerException.
            result[i] = list.get(i);
        }
        return result;
    }

    public static int[] toIntArrayFromCollection(Collection<Integer> collection) {
        int[] result = new int[collection.size()];
        int i = 0;
        // Fills in iteration order, so a list keeps its order while a set gives whatever order it
        // iterates in.
        for (int num : collection) {
            result[i] = num;
            i++;
        }
        return result;
    }

    public static MethodHandle findPrivateConstructor(Class clazz, Class... parameterTypes) {
        try {
            // Constructors are looked up with a void return type plus the given parameter types.
            MethodType constructorType = MethodType.methodType(void.class, parameterTypes);
            // privateLookupIn grants access to non-public constructors but needs the class's
            // module to be open to this one; any failure is rethrown unchecked.
            return MethodHandles.privateLookupIn(clazz, MethodHandles.lookup()).findConstructor(clazz, constructorType);
        } catch (Throwable e) {
            throw new RuntimeException("Failed to find constructor.", e);
        }
    }
}
