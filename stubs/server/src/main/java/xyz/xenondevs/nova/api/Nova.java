// Stand-in for the Nova API (xyz.xenondevs.nova.api.Nova): entry point to Nova's managers.
package xyz.xenondevs.nova.api;

public class Nova
{
    private static final Nova NOVA = new Nova();

    private final WailaManager wailaManager = new WailaManager();

    private Nova()
    {
    }

    public static Nova getNova()
    {
        return NOVA;
    }

    public WailaManager getWailaManager()
    {
        return wailaManager;
    }
}
