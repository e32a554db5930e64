// Stand-in for the Minecraft 1.17.1 and 1.18.2 servers (NMS, v1_17_R1, v1_18_R2): compile-only, how much an item
// tooltip shows; only the members those versions' adapters use (the 1.20.4 server here has no such class).
package net.minecraft.world.item;

public interface TooltipFlag
{
    /** Whether the advanced tooltip is shown (1.17.1, 1.18.2). */
    boolean a();

    /** The plain and the advanced tooltip. */
    enum a implements TooltipFlag
    {
        a;

        @Override
        public boolean a()
        {
            throw new UnsupportedOperationException("stand-in: compile only");
        }
    }
}
