// Stand-in for the Minecraft server (NMS, 1.20.4 names): the chat component with a style and appended parts.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.EnumChatFormat;

public class IChatMutableComponent implements IChatBaseComponent
{
    public final String text;
    public final String translate;
    public final Object[] args;
    public ChatModifier style = ChatModifier.a;
    public final List<IChatBaseComponent> siblings = new ArrayList<>();

    IChatMutableComponent(String text, String translate, Object[] args)
    {
        this.text = text;
        this.translate = translate;
        this.args = args;
    }

    /** Sets the colour. */
    public IChatMutableComponent a(EnumChatFormat format)
    {
        style = style.a(format);
        return this;
    }

    /** Appends a component. */
    public IChatMutableComponent b(IChatBaseComponent sibling)
    {
        siblings.add(sibling);
        return this;
    }

    @Override
    public IChatMutableComponent f()
    {
        IChatMutableComponent copy = new IChatMutableComponent(text, translate, args.clone());
        copy.style = style;
        copy.siblings.addAll(siblings);
        return copy;
    }

    JsonObject toJson()
    {
        JsonObject json = new JsonObject();
        if (translate != null)
        {
            json.addProperty("translate", translate);
            if (args.length > 0)
            {
                JsonArray with = new JsonArray();
                for (Object arg : args)
                {
                    with.add(arg instanceof IChatBaseComponent c ? c.f().toJson() : (JsonElement) new JsonPrimitive(String.valueOf(arg)));
                }
                json.add("with", with);
            }
        }
        else
        {
            json.addProperty("text", text);
        }
        if (style.color != null)
        {
            json.addProperty("color", style.color.jsonName);
        }
        if (style.italic != null)
        {
            json.addProperty("italic", style.italic);
        }
        if (!siblings.isEmpty())
        {
            JsonArray extra = new JsonArray();
            for (IChatBaseComponent sibling : siblings)
            {
                extra.add(sibling.f().toJson());
            }
            json.add("extra", extra);
        }
        return json;
    }

    /** The component that chat JSON describes: a plain value is text; an object has text, or translate and "with". */
    static IChatMutableComponent fromJson(JsonElement json)
    {
        if (!json.isJsonObject())
        {
            return IChatBaseComponent.b(json.getAsString());
        }
        // Only "text", "translate" and "with" are read here, so a title parsed by this stub loses
        // any "color", "italic" and "extra" in its JSON. Minecraft's own serializer keeps the
        // style and the appended parts.
        JsonObject object = json.getAsJsonObject();
        if (!object.has("translate"))
        {
            return IChatBaseComponent.b(object.has("text") ? object.get("text").getAsString() : "");
        }
        List<Object> with = new ArrayList<>();
        if (object.has("with"))
        {
            for (JsonElement arg : object.getAsJsonArray("with"))
            {
                with.add(fromJson(arg));
            }
        }
        return IChatBaseComponent.a(object.get("translate").getAsString(), with.toArray());
    }

    @Override
    public String toString()
    {
        return toJson().toString();
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Appends a component (1.17.1). */
    public IChatMutableComponent addSibling(IChatBaseComponent sibling)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sets the formats (1.17.1, 1.18.2). */
    public IChatMutableComponent a(EnumChatFormat... formats)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Appends a component (1.18.2). */
    public IChatMutableComponent a(IChatBaseComponent sibling)
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
