// Stand-in for the Minecraft server (NMS, 1.20.4 names): a menu type.
package net.minecraft.world.inventory;

public class Containers<T extends Container>
{
    public final String key;

    public Containers(String key)
    {
        this.key = key;
    }
}
