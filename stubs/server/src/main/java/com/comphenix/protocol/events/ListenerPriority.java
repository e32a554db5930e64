// Stand-in for ProtocolLib (com.comphenix.protocol.events.ListenerPriority): listeners run in this order.
package com.comphenix.protocol.events;

/**
 * Only three of ProtocolLib's six priorities exist in this stub.
 */
public enum ListenerPriority
{
    NORMAL,
    HIGHEST,
    MONITOR
}
