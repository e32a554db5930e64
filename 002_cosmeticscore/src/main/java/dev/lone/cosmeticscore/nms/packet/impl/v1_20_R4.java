/*
 * Implements PacketSender for v1_20_R4. It delivers packets to players in two ways: as packet
 * objects through the player's connection, or as serialized buffers written straight into the
 * Netty pipeline. It also sends titles, window titles and debug markers, and makes altered item
 * copies. Raw writes resolve the connection's "encoder" context once per player and keep it in
 * playerData, a map this class reads and fills but does not declare. getTrackers feeds
 * sendPacketTo, which fans one packet out to each tracking player. The static MethodHandles at the
 * end open private PacketDataSerializer constructors, so packets can be built from hand-written
 * buffers.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.ComponentUtils;
import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.packet.PacketSender;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.channel.ChannelHandlerContext;
import io.papermc.paper.adventure.PaperAdventure;

import java.lang.invoke.MethodHandle;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.ChatModifier;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.GameTestAddMarkerDebugPayload;
import net.minecraft.network.protocol.common.custom.GameTestClearMarkersDebugPayload;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityTeleport;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R4.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R4.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R4.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R4 implements PacketSender
{
    /**
     * Resolved once at class load: ReflectionUtils.getFieldByType picks a field of
     * PlayerConnection typed NetworkManager. sendRaw reads this field to reach the channel.
     */
    static Field connectionField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);

    /**
     * Writes byteBuf at the "encoder" handler context. In Netty the write travels toward the head
     * from that handler and skips the encoder itself, so the buffer must already hold the encoded
     * packet bytes. Disconnected players get nothing.
     */
    public void sendRaw(Player player, PacketDataSerializer byteBuf)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        if (playerConnection.isDisconnected()) return;

        ChannelHandlerContext channelHandlerContext = null;
        // The first call for a player resolves and caches the context. If the reflective read
        // fails, nothing is cached and the error is logged, so the next call tries again.
        if (!playerData.containsKey(player))
        {

            try {
                channelHandlerContext = ((NetworkManager) connectionField.get(playerConnection)).n.pipeline().context("encoder");
                playerData.put(player, channelHandlerContext);
            }catch (IllegalAccessException ex)
            {
                Log.error("Failed to read player connection field. Some features might not work correctly!", ex);
            }
        } else
        {
            channelHandlerContext = (ChannelHandlerContext) playerData.get(player);
        }

        // A failed lookup leaves the context null, and the buffer is dropped without any further
        // error.
        if (channelHandlerContext != null)
        {
            channelHandlerContext.writeAndFlush(byteBuf);
        }

    }

    /**
     * The array's runtime type must be Packet[] or a subtype. An Object[] that merely holds
     * packets fails the cast.
     */
    @Override
    public void sendPackets(Player p, Object[] packets)
    {
        sendPackets(p, (Packet[]) packets);
    }

    /**
     * Takes a packet object, unlike sendPacket(Player, Object), which expects a
     * PacketDataSerializer. A Packet whose static type is Object, passed to sendPacket, therefore
     * takes the raw-buffer path and fails its cast.
     */
    @Override
    public void sendRawPacket(Player p, Object packetObject)
    {
        sendPacket(p, (Packet) packetObject);
    }

    @Override
    public void sendPacket(Player p, Object serialized)
    {
        sendRaw(p, (PacketDataSerializer) serialized);
    }

    /**
     * A bundle is not passed on whole: each packet from bundle.b() goes to the connection's b
     * method separately, in order.
     */
    public void sendPacket(Player p, Packet packet)
    {
        if (packet instanceof ClientboundBundlePacket bundle)
        {
            for (Packet packet1 : bundle.b())
            {
                ((CraftPlayer) p).getHandle().c.b(packet1);
            }
        } else
        {
            ((CraftPlayer) p).getHandle().c.b(packet);
        }
    }

    /**
     * Passes each packet in array order through one connection. Unlike sendPacket, this method
     * hands bundles to the connection as they are.
     */
    public void sendPackets(Player p, Packet ...packets)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) p).getHandle().c;
        for (Packet packet : packets)
        {
            playerConnection.b(packet);
        }
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf)
    {
        // Every player tracking the entity gets the packet, and a player entity itself only when
        // excludeSelf is false.
        for (Object player : getTrackers(((net.minecraft.world.entity.Entity) entity).getBukkitEntity(), true))
        {
            sendRawPacket((Player) player, packet);
        }
        // getTrackers was told to exclude the entity itself, so this branch is the only place a
        // player gets its own packet, and no one gets it twice.
        if (!excludeSelf && entity instanceof EntityPlayer)
        {
            sendRawPacket(((EntityPlayer) entity).getBukkitEntity(), packet);
        }
    }

    @Override
    public void forgetPlayer(Player player)
    {
        PacketSender.super.forgetPlayer(player);
    }

    /**
     * Returns cb.j of the player handle, the same value sendMessagePacket uses as its window id.
     */
    @Override
    public int getContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cb.j;
    }

    /**
     * Reads field 1 of the ProtocolLib packet as slot/item pairs into a mutable ArrayList. It
     * drops the first pair with slot f, appends f paired with an NMS copy of itemStack, and writes
     * the list back. For [(a, x), (f, y)] the result is [(a, x), (f, new)]; with no f pair, the
     * new pair is simply appended. Nothing is sent here.
     */
    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack itemStack)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items =
                new ArrayList<>((List) packet.getModifier().read(1));

        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getFirst() == EnumItemSlot.f)
            {
                items.remove(i);
                break;
            }
        }
        items.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)));
        packet.getModifier().write(1, items);

    }

    /**
     * Reopens the open container window, using cb.j and cb.a(), under the converted title. It then
     * calls updateInventory so the client receives the contents again after the window packet.
     */
    @Override
    public void sendMessagePacket(Player player, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow packet =
                new PacketPlayOutOpenWindow(handle.cb.j, handle.cb.a(), (IChatBaseComponent) ComponentUtils.toNative(title));
        handle.c.b(packet);
        player.updateInventory();
    }

    /**
     * The timings go out before the text, so they are in place when the title arrives. Both
     * packets go straight to the connection.
     */
    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();

        handle.c.b(
                new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut)
        );

        handle.c.b(
                new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentUtils.toNative(title))
        );
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cb.k();
    }

    static private final ChatModifier whiteStyle = ChatModifier.a.a(EnumChatFormat.f).b(Boolean.FALSE);

    /**
     * Returns an altered copy; the input stack is untouched because every edit goes to the
     * asNMSCopy result. The player's tooltip lines, minus the first, become both lists of the
     * ItemLore, so the tooltip must have at least one line or remove(0) throws. Components h, k
     * (only when B() is true), p and t are then set before converting back.
     */
    @Override
    public ItemStack copyItem(Player player, ItemStack itemStack)
    {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack nmsItemStack =
                CraftItemStack.asNMSCopy(itemStack);

        List<IChatBaseComponent> lore = nmsItemStack.a(
                Item.b.a(handle.dP()),
                handle,
                TooltipFlag.a
        );
        lore.remove(0);

        nmsItemStack.b(DataComponents.i, new ItemLore(lore, lore));
        nmsItemStack.b(
                DataComponents.h,
                IChatBaseComponent.i()
                        .b(nmsItemStack.x())
                        .a(nmsItemStack.z().a())
        );

        if (nmsItemStack.B())
        {
            nmsItemStack.b(
                    DataComponents.k,
                    nmsItemStack.a(DataComponents.k).a(false)
            );
        }

        nmsItemStack.b(DataComponents.p, Unit.a);
        nmsItemStack.b(DataComponents.t, false);

        return CraftItemStack.asBukkitCopy(nmsItemStack);
    }

    /**
     * Blocks and items go through different CraftMagicNumbers lookups, and a material that is a
     * block always takes the block branch.
     */
    @Override
    public String getItemKey(Material material)
    {
        return material.isBlock() ?
                CraftMagicNumbers.getBlock(material).g() :
                CraftMagicNumbers.getItem(material).a();
    }

    /**
     * Finds the tracker entry for the entity's id in the world chunk map and collects the Bukkit
     * player behind each connection in its f set. With no entry, the list holds at most the entity
     * itself. The entity is added only when excludeSelf is false and it is a Player.
     */
    @Override
    public List<Player> getTrackers(Entity entity, boolean excludeSelf)
    {
        List<Player> players = new ArrayList<>();
        PlayerChunkMap.EntityTracker trackedEntity =
                ((CraftWorld) entity.getWorld()).getHandle().l().a.J.get(entity.getEntityId());
        if (trackedEntity != null)
        {
            for (var playerConnection : trackedEntity.f)
            {
                players.add(playerConnection.o().getBukkitEntity());
            }
        }

        if (!excludeSelf && entity instanceof Player player)
        {
            players.add(player);
        }

        return players;
    }

    /**
     * Sends only this player a GameTest add-marker debug payload at the block containing location,
     * since getBlockX, getBlockY and getBlockZ floor the coordinates.
     */
    @Override
    public void sendCustomPayload(Player player, Location location, int color,
                                int durationInTicks, String text)
    {
        ClientboundCustomPayloadPacket packet =
                new ClientboundCustomPayloadPacket(
                        new GameTestAddMarkerDebugPayload(
                                new BlockPosition(
                                        location.getBlockX(),
                                        location.getBlockY(),
                                        location.getBlockZ()
                                ),
                                color,
                                text,
                                durationInTicks
                        )
                );
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    /**
     * Sends this player a GameTest clear-markers debug payload, the counterpart to the markers
     * sendCustomPayload adds.
     */
    @Override
    public void sendEmptyPayload(Player player)
    {
        ((CraftPlayer) player).getHandle().c.b(
                new ClientboundCustomPayloadPacket(
                        new GameTestClearMarkersDebugPayload()
                )
        );
    }

    /**
     * Sets component q to Unit.a on a copy and returns that copy; itemStack itself is not changed.
     */
    public ItemStack setGlint(ItemStack itemStack)
    {
        net.minecraft.world.item.ItemStack nmsItemStack =
                CraftItemStack.asNMSCopy(itemStack);
        nmsItemStack.b(DataComponents.q, Unit.a);
        return CraftItemStack.asBukkitCopy(nmsItemStack);
    }

    /**
     * Reads field aY from the living entity's server handle.
     */
    public float getBodyYaw(LivingEntity livingEntity)
    {
        return ((net.minecraft.world.entity.EntityLiving)
                ((CraftEntity) livingEntity).getHandle()).aY;
    }

    /**
     * Only the unrelocated net.kyori Component is converted. Anything else returns null, including
     * the lonelibs Component that other methods here take.
     */
    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        if (componentAdvObj instanceof net.kyori.adventure.text.Component component)
        {
            return PaperAdventure.asVanilla(component);
        }
        return null;
    }

    /**
     * Handles for private constructors that read each packet from a PacketDataSerializer, resolved
     * once when the class loads.
     */
    static MethodHandle teleportFactory =
            ReflectionUtils.findPrivateConstructor(PacketPlayOutEntityTeleport.class, PacketDataSerializer.class);
    static MethodHandle attachFactory =
            ReflectionUtils.findPrivateConstructor(PacketPlayOutAttachEntity.class, PacketDataSerializer.class);
    static MethodHandle mountFactory =
            ReflectionUtils.findPrivateConstructor(PacketPlayOutMount.class, PacketDataSerializer.class);

    /**
     * invokeExact requires the call site's types to equal the handle's type, so the argument cast
     * and the result cast are part of the call. The cast of byteBuf sits inside the try, so a
     * wrong argument type also comes out as a RuntimeException.
     */
    public static Object createTeleportPacket(Object byteBuf)
    {
        try
        {
            return (PacketPlayOutEntityTeleport) teleportFactory.invokeExact((PacketDataSerializer) byteBuf);
        } catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same pattern for attach packets. The constructor reads the buffer in its own field order, so
     * callers must write the fields in that order.
     */
    public static Object createAttachPacket(Object byteBuf)
    {
        try
        {
            return (PacketPlayOutAttachEntity) attachFactory.invokeExact((PacketDataSerializer) byteBuf);
        } catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same pattern for mount packets. Any Throwable from the constructor is rethrown wrapped in a
     * RuntimeException.
     */
    public static Object createMountPacket(Object byteBuf)
    {
        try
        {
            return (PacketPlayOutMount) mountFactory.invokeExact((PacketDataSerializer) byteBuf);
        } catch (Throwable e)
        {
            throw new RuntimeException(e);
        }
    }
}
