// Stand-in for the ViaVersion API (com.viaversion.viaversion.api.Via): entry point to the API.
package com.viaversion.viaversion.api;

public final class Via
{
    private static final ViaAPI API = new ViaAPI();

    private Via()
    {
    }

    public static ViaAPI getAPI()
    {
        return API;
    }
}
