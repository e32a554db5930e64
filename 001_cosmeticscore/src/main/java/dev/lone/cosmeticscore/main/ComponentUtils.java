/*
 * Converts chat text between legacy '§' strings, Adventure components, JSON, Bungee components and
 * the server's native component objects. Legacy input goes through either legacyToComponent, which
 * turns italic off, or normalizeComponent(String), which puts a white code in front before
 * parsing. JSON output always uses Adventure's stock Gson serializer, while
 * normalizeComponent(String) parses with a custom one.
 */
package dev.lone.cosmeticscore.main;

import lonelibs.net.kyori.adventure.key.Key;
import lonelibs.net.kyori.adventure.platform.bukkit.BukkitComponentSerializer;
import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;
import lonelibs.net.kyori.adventure.text.TextComponent;
import lonelibs.net.kyori.adventure.text.format.Style;
import lonelibs.net.kyori.adventure.text.format.TextColor;
import lonelibs.net.kyori.adventure.text.format.TextDecoration;
import lonelibs.net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer;
import lonelibs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;
import lonelibs.net.kyori.adventure.text.serializer.gson.legacyimpl.NBTLegacyHoverEventSerializer;
import lonelibs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import net.md_5.bungee.api.chat.BaseComponent;

public class ComponentUtils
{
    public static final Key defaultFontKey = Key.key("default");
    public static final Style defaultStyle = Style.style().font(defaultFontKey).build();
    /**
     * Only normalizeComponent(String) parses with this one; its NBT legacy hover serializer lets
     * older hover event data still load. The serialize methods use the stock gson() serializer
     * instead.
     */
    final private static GsonComponentSerializer gsonSerializer = GsonComponentSerializer.builder().legacyHoverEventSerializer(NBTLegacyHoverEventSerializer.get()).build();
    public static TextColor white = TextColor.color(255, 255, 255);

    public static String legacyToJson(String input)
    {
        // Goes through legacyToComponent first, so the JSON carries italic set to false unless the
        // input turned italic on.
        return GsonComponentSerializer.gson().serialize(legacyToComponent(input));
    }

    public static String toLegacyString(String input)
    {
        // Goes through normalizeComponent(String), so plain input comes back starting with a white
        // code, and JSON input is flattened to '§' codes.
        return LegacyComponentSerializer.legacy('§').serialize(normalizeComponent(input));
    }

    public static String normalizeComponent(Component component)
    {
        return GsonComponentSerializer.gson().serialize(component);
    }

    public static Component normalizeComponent(String json)
    {
        // The check does not trim, so JSON with leading whitespace counts as legacy text and gets
        // the prefix too. For example, "§aHi" becomes "§f§aHi" before parsing.
        if (!json.startsWith("{"))
        {
            //Very likely is legacy text
            json = org.bukkit.ChatColor.WHITE + json; //Add white color to the start of the text
        }

        return gsonSerializer.deserialize(json);
    }

    public static Object toNative(Component component)
    {
        return MinecraftComponentSerializer.get().serialize(component);
    }

    public static Component fromNative(Object component)
    {
        // Null passes straight through as null and never reaches the serializer.
        if (component == null)
        {
            return null;
        }

        return MinecraftComponentSerializer.get().deserialize(component);
    }

    public static BaseComponent[] toBungee(Component input)
    {
        return BungeeComponentSerializer.legacy().serialize(input);
    }

    public static Component legacyToComponent(String input)
    {
        TextComponent deser = BukkitComponentSerializer.legacy().deserialize(input);
        // Italic is switched off only when the parsed root style does not turn it on, so text
        // without an explicit italic code renders upright.
        if (!deser.style().hasDecoration(TextDecoration.ITALIC))
        {
            //Remove italic by default
            deser = deser.style(builder -> builder.decoration(TextDecoration.ITALIC, false));
        }
        return deser;
    }

    /**
     * Leading whitespace is ignored, unlike the check in normalizeComponent(String).
     */
    public static boolean isJsonComponent(String json)
    {
        return json.trim().startsWith("{");
    }

    /**
     * True when the text holds a '§' color code or is a JSON component, which carries its own
     * color.
     */
    public static boolean isColored(String text)
    {
        return text.indexOf('§') != -1 || isJsonComponent(text);
    }
}
