/*
 * Implements PacketSender for the v1_21_R2 server internals by casting Bukkit players, entities
 * and items to their CraftBukkit handles and working on NMS objects. Packet objects go to b on the
 * player's PlayerConnection field f, and bundles are split into their sub-packets first.
 * Serialized buffers are written into the Netty pipeline at the "encoder" context, which is
 * resolved by reflection on first use and cached per player in the shared playerData map.
 * sendPacketTo joins getTrackers and sendRawPacket to reach an entity's watchers, and the
 * Object-typed overrides cast and forward to the typed methods. Further helpers rebuild item
 * copies through data components, read steering input, set tooltip style and build packets from
 * buffers through private constructors.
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
import net.minecraft.network.protocol.game.ClientboundSetCursorItemPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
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
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.v1_21_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

@SuppressWarnings("deprecation")
public class v1_21_R2 implements PacketSender {

    /**
     * Finds the PlayerConnection field by its NetworkManager type rather than by name;
     * sendSerializedPacket reads it to reach the channel.
     */
    static Field connectionField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);

    private final static ChatModifier defaultStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);


    /**
     * Both handles target private constructors that take a PacketDataSerializer and are resolved
     * once at class load; toAttachEntityPacket and toMountPacket invoke them.
     */
    static MethodHandle attachEntityConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutAttachEntity.class, new Class[]{PacketDataSerializer.class});
    static MethodHandle mountConstructor = ReflectionUtils.findPrivateConstructor(PacketPlayOutMount.class, new Class[]{PacketDataSerializer.class});

    /**
     * The buffer must already hold the complete packet data, because it bypasses the connection's
     * packet handling entirely.
     */
    public void sendSerializedPacket(Player player, PacketDataSerializer packetDataSerializer)
    {
        PlayerConnection connection = ((CraftPlayer) player).getHandle().f;
        // A closed connection returns early without touching the cache.
        if (connection.isDisconnected()) return;

        ChannelHandlerContext ctx = null;
        // The context is cached on first use; when the reflective read fails, nothing is stored,
        // so the lookup runs again on the next call.
        if (!playerData.containsKey(player))
        {
            try
            {
                NetworkManager manager = (NetworkManager) connectionField.get(connection);
                // Picks the context of the handler named "encoder" in the pipeline of manager.n.
                ctx = manager.n.pipeline().context("encoder");
                playerData.put(player, ctx);
            }
            catch (IllegalAccessException e)
            {
                Log.error("Failed to read player connection field. Some features might not work correctly!", e);
            }
        } else
        {
            ctx = (ChannelHandlerContext) playerData.get(player);
        }
        if (ctx != null)
        {
            // Writing from the encoder's context sends the buffer to the handlers before it toward
            // the head, so it is not encoded a second time.
            ctx.writeAndFlush(packetDataSerializer);
        }
    }

    public void sendPacket(Player player, Packet packet)
    {
        if (packet instanceof ClientboundBundlePacket bundle)
        {
            // Sub-packets go out one by one in bundle order; a bundle nested inside a bundle is
            // passed on unchanged.
            for (Packet subPacket : bundle.b())
            {
                ((CraftPlayer) player).getHandle().f.b(subPacket);
            }
        } else
        {
            ((CraftPlayer) player).getHandle().f.b(packet);
        }
    }

    @Override
    public void sendPackets(Player player, Object[] packets) {
        // Requires an array whose runtime type is Packet[]; an Object[] holding packets throws
        // ClassCastException here.
        sendPackets(player, ((Packet[]) packets));
    }

    @Override
    public void sendRawPacket(Player player, Object packet) {
        // Uses the Packet overload, so bundles get split.
        sendPacket(player, ((Packet) packet));
    }

    @Override
    public void sendPacket(Player player, Object serializer) {
        // Any argument typed as Object at the call site resolves to this overload and is cast to a
        // serialized buffer.
        sendSerializedPacket(player, ((PacketDataSerializer) serializer));
    }

    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection con = ((CraftPlayer) player).getHandle().f;
        // No bundle splitting here; each packet goes to b in array order.
        for (Packet packet : packets)
        {
            con.b(packet);
        }
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf)
    {
        // Every player tracking the entity gets the packet, and a player entity itself only when
        // excludeSelf is false.
        for (Object player : getTrackers(((net.minecraft.world.entity.Entity) entity).getBukkitEntity(), true))
        {
            // getTrackers receives true so the entity is never in the list, which keeps a player
            // entity from getting the packet twice.
            sendRawPacket((Player) player, packet);
        }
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

    @Override
    public int getContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cd.l;
    }

    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack itemStack)
    {
        @SuppressWarnings("unchecked")
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots1 = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packet.getModifier().read(1);
        // The pair list from field 1 is copied before editing, so removal never acts on the list
        // the container held.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> slots = new ArrayList<>(slots1); // Work on a copy of the list

        // Removes only the first pair whose slot is EnumItemSlot.f.
        for (int i = 0; i < slots.size(); i++)
        {
            if (slots.get(i).getFirst() == EnumItemSlot.f)
            {
                slots.remove(i);
                break;
            }
        }
        // Appending moves the replacement to the end: [(a,x),(f,y)] becomes [(a,x),(f,new)], and a
        // list with no f pair just gains one. The container is only rewritten; sending it is left
        // to the caller.
        slots.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)));
        packet.getModifier().write(1, slots);
    }

    @Override
    public void sendMessagePacket(Player player, lonelibs.net.kyori.adventure.text.Component title)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // Resends the open-window packet with the current cd.l and cd.a() values and the new
        // title.
        PacketPlayOutOpenWindow o = new PacketPlayOutOpenWindow(nmsPlayer.cd.l, nmsPlayer.cd.a(), (IChatBaseComponent) ComponentUtils.toNative(title));
        nmsPlayer.f.b(o);
        // Follows the window packet so that the contents are pushed again after the client reopens
        // the window.
        player.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player player, int ticksFadeIn, int ticksStay, int ticksFadeOut, lonelibs.net.kyori.adventure.text.Component componentAdventure)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The animation packet precedes the text so the tick timings apply to this title.
        nmsPlayer.f.b(new ClientboundSetTitlesAnimationPacket(ticksFadeIn, ticksStay, ticksFadeOut));
        nmsPlayer.f.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentUtils.toNative(componentAdventure)));
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().cd.k();
    }

    @SuppressWarnings("UnstableApiUsage")
    @Override
    public ItemStack copyItem(Player player, ItemStack item) {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The NMS copy keeps the caller's item unchanged; the method returns a fresh Bukkit copy.
        net.minecraft.world.item.ItemStack nmsItemStack = CraftItemStack.asNMSCopy(item);

        // The rendered tooltip lines become the item's lore
        List<IChatBaseComponent> tooltips = new ArrayList<>(nmsItemStack.a(Item.b.a(nmsPlayer.dW()), nmsPlayer, TooltipFlag.a));
        // The guard keeps an empty tooltip from failing on remove(0); otherwise the first rendered
        // line is dropped.
        if (!tooltips.isEmpty()) {
            tooltips.remove(0);
        }
        // One list object fills both ItemLore arguments.
        nmsItemStack.b(DataComponents.j, new ItemLore(tooltips, tooltips));

        // When E() holds, component l is replaced with the value its a(false) returns.
        if (nmsItemStack.E())
        {
            ItemEnchantments ench = (ItemEnchantments) nmsItemStack.a(DataComponents.l);
            ench = ench.a(false);
            nmsItemStack.b(DataComponents.l, ench);
        }

        nmsItemStack.b(DataComponents.q, Unit.a);
        nmsItemStack.b(DataComponents.u, false);
        return CraftItemStack.asBukkitCopy(nmsItemStack);
    }

    @Override
    public String getItemKey(Material material) {
        // Block materials take their key from the CraftMagicNumbers Block and all others from the
        // Item.
        if (material.isBlock()) return CraftMagicNumbers.getBlock(material).v();
        return CraftMagicNumbers.getItem(material).l();
    }

    @Override
    public List<Player> getTrackers(Entity entity, boolean excludeSelf) {
        List<Player> trackingPlayers = new ArrayList<>();

        // Looks up the tracker by entity id in m().a.K of the world handle; a missing entry leaves
        // only the self rule below to add anyone.
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) entity.getWorld()).getHandle().m().a.K.get(entity.getEntityId());
        if (tracker != null) {
            // Each connection in tracker.f contributes its Bukkit player through o().
            for (ServerPlayerConnection conn : tracker.f) {
                trackingPlayers.add(conn.o().getBukkitEntity());
            }
        }

        // With excludeSelf false, a player entity is appended after its watchers.
        if (!excludeSelf && entity instanceof Player) {
            trackingPlayers.add(((Player) entity));
        }
        return trackingPlayers;
    }

    @Override
    public void sendCustomPayload(Player player, Location location, int color, int duration, String text)
    {
        // Block coordinates are floored, so location (10.7, 64.2, -3.5) becomes (10, 64, -4); the
        // payload expects the text before the duration.
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new GameTestAddMarkerDebugPayload(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), color, text, duration));

        ((CraftPlayer) player).getHandle().f.b(packet);
    }

    /**
     * Sends the clear-markers payload, which removes game test debug markers such as those from
     * sendCustomPayload.
     */
    @Override
    public void sendEmptyPayload(Player player)
    {
        ((CraftPlayer) player).getHandle().f.b(new ClientboundCustomPayloadPacket(new GameTestClearMarkersDebugPayload()));
    }

    @SuppressWarnings("UnstableApiUsage")
    public ItemStack hideTooltip(ItemStack bukkitItem)
    {
        // Edits an NMS copy and returns a new Bukkit stack with component r set, leaving
        // bukkitItem unchanged.
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(bukkitItem);
        item.b(DataComponents.r, Unit.a);
        return CraftItemStack.asBukkitCopy(item);
    }


    @Override
    public WrapperInput readSteerVehicle(PacketContainer pc)
    {
        // Copies the seven values a() through g() of the packet's b() into a WrapperInput, in that
        // order.
        PacketPlayInSteerVehicle packet = (PacketPlayInSteerVehicle) pc.getHandle();
        return new WrapperInput(packet.b().a(), packet.b().b(), packet.b().c(), packet.b().d(), packet.b().e(), packet.b().f(), packet.b().g());
    }

    public void sendCursorItem(Player player, ItemStack item)
    {
        // The item is converted with asNMSCopy, so later edits to the Bukkit stack do not change
        // the packet.
        ClientboundSetCursorItemPacket p = new ClientboundSetCursorItemPacket(CraftItemStack.asNMSCopy(item));
        ((CraftPlayer) player).getHandle().f.b(p);
    }

    public float getHeadRotation(LivingEntity livingEntity)
    {
        return ((net.minecraft.world.entity.EntityLiving) ((CraftEntity) livingEntity).getHandle()).aX;
    }

    public void setTooltipStyle(ItemStack item, String namespacedKey)
    {
        // Unlike hideTooltip, this changes the passed item itself; getItemMeta returns a copy, so
        // setItemMeta is needed for the style to take effect.
        ItemMeta meta = item.getItemMeta();
        meta.setTooltipStyle(NamespacedKey.fromString(namespacedKey));
        item.setItemMeta(meta);
    }

    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        // Only unshaded Adventure components convert; anything else, including the shaded lonelibs
        // type, yields null.
        if (componentAdvObj instanceof Component componentAdv)
        {
            return PaperAdventure.asVanilla(componentAdv);
        }
        else return null;
    }

    public static PacketPlayOutAttachEntity toAttachEntityPacket(Object packetDataSerializer)
    {
        try
        {
            // invokeExact demands exact static types, hence both casts; any Throwable, including a
            // wrong argument type, is rethrown as a RuntimeException.
            return (PacketPlayOutAttachEntity) attachEntityConstructor.invokeExact((PacketDataSerializer) packetDataSerializer);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }

    public static PacketPlayOutMount toMountPacket(Object packetDataSerializer)
    {
        try
        {
            // Same exact-type rule as toAttachEntityPacket: the argument must really be a
            // PacketDataSerializer, or the wrapped exception is thrown.
            return (PacketPlayOutMount) mountConstructor.invokeExact((PacketDataSerializer) packetDataSerializer);
        }
        catch (Throwable t)
        {
            throw new RuntimeException(t);
        }
    }
}
