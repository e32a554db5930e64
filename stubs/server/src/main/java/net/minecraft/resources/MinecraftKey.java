// Stand-in for the Minecraft server (NMS, 1.20.4 names): a namespaced id ("minecraft:sharpness").
package net.minecraft.resources;

public record MinecraftKey(String namespace, String path)
{
    /** Parses "namespace:path"; without a namespace "minecraft" is taken. */
    public MinecraftKey(String id)
    {
        // Ids are not validated here, unlike the real class, which throws on bad characters.
        this(id.indexOf(':') >= 0 ? id.substring(0, id.indexOf(':')) : "minecraft",
             id.indexOf(':') >= 0 ? id.substring(id.indexOf(':') + 1) : id);
    }

    @Override
    public String toString()
    {
        return namespace + ":" + path;
    }
}
