// Stand-in for Paper's server internals (io.papermc.paper.adventure.PaperAdventure): turns an adventure text
// component into the server's own chat component, through the converter the stand-in server installs.
package io.papermc.paper.adventure;

import java.util.function.Function;

import net.kyori.adventure.text.Component;

public final class PaperAdventure
{
    private static volatile Function<Component, Object> converter;

    private PaperAdventure()
    {
    }

    /** Called by the stand-in server with its chat component conversion. */
    public static void setConverter(Function<Component, Object> toVanilla)
    {
        converter = toVanilla;
    }

    public static Object asVanilla(Component component)
    {
        if (converter == null)
            throw new IllegalStateException("No chat component converter installed");
        return converter.apply(component);
    }
}
