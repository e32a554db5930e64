// Stand-in for the Minecraft server (NMS, 1.20.4 names): equipment slots.
package net.minecraft.world.entity;

public enum EnumItemSlot
{
    a("mainhand"),
    b("offhand"),
    c("feet"),
    d("legs"),
    e("chest"),
    f("head");

    private final String name;

    EnumItemSlot(String name)
    {
        this.name = name;
    }

    /** The slot's name. */
    public String e()
    {
        return name;
    }
}
