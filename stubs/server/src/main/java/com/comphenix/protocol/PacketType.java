// Stand-in for ProtocolLib (com.comphenix.protocol.PacketType): the packet types the plug-in names, each tied to the
// class of the server's packet object (server 1.20.4, Spigot-mapped class names).
package com.comphenix.protocol;

import java.util.List;

public final class PacketType
{
    private static final String GAME = "net.minecraft.network.protocol.game.";

    private final String name;
    private final String className;

    private PacketType(String name, String className)
    {
        this.name = name;
        this.className = className;
    }

    public static final class Play
    {
        public static final class Server
        {
            public static final PacketType CUSTOM_PAYLOAD = new PacketType("CUSTOM_PAYLOAD", "net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket");
            public static final PacketType ENTITY_EQUIPMENT = new PacketType("ENTITY_EQUIPMENT", GAME + "PacketPlayOutEntityEquipment");
            public static final PacketType ENTITY_METADATA = new PacketType("ENTITY_METADATA", GAME + "PacketPlayOutEntityMetadata");
            public static final PacketType ENTITY_TELEPORT = new PacketType("ENTITY_TELEPORT", GAME + "PacketPlayOutEntityTeleport");
            public static final PacketType GAME_STATE_CHANGE = new PacketType("GAME_STATE_CHANGE", GAME + "PacketPlayOutGameStateChange");
            public static final PacketType MOUNT = new PacketType("MOUNT", GAME + "PacketPlayOutMount");
            public static final PacketType SET_ACTION_BAR_TEXT = new PacketType("SET_ACTION_BAR_TEXT", GAME + "ClientboundSetActionBarTextPacket");
            public static final PacketType SET_SLOT = new PacketType("SET_SLOT", GAME + "PacketPlayOutSetSlot");
            public static final PacketType WINDOW_ITEMS = new PacketType("WINDOW_ITEMS", GAME + "PacketPlayOutWindowItems");
        }

        public static final class Client
        {
            public static final PacketType BLOCK_PLACE = new PacketType("BLOCK_PLACE", GAME + "PacketPlayInBlockPlace");
            public static final PacketType HELD_ITEM_SLOT = new PacketType("HELD_ITEM_SLOT", GAME + "PacketPlayInHeldItemSlot");
            public static final PacketType LOOK = new PacketType("LOOK", GAME + "PacketPlayInFlying$PacketPlayInLook");
            public static final PacketType STEER_VEHICLE = new PacketType("STEER_VEHICLE", GAME + "PacketPlayInSteerVehicle");
            public static final PacketType USE_ENTITY = new PacketType("USE_ENTITY", GAME + "PacketPlayInUseEntity");
        }
    }

    /** Binary name of the server's packet class for this type (nested classes with '$'). */
    public String getPacketClassName()
    {
        return className;
    }

    /** The type whose packet class has the same simple name as the given class, or null. */
    public static PacketType fromClass(Class<?> packetClass)
    {
        // Only the fourteen types listed in all() can match, and they match by simple name, so any
        // class with the same simple name matches too. Unlike ProtocolLib, which looks the class
        // up in its registry and throws IllegalArgumentException for an unregistered class, this
        // stub returns null.
        for (PacketType type : all())
        {
            String simple = type.className.substring(Math.max(type.className.lastIndexOf('.'), type.className.lastIndexOf('$')) + 1);
            if (simple.equals(packetClass.getSimpleName()))
                return type;
        }
        return null;
    }

    private static List<PacketType> all()
    {
        return List.of(Play.Server.CUSTOM_PAYLOAD, Play.Server.ENTITY_EQUIPMENT, Play.Server.ENTITY_METADATA,
                Play.Server.ENTITY_TELEPORT, Play.Server.GAME_STATE_CHANGE, Play.Server.MOUNT,
                Play.Server.SET_ACTION_BAR_TEXT, Play.Server.SET_SLOT, Play.Server.WINDOW_ITEMS,
                Play.Client.BLOCK_PLACE, Play.Client.HELD_ITEM_SLOT, Play.Client.LOOK, Play.Client.STEER_VEHICLE,
                Play.Client.USE_ENTITY);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
