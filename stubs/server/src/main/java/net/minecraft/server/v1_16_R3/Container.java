// Stand-in for the Minecraft 1.16.5 server (NMS, v1_16_R3): compile-only, for the v1_16_R3 adapters (an open inventory window).
package net.minecraft.server.v1_16_R3;

public class Container
{
    public int windowId;

    public Containers getType()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
}
