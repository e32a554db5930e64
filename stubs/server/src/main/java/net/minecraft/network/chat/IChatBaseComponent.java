// Stand-in for the Minecraft server (NMS, 1.20.4 names): a chat component (literal or translatable text).
package net.minecraft.network.chat;

import com.google.gson.JsonParser;

public interface IChatBaseComponent
{
    /** A mutable copy. */
    IChatMutableComponent f();

    /** Literal text. */
    static IChatMutableComponent b(String text)
    {
        return new IChatMutableComponent(text, null, new Object[0]);
    }

    /** A translation key. */
    static IChatMutableComponent c(String key)
    {
        return new IChatMutableComponent(null, key, new Object[0]);
    }

    /** A translation key with arguments (components or plain values). */
    static IChatMutableComponent a(String key, Object... args)
    {
        return new IChatMutableComponent(null, key, args);
    }

    /** Empty text. */
    static IChatMutableComponent i()
    {
        return b("");
    }

    class ChatSerializer
    {
        /** The component as chat JSON. */
        public static String a(IChatBaseComponent component)
        {
            return component.f().toJson().toString();
        }

        /** Parses chat JSON (Adventure's serializer calls it to make a title): text, or translate and its arguments. */
        public static IChatMutableComponent a(String json)
        {
            // Colour, italic and "extra" parts are dropped here; the real parser keeps them.
            return IChatMutableComponent.fromJson(JsonParser.parseString(json));
        }
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Empty text (1.19.2, 1.19.3, 1.19.4, 1.20.1, 1.20.2). */
    static IChatMutableComponent h()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The plain text (1.19.2, 1.19.3). */
    default String getString()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** A mutable copy (1.19.3, 1.19.4, 1.20.1, 1.20.2). */
    default IChatMutableComponent e()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
