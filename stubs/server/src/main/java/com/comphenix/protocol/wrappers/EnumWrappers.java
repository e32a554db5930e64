// Stand-in for ProtocolLib (com.comphenix.protocol.wrappers.EnumWrappers): the enums the plug-in compares packet
// values with; constants are in the server's order, so a server enum constant maps by its ordinal.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers
{
    private EnumWrappers()
    {
    }

    public enum Hand
    {
        MAIN_HAND,
        OFF_HAND
    }

    public enum EntityUseAction
    {
        INTERACT,
        ATTACK,
        INTERACT_AT
    }
}
