/*
 * Picks one concrete model backend at runtime and creates instances of it. selectImplementation
 * scans every class in the plugin's own jar under dev.lone.cosmeticscore. and keeps those
 * annotated with CosmeticType whose engine equals the requested one. It stores the match in a
 * static field, and createImplementation then instantiates that class reflectively.
 * selectImplementation must therefore run first, or createImplementation has no class to build.
 * The abstract methods are what each backend supplies for spawning, tinting, positioning and
 * per-player visibility of a model.
 */
package dev.lone.cosmeticscore.main;

import java.io.IOException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nullable;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

/*
This is where we use the implementation classes
 */
public abstract class CosmeticBackend
{
    /**
     * Shared by all callers; it stays null until selectImplementation finds a match, and a scan
     * with no match leaves the previous value in place.
     */
    static Class implementationClass;

    public static void selectImplementation(CosmeticEngine eng)
    {
        // If several classes carry the same engine, the one that comes last in jar order wins,
        // because each match overwrites the field.
        for (final Class aClass : (List<Class>) findAllClasses())
        {
            if (!aClass.isAnnotationPresent(CosmeticType.class))
                continue;

            CosmeticType cosmeticType = (CosmeticType) aClass.getAnnotation(CosmeticType.class);
            if (!eng.equals(cosmeticType.value()))
                continue;

            implementationClass = aClass;
        }
    }

    public static CosmeticBackend createImplementation()
    {
        try
        {
            // Needs an accessible no-argument constructor; the reflective checked exceptions are
            // rethrown unchecked.
            return ((CosmeticBackend) implementationClass.newInstance());
        }
        catch (InstantiationException | IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    private static List findAllClasses()
    {
        return findClasses(null);
    }

    /**
     * Reads the jar this class was loaded from as a zip and loads each class entry whose dotted
     * name matches; a null prefix adds no filter. For example, entry
     * dev/lone/cosmeticscore/main/Log.class becomes dev.lone.cosmeticscore.main.Log.
     */
    public static List findClasses(@Nullable String startWith)
    {
        List list = new ArrayList<>();
        ClassLoader loader = CosmeticBackend.class.getClassLoader();
        CodeSource src = CosmeticBackend.class.getProtectionDomain().getCodeSource();
        // With no code source there is no jar to read, so the result is an empty list.
        if (src == null)
            return list;

        URL yourJar = src.getLocation();
        try
        {
            ZipInputStream zip = new ZipInputStream(yourJar.openStream());

            while (true)
            {
                ZipEntry e = zip.getNextEntry();
                if (e == null)
                    break;

                String className = e.getName();
                if (!className.endsWith(".class"))
                    continue;

                // Both kinds of path separator become dots, and the .class suffix is dropped to
                // form a binary class name.
                className = className.replace("\\", ".");
                className = className.replace("/", ".");
                className = className.replace(".class", "");
                if (startWith != null && !className.startsWith(startWith))
                    continue;

                // Classes outside the plugin's own package are skipped even when they match
                // startWith, so other packages in the jar are never loaded here.
                if (!className.startsWith("dev.lone.cosmeticscore."))
                    continue;

                // A single class that fails to load aborts the whole scan with an unchecked
                // exception.
                list.add(loader.loadClass(className));
            }
        }
        catch (IOException | ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
        return list;
    }

    public abstract boolean isSpawned();

    public abstract boolean hasBlueprint(String fileName);

    public abstract void setColor2(Color color);

    public abstract void setEnchanted(boolean enchanted);

    public abstract void destroy();

    public abstract void spawn(String fileName, Location location);

    public abstract void findLeashBone();

    public abstract boolean hasLeashBone();

    public abstract void updateLocation(Location location);

    public abstract void updateViewer(Player player);

    public abstract void hideFrom(Player player);

    public abstract void forceShowTo(Player player);

    public abstract Vector getPosition();

}
