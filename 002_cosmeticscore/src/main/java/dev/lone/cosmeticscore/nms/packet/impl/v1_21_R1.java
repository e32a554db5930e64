/*
 * Implements PacketSender for the v1_21_R1 server internals by casting Bukkit players, entities
 * and items to their CraftBukkit handles and working on the NMS objects directly. Packet objects
 * are handed to b on the player's PlayerConnection field c. Already-serialized
 * PacketDataSerializer buffers skip that path and are written straight into the player's Netty
 * pipeline at the "encoder" context, which is found by reflection once and cached in the shared
 * playerData map. sendPacketTo combines getTrackers with sendRawPacket to reach an entity's
 * watchers, and the Object-typed overrides at the end cast and forward to the typed methods. Item
 * helpers rebuild copies of stacks through NMS data components, and three static factories build
 * packets from buffers through private constructors.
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
import java.util.Iterator;
import java.util.List;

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
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.Block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_21_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_21_R1 implements PacketSender
{
    /**
     * Looks up the PlayerConnection field whose declared type is NetworkManager, so the lookup
     * does not depend on the field's name; sendSerialized reads it to reach the channel.
     */
    static Field connectionField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);
    private final static ChatModifier titleStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Each handle targets a private constructor that takes a PacketDataSerializer, so these
     * packets can be built from a prepared buffer; all three are resolved once, when the class
     * loads.
     */
    static MethodHandle teleportConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutEntityTeleport.class, new Class[]{PacketDataSerializer.class});
    static MethodHandle attachEntityConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutAttachEntity.class, new Class[]{PacketDataSerializer.class});
    static MethodHandle mountConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutMount.class, new Class[]{PacketDataSerializer.class});

    /**
     * Bypasses the connection's packet path and pushes a ready buffer into the channel, so the
     * caller must have written the full packet data into pds beforehand.
     */
    public void sendSerialized(Player player, PacketDataSerializer pds)
    {
        EntityPlayer cp = ((CraftPlayer) player).getHandle();
        PlayerConnection connection = cp.c;
        NetworkManager nm;
        nm = null;

        // A disconnected connection gets nothing, and the cache is left as it was.
        if(!connection.isDisconnected())
        {
            ChannelHandlerContext ctx = null;
            // The first call for a player resolves the context reflectively and caches it; if
            // reading the field fails, nothing is cached, so the next call tries again.
            if(!playerData.containsKey(player))
            {
                try
                {
                    nm = (NetworkManager) connectionField.get(connection);
                    // pipeline().context("encoder") returns the context of the handler registered
                    // under that name in the pipeline of nm.n.
                    ctx = nm.n.pipeline().context("encoder");
                    playerData.put(player, ctx);
                }
                catch (IllegalAccessException e)
                {
                    Log.error("Failed to read player connection field. Some features might not work correctly!", e);
                }
            }
            else
            {
                ctx = (ChannelHandlerContext) playerData.get(player);
            }

            if(ctx != null)
            {
                // Writing through the encoder's own context starts the outbound write at the next
                // handler toward the head, so the encoder itself never sees the already-serialized
                // buffer.
                ctx.writeAndFlush(pds);
            }
        }
    }

    public void sendPacket(Player player, Packet packet)
    {
        // Bundles are unwrapped and their packets sent one by one
        if(packet instanceof ClientboundBundlePacket)
        {
            Packet p2;
            // The sending happens in the loop's update clause: the body assigns the next
            // sub-packet to p2, then the update passes it to b on connection c, which keeps the
            // bundle's order; sub-packets are not checked again for nested bundles.
            for(Iterator<Packet> iterator = ((Iterable<Packet>) (Iterable) ((ClientboundBundlePacket) packet).b()).iterator(); iterator.hasNext(); ((CraftPlayer)player).getHandle().c.b(p2))
            {
                p2 = iterator.next();
            }
        }
        else
        {
            ((CraftPlayer)player).getHandle().c.b(packet);
        }
    }

    public void sendPackets(Player player, Packet... packets)
    {
        // Unlike sendPacket, bundles are not unwrapped here; each packet goes to b exactly as
        // given, in array order.
        ServerPlayerConnection spc = ((CraftPlayer)player).getHandle().c;
        Packet[] array = packets;
        int length = packets.length;

        for(int i = 0; i < length; ++i)
        {
            Packet p = array[i];
            spc.b(p);
        }
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf)
    {
        // Every player tracking the entity gets the packet, and a player entity itself only when
        // excludeSelf is false.
        for (Object player : getTrackers(((net.minecraft.world.entity.Entity) entity).getBukkitEntity(), true))
        {
            // getTrackers gets true, which keeps the entity itself out of the list, so a player
            // entity is not reached twice; each send goes through sendRawPacket, so bundles are
            // split.
            sendRawPacket((Player) player, packet);
        }
        if (!excludeSelf && entity instanceof EntityPlayer)
        {
            sendRawPacket(((EntityPlayer) entity).getBukkitEntity(), packet);
        }
    }

    @Override
    public void forgetPlayer(Player player) {
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player windowOwner)
    {
        return ((CraftPlayer) windowOwner).getHandle().cd.j;
    }

    @Override
    public void sendItemPacket(PacketContainer playOutEntityEquipment, ItemStack newMainHand)
    {
        // Field 1 of the container holds the equipment list of slot/item pairs; it is copied so
        // that the removal below acts on a new list.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> oldData = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) playOutEntityEquipment.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newData = new ArrayList<>(oldData);
        // Only the first pair for slot EnumItemSlot.f is dropped.
        for (int i = 0; i < newData.size(); i++)
        {
            if(newData.get(i).getFirst() == EnumItemSlot.f)
            {
                newData.remove(i);
                break;
            }
        }
        // The new pair is appended, so the replaced entry moves to the end: [(a,x),(f,y),(c,z)]
        // becomes [(a,x),(c,z),(f,new)]; with no f pair, the new one is simply added. Nothing is
        // sent here, because the container is rewritten for its caller.
        newData.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(newMainHand)));
        playOutEntityEquipment.getModifier().write(1, newData);
    }

    @Override
    public void sendMessagePacket(Player inventoryOwner, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer ep = ((CraftPlayer) inventoryOwner).getHandle();
        // Builds an open-window packet from the current cd.j and cd.a() values with the converted
        // title, so the window already on screen is sent again under a new title.
        PacketPlayOutOpenWindow openWindow = new PacketPlayOutOpenWindow(ep.cd.j, ep.cd.a(), (IChatBaseComponent) ComponentUtils.toNative(title));
        ep.c.b(openWindow);
        // Runs after the open-window packet, so the inventory contents are sent again once the
        // client has the reopened window.
        inventoryOwner.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        // Timing goes out before the text, so the fade-in, stay and fade-out values are already
        // set when the title arrives.
        ep.c.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        ep.c.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentUtils.toNative(title)));
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cd.k();
    }

    @Override
    public ItemStack copyItem(Player player, ItemStack bukkitStack)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        // asNMSCopy yields a separate NMS stack, so every change below leaves bukkitStack
        // untouched and a new Bukkit copy is returned.
        net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitStack);
        // The stack's rendered tooltip lines are copied into a mutable list; the first line is
        // dropped and the remaining lines become the lore.
        List<IChatBaseComponent> emptyList = new ArrayList<>(itemStack.a(Item.b.a(ep.dO()), ep, TooltipFlag.a));
        emptyList.remove(0);
        // The same list object is passed as both ItemLore arguments.
        itemStack.b(DataComponents.i, new ItemLore(emptyList, emptyList));
        itemStack.b(DataComponents.h, IChatBaseComponent.i()
                .b(itemStack.w())
                .a(itemStack.y().a()));

        if(itemStack.A())
        {
            ItemEnchantments oldEnchantmentsCopy = (itemStack.a(DataComponents.k)).a(false);
            itemStack.b(DataComponents.k, oldEnchantmentsCopy);
        }

        itemStack.b(DataComponents.p, Unit.a);
        itemStack.b(DataComponents.t, false);
        return org.bukkit.craftbukkit.v1_21_R1.inventory.CraftItemStack.asBukkitCopy(itemStack);
    }

    @Override
    public String getItemKey(Material material)
    {
        // Blocks and items resolve through separate CraftMagicNumbers lookups, so the key comes
        // from the Block for block materials and from the Item otherwise.
        if (material.isBlock())
        {
            Block block = CraftMagicNumbers.getBlock(material);
            return block.g();
        }
        else
        {
            Item item = CraftMagicNumbers.getItem(material);
            return item.a();
        }
    }

    @Override
    public List getTrackers(Entity entityless, boolean self)
    {
        List return_ = new ArrayList();
        WorldServer worldServer = ((CraftWorld)entityless.getWorld()).getHandle();
        // Finds the entity's tracker by its entity id in worldServer.l().a.K; an untracked entity
        // has no entry, so only the self rule below can add anyone.
        PlayerChunkMap.EntityTracker chunkMapEntry = (PlayerChunkMap.EntityTracker) worldServer.l().a.K.get(entityless.getEntityId());
        if (chunkMapEntry != null) {
            // Each ServerPlayerConnection in the tracker's f collection is turned into its Bukkit
            // player through o().
            Iterator iterator = chunkMapEntry.f.iterator();

            while(iterator.hasNext()) {
                ServerPlayerConnection entityPlayer = (ServerPlayerConnection)iterator.next();
                return_.add(entityPlayer.o().getBukkitEntity());
            }
        }

        // Passing true for self keeps the entity out; with false, a player entity is added after
        // its watchers.
        if (!self && entityless instanceof Player)
        {
            return_.add((Player)entityless);
        }
        return return_;
    }


    @Override
    public void sendCustomPayload(Player player, Location loc, int color, int durationInMs, String text)
    {
        // getBlockX/Y/Z floor the coordinates, so a location at (10.7, 64.2, -3.5) marks block
        // (10, 64, -4).
        BlockPosition position = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // The payload takes the text before the duration, which is the reverse of this method's
        // parameter order.
        ClientboundCustomPayloadPacket p1 = new ClientboundCustomPayloadPacket(new GameTestAddMarkerDebugPayload(position, color, text, durationInMs));
        ((CraftPlayer) player).getHandle().c.b(p1);
    }

    /**
     * Sends the game test clear-markers payload, which removes debug markers such as those added
     * by sendCustomPayload.
     */
    @Override
    public void sendEmptyPayload(Player player)
    {
        ((CraftPlayer)player).getHandle().c.b(new ClientboundCustomPayloadPacket(new GameTestClearMarkersDebugPayload()));
    }

    public ItemStack hideTooltip(ItemStack item)
    {
        // Works on an NMS copy, so the caller's item stays unchanged and a new Bukkit stack
        // carrying component q is returned.
        net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(item);
        itemStack.b(DataComponents.q, Unit.a);
        return CraftItemStack.asBukkitCopy(itemStack);
    }

    public float getHeadRotation(LivingEntity livingEntity)
    {
        return ((EntityLiving) ((CraftEntity) livingEntity).getHandle()).aY;
    }

    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        // Only the unshaded Adventure Component type matches; the shaded lonelibs components that
        // other methods here accept fall through to null.
        if (componentAdvObj instanceof net.kyori.adventure.text.Component)
            return PaperAdventure.asVanilla(((net.kyori.adventure.text.Component) componentAdvObj));
        return null;
    }

    public static Object createTeleportPacket(Object serializer)
    {
        try
        {
            // invokeExact needs the static types to match the handle exactly, hence the casts on
            // both the argument and the result; any failure, including a wrong argument type, is
            // rethrown wrapped in a RuntimeException.
            return (PacketPlayOutEntityTeleport) teleportConstructor.invokeExact((PacketDataSerializer) serializer);
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static Object createAttachPacket(Object serializer)
    {
        try
        {
            return (PacketPlayOutAttachEntity) attachEntityConstructor.invokeExact((PacketDataSerializer) serializer);
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static Object createMountPacket(Object serializer)
    {
        try
        {
            return (PacketPlayOutMount) mountConstructor.invokeExact((PacketDataSerializer) serializer);
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    // Untyped entry points, delegating to the typed overloads above
    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The array's runtime type must be Packet[] or a subtype; an Object[] that only holds
        // packets fails this cast.
        sendPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        // Routed through sendPacket(Player, Packet), so bundles are split into their sub-packets.
        sendPacket(player, (Packet) packet);
    }

    @Override
    public void sendPacket(Player player, Object serializer)
    {
        // Since this overload takes Object, any call whose argument is statically typed Object
        // lands here and is treated as a serialized buffer; only an argument statically typed
        // Packet picks the Packet overload.
        sendSerialized(player, (PacketDataSerializer) serializer);
    }
}
