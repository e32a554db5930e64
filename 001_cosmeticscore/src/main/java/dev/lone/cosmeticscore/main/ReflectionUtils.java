/*
 * Version and reflection helpers for code that picks a version-specific implementation at runtime.
 * The helpers read the server's package suffix (such as "v1_19_R1") and load the class
 * "<package>.impl.<suffix>". When no such class exists, the strict variants log the error, disable
 * the plugin and shut the server down. Static version flags are filled by init. The file also
 * holds field lookup by type, a stack check for plugin loading, and int array conversions.
 */
package dev.lone.cosmeticscore.main;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.cosmeticscore.Main;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.bukkit.plugin.Plugin;

public class ReflectionUtils
{

   public static boolean supportsAny;
   /**
    * These flags stay false until init() runs. Each one is true when the server is at or above
    * that release.
    */
   public static boolean atLeast1_18;
   public static boolean atLeast1_19;
   public static boolean atLeast1_17;
   public static boolean atLeast1_16;

   public static void init()
   {
      // These two inits run before the flags are set, so anything they read from the flags is
      // still false.
      dev.lone.cosmeticscore.nms.packet.PacketHelper.init();
      dev.lone.cosmeticscore.nms.mount.PacketManager.init();

      atLeast1_19 = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R1);
      atLeast1_18 = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_18_R1);
      atLeast1_17 = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1);
      atLeast1_16 = MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_16_R1);
   }

   /**
    * Returns true only on a 1.17 R1 server whose Bukkit version string lacks "1.17.1". With output
    * set, it also logs the update request 20 times.
    */
   public static boolean checkUpdateRequired(boolean output)
   {
      try
      {
         String mustBe = null;

         boolean result = false;
         if (MinecraftVersion.getVersion() == MinecraftVersion.MC1_17_R1
               && !org.bukkit.Bukkit.getBukkitVersion().contains("1.17.1"))
         {
            if (output)
            {
               mustBe = "1.17.1";
            }
            result = true;
         }

         if (result && output)
         {
            for (int i = 0; i < 20; i++)
            {
               Log.error(org.bukkit.ChatColor.RED + "PLEASE UPDATE YOUR SERVER TO " + mustBe);
            }
         }
         return result;
      }
      catch (Error e)
      {
         // A NoSuchMethodError is treated as "no update needed". Any other Error is rethrown, and
         // Exceptions are not caught here.
         if (e instanceof NoSuchMethodError)
         {
            return false;
         }
         throw e;
      }
   }

   /**
    * Checks go from newest to oldest and the first match wins. For example, a 1.18 R2 server skips
    * the 1.19 check and gets 8. Anything below 1.13 falls through to the last return.
    */
   public static int getVersionIndex()
   {
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_19_R1))
      {
         return 9;
      }
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_18_R1))
      {
         return 8;
      }
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_17_R1))
      {
         return 7;
      }
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_16_R2))
      {
         return 6;
      }
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_15_R1))
      {
         return 5;
      }
      if (MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_13_R1))
      {
         return 4;
      }
      return 7;
   }

   public static Object newImplementation(Class interfaceClass, Object implPrivateConstructorMainObj)
   {
      return newImplementation(interfaceClass, implPrivateConstructorMainObj, false);
   }

   public static Object newImplementation(Class interfaceClass, Object implPrivateConstructorMainObj, boolean returnNullOnFailure)
   {
      // "org.bukkit.craftbukkit.v1_19_R1" becomes "org,bukkit,craftbukkit,v1_19_R1", and element 3
      // is "v1_19_R1".
      String nms = org.bukkit.Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
      try
      {
         // The implementation is looked up next to the package of the main object, not the
         // interface.
         Class implClass = Class.forName(implPrivateConstructorMainObj.getClass().getPackage().getName() + ".impl." + nms);
         try
         {
            // The constructor must take exactly the main object's runtime class.
            return implClass.getDeclaredConstructor(implPrivateConstructorMainObj.getClass()).newInstance(implPrivateConstructorMainObj);
         }
         catch (NoSuchMethodException e)
         {
            //No constructor taking the main object, use the no-arg one
            return implClass.getDeclaredConstructor().newInstance();
         }
      }
      catch (ClassNotFoundException | InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
      {
         // With returnNullOnFailure false, the plugin is disabled and the server shut down, and
         // null is still returned to the caller.
         if (returnNullOnFailure)
         {
            return null;
         }
         Log.error("Error getting implementation for " + implPrivateConstructorMainObj.getClass() + " - NMS " + nms);
         e.printStackTrace();
         org.bukkit.Bukkit.getPluginManager().disablePlugin(Main.getInstance());
         org.bukkit.Bukkit.shutdown();
         return null;
      }
   }

   //implConstructorSignature = constructor signature of implementation constructor! (not NMS class! but impl!)
   public static Constructor getImplConstructor(Class interfaceClass, boolean returnNullOnFailure, Class... implConstructorSignature)
   {
      String nms = org.bukkit.Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
      try
      {
         Class implClass = Class.forName(interfaceClass.getPackage().getName() + ".impl." + nms);
         return implClass.getDeclaredConstructor(implConstructorSignature);
      }
      catch (ClassNotFoundException | NoSuchMethodException e)
      {
         if (returnNullOnFailure)
         {
            return null;
         }
         Log.error("Error getting implementation for " + interfaceClass + " - NMS " + nms);
         e.printStackTrace();
         org.bukkit.Bukkit.getPluginManager().disablePlugin(Main.getInstance());
         org.bukkit.Bukkit.shutdown();
         return null;
      }
   }

   public static Constructor getImplConstructor(Class interfaceClass, boolean returnNullOnFailure)
   {
      String nms = org.bukkit.Bukkit.getServer().getClass().getPackage().getName().replace(".", ",").split(",")[3];
      try
      {
         Class implClass = Class.forName(interfaceClass.getPackage().getName() + ".impl." + nms);
         // Takes the first declared constructor. The JDK gives no order when a class declares
         // several, so this is only predictable when the implementation class declares just one.
         return implClass.getDeclaredConstructors()[0];
      }
      catch (Exception e)
      {
         if (returnNullOnFailure)
         {
            return null;
         }
         Log.error("Error getting implementation for " + interfaceClass + " - NMS " + nms);
         e.printStackTrace();
         org.bukkit.Bukkit.getPluginManager().disablePlugin(Main.getInstance());
         org.bukkit.Bukkit.shutdown();
         return null;
      }
   }

   /**
    * Tries a public constructor first, then a declared non-public one made accessible. Returns
    * null if neither matches.
    */
   public static Constructor findConstructor(Class clazz, Class... parameters)
   {
      try
      {
         return clazz.getConstructor(parameters);
      }
      catch (NoSuchMethodException e)
      {
         try
         {
            Constructor constructor = clazz.getDeclaredConstructor(parameters);
            constructor.setAccessible(true);
            return constructor;
         }
         catch (NoSuchMethodException ex)
         {
            return null;
         }
      }
   }

   /**
    * The resolved Constructor is kept in cache.value, so the lookup happens once per cache object.
    * A failed lookup has already begun server shutdown before the RuntimeException is thrown.
    * Errors raised while constructing are printed, and null is returned.
    */
   public static Object create(Class clazz, OptionalValue cache, Object... parameters)
   {
      if (cache.value == null)
      {
         cache.value = ReflectionUtils.getImplConstructor(clazz, false);
         if (cache.value == null)
         {
            throw new RuntimeException("Failed to get constructor for " + clazz.getName());
         }
      }
      try
      {
         return ((Constructor) cache.value).newInstance(parameters);
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      return null;
   }

   /**
    * Only fields declared on clazz itself are searched, not inherited ones. The type must be equal
    * to search exactly; a subtype does not match. The field is made accessible before it is
    * returned.
    */
   public static Field getFieldByType(Class clazz, Class search)
   {
      for (Field field : clazz.getDeclaredFields())
      {
         if (field.getType() == search)
         {
            field.setAccessible(true);
            return field;
         }
      }
      return null;
   }

   /**
    * Counts matches from 0, so skipNumberFoundFields 0 returns the first match and 1 the second.
    * For example, with three int fields and skip 1, the second int field is returned.
    */
   public static Field getFieldByType(Class clazz, Class search, int skipNumberFoundFields)
   {
      int toSkip = 0;
      for (Field field : clazz.getDeclaredFields())
      {
         if (field.getType() == search)
         {
            if (toSkip == skipNumberFoundFields)
            {
               field.setAccessible(true);
               return field;
            }
            toSkip++;
         }
      }
      return null;
   }

   public static Object getFieldValue(Field field, Object obj)
   {
      try
      {
         // Any IllegalAccessException is rethrown wrapped in an unchecked RuntimeException.
         return field.get(obj);
      }
      catch (IllegalAccessException ex)
      {
         throw new RuntimeException("Failed to read field " + field.getName(), ex);
      }
   }

   public static void setFieldValue(Field field, Object obj, Object value)
   {
      try
      {
         field.set(obj, value);
      }
      catch (IllegalAccessException ex)
      {
         throw new RuntimeException("Failed to read field " + field.getName(), ex);
      }
   }

   /**
    * True when a frame of the plugin's exact class is inside onLoad or onEnable on the current
    * thread. Frames of other classes, subclasses included, do not count.
    */
   public static boolean isPluginLoading(Plugin plugin)
   {
      for (StackTraceElement el : Thread.currentThread().getStackTrace())
      {
         if (el.getClassName().equals(plugin.getClass().getName()))
         {
            if (el.getMethodName().equals("onLoad") || el.getMethodName().equals("onEnable"))
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Maps degrees onto 256 steps per turn. 90 gives 64, and 180 gives 128, which the cast wraps to
    * -128. 360 gives 256, which wraps to 0.
    */
   public static byte toAngleByte(float angle)
   {
      return (byte) (angle * 256.0F / 360.0F);
   }

   public static List toList(int[] input)
   {
      return Arrays.stream(input).boxed().collect(Collectors.toList());
   }

   public static Set toSet(int[] input)
   {
      // Duplicate values collapse, so the set can be smaller than the array.
      return Arrays.stream(input).boxed().collect(Collectors.toSet());
   }

   public static int[] toIntArray(List input)
   {
      int[] arr = new int[input.size()];
      for (int i = 0; i < input.size(); i++)
      {
         // Each element must be an Integer. A null element fails on unboxing, and any other type
         // fails the cast.
         arr[i] = (int) input.get(i);
      }
      return arr;
   }

   public static int[] toIntArray(Collection input)
   {
      int[] arr = new int[input.size()];
      int i = 0;
      // Array order follows the collection's iterator order.
      for (Iterator iter = input.iterator(); iter.hasNext(); i++)
      {
         arr[i] = (int) iter.next();
      }
      return arr;
   }

   public static MethodHandle findPrivateConstructor(Class clazz, Class... parameterTypes)
   {
      try
      {
         // A constructor's method type always has a void return.
         MethodType constructorType = MethodType.methodType(void.class, parameterTypes);
         // privateLookupIn can reach non-public constructors. Any failure, including module access
         // denial, comes back wrapped in a RuntimeException.
         return MethodHandles.privateLookupIn(clazz, MethodHandles.lookup()).findConstructor(clazz, constructorType);
      }
      catch (Throwable e)
      {
         throw new RuntimeException("Failed to find constructor.", e);
      }
   }
}
