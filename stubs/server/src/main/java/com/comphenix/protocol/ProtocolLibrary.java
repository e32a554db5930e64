// Stand-in for ProtocolLib (com.comphenix.protocol.ProtocolLibrary): hands out the one ProtocolManager.
package com.comphenix.protocol;

public final class ProtocolLibrary
{
    private static final ProtocolManager MANAGER = new ProtocolManager();

    private ProtocolLibrary()
    {
    }

    public static ProtocolManager getProtocolManager()
    {
        return MANAGER;
    }
}
