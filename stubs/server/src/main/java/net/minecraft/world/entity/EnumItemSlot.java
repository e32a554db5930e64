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

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The slot's name (1.17.1). */
    public String getSlotName()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The slot's name (1.20.1). */
    public String d()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.
}
