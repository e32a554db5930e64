// Stand-in for the Minecraft server (NMS, 1.20.4 names): chat component helpers.
package net.minecraft.network.chat;

public class ChatComponentUtils
{
    /** Gives the component the style's values for what its own style leaves unset. */
    public static IChatMutableComponent a(IChatMutableComponent component, ChatModifier style)
    {
        component.style = component.style.over(style);
        return component;
    }
}
