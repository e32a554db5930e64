// Stand-in for the Minecraft 1.17.1, 1.18.2, 1.20.6-1.21.4 and 1.21.6-1.21.10 servers (NMS, v1_17_R1, v1_18_R2,
// v1_20_R4-v1_21_R3, v1_21_R5, v1_21_R6): compile-only, how much an item tooltip shows; only the members those versions'
// adapters use (the 1.20.4 server here has no such class).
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

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The plain tooltip (1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8, 1.21.10). */
    TooltipFlag a = null;
    // End of compile-only names (newer servers).
}
