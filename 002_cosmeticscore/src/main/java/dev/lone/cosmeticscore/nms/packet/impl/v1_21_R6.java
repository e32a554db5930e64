/*
 * Version-specific PacketSender for the v1_21_R6 server internals: it sends built and
 * pre-serialized packets, finds which players track an entity, edits equipment packets, builds
 * tooltip-based item copies and reads steer input. Built Packet objects go to the player's
 * PlayerConnection. PacketDataSerializer buffers are written into the Netty pipeline from the
 * "encoder" context, which is fetched by reflection on first use and cached in the shared
 * playerData map. Debug markers are reduced to one highlighted block position, and clearing them
 * sends nothing. Reflection handles for two private constructors and a connection field are
 * resolved once, when the class loads.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.ComponentUtils;
import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.packet.PacketSender;
import dev.lone.cosmeticscore.nms.packet.PacketSender.WrapperInput;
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
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundGameTestHighlightPosPacket;
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.v1_21_R6.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R6.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R6.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R6.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class v1_21_R6 implements PacketSender
{
    /**
     * Field of PlayerConnection found by its NetworkManager type; sendSerialized reads it to reach
     * the player's NetworkManager and its pipeline.
     */
    static Field connectionField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);
    private final static ChatModifier titleStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Handle on the private PacketPlayOutAttachEntity constructor that takes a
     * PacketDataSerializer, called by createAttachPacket; the next line does the same for
     * PacketPlayOutMount and createMountPacket.
     */
    static MethodHandle attachEntityConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutAttachEntity.class, new Class[]{PacketDataSerializer.class});
    static MethodHandle mountConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutMount.class, new Class[]{PacketDataSerializer.class});

    /**
     * Writes an already encoded buffer to the player's channel and does nothing for a disconnected
     * connection. The encoder context is fetched through connectionField only when playerData has
     * no entry for the player, and is then stored there. A reflection failure is logged and leaves
     * ctx null, so that call sends nothing and the next call tries again.
     */
    public void sendSerialized(Player player, PacketDataSerializer pds)
    {
        EntityPlayer cp = ((CraftPlayer) player).getHandle();
        PlayerConnection connection = cp.g;
        NetworkManager nm;
        nm = null;

        if(!connection.isDisconnected())
        {
            ChannelHandlerContext ctx = null;
            if(!playerData.containsKey(player))
            {
                try
                {
                    nm = (NetworkManager) connectionField.get(connection);
                    // A write started from this context begins after the encoder, so the buffer
                    // must already be fully encoded.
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
            // The for-update clause does the sending: the body assigns the next sub-packet to p2,
            // and the update then passes p2 to the connection, so each sub-packet is sent once, in
            // bundle order.
            for(Iterator<Packet> iterator = ((Iterable<Packet>) (Iterable) ((ClientboundBundlePacket) packet).b()).iterator(); iterator.hasNext(); ((CraftPlayer)player).getHandle().g.b(p2))
            {
                p2 = iterator.next();
            }
        }
        else
        {
            ((CraftPlayer)player).getHandle().g.b(packet);
        }
    }

    /**
     * The connection is fetched once and each packet is handed to it in array order. Unlike
     * sendPacket, bundles are passed through whole here.
     */
    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection spc = ((CraftPlayer)player).getHandle().g;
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
            // Trackers are fetched with self set to true, so a player entity is never in this list
            // and gets the packet at most once, through the check below.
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
        // Reads l of the handle's cl field, the same value sendMessagePacket uses as its window
        // id.
        return ((CraftPlayer) windowOwner).getHandle().cl.l;
    }

    /**
     * Changes field 1 of the packet in place and sends nothing itself. The pair list is copied so
     * the list read from the packet stays as it was. The first pair whose slot is EnumItemSlot.f
     * is removed, and a pair of that slot with a copy of newMainHand is appended, so that slot
     * always ends up last. Example: [(f, old), (a, y)] becomes [(a, y), (f, new)].
     */
    @Override
    public void sendItemPacket(PacketContainer playOutEntityEquipment, ItemStack newMainHand)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> oldData = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) playOutEntityEquipment.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newData = new ArrayList<>(oldData);
        for (int i = 0; i < newData.size(); i++)
        {
            if(newData.get(i).getFirst() == EnumItemSlot.f)
            {
                newData.remove(i);
                // Only the first match is removed; a second f pair would stay next to the new one.
                break;
            }
        }
        newData.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(newMainHand)));
        playOutEntityEquipment.getModifier().write(1, newData);
    }

    /**
     * Sends an open-window packet that keeps cl.l and cl.a() from the handle but carries title,
     * converted by ComponentUtils, as its title. updateInventory then has Bukkit resend the
     * contents after that packet.
     */
    @Override
    public void sendMessagePacket(Player inventoryOwner, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer ep = ((CraftPlayer) inventoryOwner).getHandle();
        PacketPlayOutOpenWindow openWindow = new PacketPlayOutOpenWindow(ep.cl.l, ep.cl.a(), (IChatBaseComponent) ComponentUtils.toNative(title));
        ep.g.b(openWindow);
        inventoryOwner.updateInventory();
    }

    /**
     * Timing goes out first and the text second, both through the same connection.
     */
    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        ep.g.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        ep.g.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentUtils.toNative(title)));
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cl.k();
    }

    /**
     * Returns a new Bukkit stack made from an NMS copy, so bukkitStack itself is not changed. The
     * tooltip lines computed for this player, minus the removed entry, are stored as lore under
     * DataComponents.j. A TooltipDisplay flagging components l, o and K is set under
     * DataComponents.q, and DataComponents.t is set to false.
     */
    @Override
    public ItemStack copyItem(Player player, ItemStack bukkitStack)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitStack);
        // Entry 0 is the name line, so it is removed before the list becomes lore.
        List<IChatBaseComponent> emptyList = new ArrayList<>(itemStack.a(Item.b.a(ep.A()), ep, TooltipFlag.a));
        // An empty tooltip list skips the removal, since remove(0) on it would throw
        // IndexOutOfBoundsException.
        if (!emptyList.isEmpty())
        {
            emptyList.remove(0);
        }
        // Both ItemLore arguments receive the same list.
        itemStack.b(DataComponents.j, new ItemLore(emptyList, emptyList));
        TooltipDisplay display = TooltipDisplay.c.a(DataComponents.l, true)
                .a(DataComponents.o, true)
                .a(DataComponents.K, true);
        itemStack.b(DataComponents.q, display);
        itemStack.b(DataComponents.t, false);
        return CraftItemStack.asBukkitCopy(itemStack);
    }

    @Override
    public String getItemKey(Material material)
    {
        // isBlock is checked first, so a block material always takes z() from its Block; only
        // non-block materials reach Item.j().
        if (material.isBlock())
        {
            Block block = CraftMagicNumbers.getBlock(material);
            return block.z();
        }
        else
        {
            Item item = CraftMagicNumbers.getItem(material);
            return item.j();
        }
    }

    /**
     * Looks up the world handle's n().a.J map by entity id. When an EntityTracker is found, each
     * ServerPlayerConnection in its f set adds o().getBukkitEntity() to the result. self works as
     * an exclude flag: only when it is false is a Player entity appended, last and without a
     * duplicate check. Example: entity P tracked by A and B, with self false, gives [A, B, P].
     */
    @Override
    public List getTrackers(Entity entityless, boolean self)
    {
        List return_ = new ArrayList();
        WorldServer worldServer = ((CraftWorld)entityless.getWorld()).getHandle();
        PlayerChunkMap.EntityTracker chunkMapEntry = (PlayerChunkMap.EntityTracker) worldServer.n().a.J.get(entityless.getEntityId());
        if (chunkMapEntry != null) {
            Iterator iterator = chunkMapEntry.f.iterator();

            while(iterator.hasNext()) {
                ServerPlayerConnection entityPlayer = (ServerPlayerConnection)iterator.next();
                return_.add(entityPlayer.o().getBukkitEntity());
            }
        }

        if (!self && entityless instanceof Player)
        {
            return_.add((Player)entityless);
        }
        return return_;
    }


    @Override
    public void sendCustomPayload(Player player, Location loc, int color, int durationInMs, String text)
    {
        // Only the position is shown on this version; color, duration and text are not sent
        BlockPosition position = new BlockPosition(loc.getBlockX(), loc.getBlockY(), loc.getBlockZ());
        // The same block position is passed as both packet arguments. getBlockX/Y/Z floor each
        // coordinate, so 1.9, 70.0, -0.2 gives 1, 70, -1.
        ClientboundGameTestHighlightPosPacket highlightPosPacket = new ClientboundGameTestHighlightPosPacket(position, position);
        ((CraftPlayer) player).getHandle().g.b(highlightPosPacket);
    }

    @Override
    public void sendEmptyPayload(Player player)
    {
        // Nothing to clear on this version
    }

    /**
     * Returns the same stack it was given, changed in place; the meta is set back because
     * getItemMeta returns a copy.
     */
    public ItemStack hideTooltip(ItemStack item) {
        ItemMeta im = item.getItemMeta();
        im.setHideTooltip(true);
        item.setItemMeta(im);
        return item;
    }

    @Override
    public WrapperInput readSteerVehicle(PacketContainer container) {
        PacketPlayInSteerVehicle packet = (PacketPlayInSteerVehicle) container.getHandle();
        // packet.b() is read once for each of the values a() to g(), and the seven values go to
        // WrapperInput in that order.
        return new WrapperInput(packet.b().a(), packet.b().b(), packet.b().c(), packet.b().d(), packet.b().e(), packet.b().f(), packet.b().g());
    }

    public void sendCursorItem(Player player, ItemStack paper) {
        // The Bukkit stack is converted to an NMS copy to build the packet, and only that packet
        // is sent.
        ClientboundSetCursorItemPacket packet = new ClientboundSetCursorItemPacket(CraftItemStack.asNMSCopy(paper));
        ((CraftPlayer) player).getHandle().g.b(packet);
    }

    public float getHeadRotation(LivingEntity livingEntity)
    {
        return ((EntityLiving) ((CraftEntity) livingEntity).getHandle()).bB;
    }

    /**
     * The string parameter is parsed with NamespacedKey.fromString and stored as the tooltip
     * style, then the meta is written back to the stack.
     */
    public void setTooltipStyle(ItemStack item, String material)
    {
        ItemMeta itemMeta = item.getItemMeta();
        itemMeta.setTooltipStyle(NamespacedKey.fromString(material));
        item.setItemMeta(itemMeta);
    }

    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        // Only a net.kyori Adventure Component is converted by PaperAdventure; any other object,
        // including null, returns null.
        if (componentAdvObj instanceof net.kyori.adventure.text.Component)
            return PaperAdventure.asVanilla(((net.kyori.adventure.text.Component) componentAdvObj));
        return null;
    }

    public static Object createAttachPacket(Object serializer)
    {
        try
        {
            // Both casts are required because invokeExact matches the call's static types against
            // the handle's type exactly. Every Throwable from the call is rethrown wrapped in an
            // unchecked RuntimeException.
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
            // Same pattern as createAttachPacket, for the mount constructor.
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
        // The cast needs an actual Packet[] array at run time; an Object[] that only holds packets
        // fails with a ClassCastException.
        sendPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        // Routed through sendPacket(Player, Packet), so bundles get unwrapped.
        sendPacket(player, (Packet) packet);
    }

    @Override
    public void sendPacket(Player player, Object serializer)
    {
        // This Object overload of sendPacket expects a PacketDataSerializer, not a Packet, and
        // hands it to sendSerialized.
        sendSerialized(player, (PacketDataSerializer) serializer);
    }
}
