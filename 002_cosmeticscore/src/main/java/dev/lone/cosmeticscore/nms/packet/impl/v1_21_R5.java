/*
 * Version-specific PacketSender for the v1_21_R5 server internals: it sends packets to players,
 * rewrites equipment packet fields, builds tooltip-based item copies and sends debug marker
 * payloads. Packets leave by two paths. Built Packet objects are handed to the player's
 * PlayerConnection. Pre-serialized PacketDataSerializer buffers are written into the Netty
 * pipeline at the "encoder" context, which is looked up by reflection and cached per player in the
 * shared playerData map after the first successful lookup. The Object-typed overrides at the end
 * only cast their arguments and route into the typed methods, and the reflection handles they
 * depend on are resolved once, when the class loads.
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
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.TooltipDisplay;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.craftbukkit.v1_21_R5.CraftWorld;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_21_R5.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_21_R5.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_21_R5.util.CraftMagicNumbers;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class v1_21_R5 implements PacketSender {
    /**
     * Looked up through ReflectionUtils from PlayerConnection by the NetworkManager type;
     * sendSerializedPacket reads it to reach the player's NetworkManager.
     */
    static Field connectionField = ReflectionUtils.getFieldByType(
            PlayerConnection.class,
            NetworkManager.class
    );

    private static final ChatModifier grayModifier = ChatModifier.a
            .a(EnumChatFormat.f)
            .b(false);

    /**
     * Handle on the PacketPlayOutAttachEntity constructor that takes a PacketDataSerializer, so
     * invokeAttachEntity can build that packet straight from a buffer.
     */
    static MethodHandle attachEntityHandle = ReflectionUtils.findPrivateConstructor(
            PacketPlayOutAttachEntity.class,
            new Class[]{PacketDataSerializer.class}
    );

    /**
     * Same kind of handle for the PacketPlayOutMount constructor, used by invokeMount.
     */
    static MethodHandle mountHandle = ReflectionUtils.findPrivateConstructor(
            PacketPlayOutMount.class,
            new Class[]{PacketDataSerializer.class}
    );

    /**
     * Writes an already encoded buffer to the player's channel and returns at once if the
     * connection is disconnected. On a player's first call the encoder context is read through
     * connectionField and stored in playerData, and later calls reuse it. If reading the field
     * throws, the error is logged, nothing is stored and nothing is sent, so the next call tries
     * the lookup again.
     */
    public void sendSerializedPacket(Player player, PacketDataSerializer packetDataSerializer) {
        PlayerConnection connection = ((CraftPlayer) player).getHandle().g;
        if (connection.isDisconnected()) return;
        ChannelHandlerContext context = null;
        if (!playerData.containsKey(player)) {
            try {
                // Whatever context(...) returns is cached, so a pipeline with no "encoder" handler
                // stores null and later sends for that player are skipped by the null check below.
                context = ((NetworkManager) connectionField.get(connection)).n.pipeline().context("encoder");
                playerData.put(player, context);
            } catch (IllegalAccessException ex) {
                Log.error("Failed to read player connection field. Some features might not work correctly!", ex);
            }
        }
        else {
            context = (ChannelHandlerContext) playerData.get(player);
        }

        // Writing from the encoder's context skips the encoder, so the already serialized data goes out as is.
        if (context != null) {
            context.writeAndFlush(packetDataSerializer);
        }
    }

    /**
     * A ClientboundBundlePacket is never sent whole: each packet from its b() is passed to the
     * connection on its own, in order. Any other packet goes to the connection unchanged.
     */
    public void sendPacket(Player player, Packet packet) {
        if (packet instanceof ClientboundBundlePacket bundlePacket) {
            for (Packet subPacket : bundlePacket.b()) {
                ((CraftPlayer) player).getHandle().g.b(subPacket);
            }
            return;
        }

        ((CraftPlayer) player).getHandle().g.b(packet);
    }

    /**
     * The connection is fetched once and each packet is passed to it in array order; unlike
     * sendPacket, bundles are not unwrapped here, and an empty array sends nothing.
     */
    public void sendPackets(Player player, Packet... packets) {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().g;
        for (Packet packet : packets) {
            connection.b(packet);
        }
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf) {
        // Every player tracking the entity gets the packet, and a player entity itself only when
        // excludeSelf is false.
        for (Object player : getTrackers(((net.minecraft.world.entity.Entity) entity).getBukkitEntity(), true)) {
            // getTrackers is called with excludeSelf true, so a player entity is never in this
            // list and can only get the packet through the check below. Each send goes through
            // sendRawPacket, which unwraps bundles.
            sendRawPacket((Player) player, packet);
        }
        if (!excludeSelf && entity instanceof EntityPlayer) {
            sendRawPacket(((EntityPlayer) entity).getBukkitEntity(), packet);
        }
    }

    @Override
    public void forgetPlayer(Player player) {
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player player) {
        // Reads l of the handle's cn field; sendMessagePacket puts the same value into its
        // open-window packet.
        return ((CraftPlayer) player).getHandle().cn.l;
    }

    /**
     * Changes field 1 of the packet in place and sends nothing. The slot/item pair list is copied
     * so the list read from the packet is not touched. The first pair whose slot is EnumItemSlot.f
     * is dropped, then a pair of that slot with an NMS copy of item is appended. Example: [(a, x),
     * (f, y), (b, z)] becomes [(a, x), (b, z), (f, item)]. With no f pair, the new pair is simply
     * added at the end.
     */
    @Override
    public void sendItemPacket(PacketContainer container, ItemStack item) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) container.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newList = new ArrayList<>(list);
        for (int i = 0; i < newList.size(); i++) {
            if (newList.get(i).getFirst() == EnumItemSlot.f) {
                // Stops at the first match, so a list holding two f pairs keeps the second one
                // next to the new pair.
                newList.remove(i);
                break;
            }
        }

        newList.add(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        container.getModifier().write(1, newList);
    }

    /**
     * Sends an open-window packet that reuses cn.l and cn.a() from the player handle, with the
     * Adventure component converted by ComponentUtils as the title. updateInventory then has
     * Bukkit resend the inventory after that packet.
     */
    @Override
    public void sendMessagePacket(Player player, lonelibs.net.kyori.adventure.text.Component adventureTitle) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow packetPlayOutOpenWindow = new PacketPlayOutOpenWindow(
                entityPlayer.cn.l,
                entityPlayer.cn.a(),
                (IChatBaseComponent) ComponentUtils.toNative(adventureTitle)
        );
        entityPlayer.g.b(packetPlayOutOpenWindow);
        player.updateInventory();
    }

    /**
     * Timing is sent before the text, both on the player's connection; fadeIn, stay and fadeOut
     * pass through unchanged.
     */
    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, lonelibs.net.kyori.adventure.text.Component title) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        entityPlayer.g.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        entityPlayer.g.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentUtils.toNative(title)));
    }

    @Override
    public int getStateId(Player player) {
        return ((CraftPlayer) player).getHandle().cn.k();
    }

    /**
     * Returns a new Bukkit stack built from an NMS copy, so invent itself is not changed. The
     * tooltip lines computed for this player, minus their first line, become the lore under
     * DataComponents.j. A TooltipDisplay flagging components l, o and K is set under
     * DataComponents.q, and DataComponents.t is set to false.
     */
    @Override
    public ItemStack copyItem(Player player, ItemStack invent) {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(invent);
        // Wrapped in a new ArrayList so the first entry can be removed below.
        List<IChatBaseComponent> loreString = new ArrayList<>(nmsItem.a(Item.b.a(handle.y()), handle,
                TooltipFlag.a));
        // An empty tooltip skips the removal, since remove(0) on an empty list would throw.
        if (!loreString.isEmpty()) {
            loreString.remove(0);
        }

        // The same list is passed as both ItemLore arguments.
        nmsItem.b(
                DataComponents.j,
                new ItemLore(loreString, loreString)
        );

        nmsItem.b(DataComponents.q,
                TooltipDisplay.c.a(DataComponents.l, true)
                        .a(DataComponents.o, true)
                        .a(DataComponents.K, true)
        );
        nmsItem.b(DataComponents.t, false);

        return CraftItemStack.asBukkitCopy(nmsItem);
    }

    /**
     * isBlock is checked first, so a material that is a block always takes the block lookup and
     * its v(); only non-block materials reach the item's j().
     */
    @Override
    public String getItemKey(Material material) {
        if (material.isBlock()) {
            return CraftMagicNumbers.getBlock(material).v();
        }
        return CraftMagicNumbers.getItem(material).j();
    }

    /**
     * Looks up the world's tracker entry by entity id through n().a.L and adds the Bukkit player
     * of each connection in its f collection. With no entry, only the self case can add anything.
     * When excludeSelf is false and the entity is a Player, it is appended last with no duplicate
     * check. Example: an entity tracked by players A and B gives [A, B], and a player P tracked by
     * A with excludeSelf false gives [A, P].
     */
    @Override
    public List<Player> getTrackers(Entity entity, boolean excludeSelf) {
        List<Player> playersList = new ArrayList<>();

        PlayerChunkMap.EntityTracker playerTracker = (PlayerChunkMap.EntityTracker) ((CraftWorld) entity.getWorld())
                .getHandle().n().a.L.get(entity.getEntityId());
        if (playerTracker != null) {
            for (ServerPlayerConnection trackedPlayer : playerTracker.f) {
                playersList.add(trackedPlayer.o().getBukkitEntity());
            }
        }

        if (!excludeSelf && entity instanceof Player ) {
            playersList.add((Player) entity);
        }

        return playersList;
    }

    /**
     * Sends a game-test marker at the block holding location. getBlockX/Y/Z floor each coordinate,
     * so 10.7, 64.2, -3.5 becomes 10, 64, -4. color, originalLabel and durationTicks go into the
     * payload unchanged.
     */
    @Override
    public void sendCustomPayload(Player player, Location location, int color, int durationTicks, String originalLabel) {
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new GameTestAddMarkerDebugPayload(
                        new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                        color,
                        originalLabel,
                        durationTicks
                )
        );

        ((CraftPlayer)player).getHandle().g.b(packet);
    }

    /**
     * Sends the GameTestClearMarkersDebugPayload counterpart to sendCustomPayload; it takes no
     * position or other data.
     */
    @Override
    public void sendEmptyPayload(Player player) {
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new GameTestClearMarkersDebugPayload()
        );

        ((CraftPlayer) player).getHandle().g.b(packet);
    }

    /**
     * Changes and returns the same stack it was given. The meta has to be set back because
     * getItemMeta returns a copy.
     */
    public ItemStack hideTooltip(ItemStack itemStack) {
        ItemMeta skullMeta = itemStack.getItemMeta();
        skullMeta.setHideTooltip(true);
        itemStack.setItemMeta(skullMeta);
        return itemStack;
    }

    /**
     * Copies the seven values a() through g() of the packet's b() into a WrapperInput, in that
     * order.
     */
    @Override
    public WrapperInput readSteerVehicle(PacketContainer container) {
        PacketPlayInSteerVehicle packet = (PacketPlayInSteerVehicle) container.getHandle();
        return new WrapperInput(packet.b().a(), packet.b().b(), packet.b().c(), packet.b().d(), packet.b().e(), packet.b().f(), packet.b().g());
    }

    /**
     * Only a packet is sent; the Bukkit stack is converted to an NMS copy to build it.
     */
    public void sendCursorItem(Player player, ItemStack item) {
        ClientboundSetCursorItemPacket packet = new ClientboundSetCursorItemPacket(
                CraftItemStack.asNMSCopy(item)
        );
        ((CraftPlayer)player).getHandle().g.b(packet);
    }

    public float getHeadRotation(org.bukkit.entity.LivingEntity livingEntity) {
        return ((EntityLiving) ((CraftEntity)livingEntity).getHandle()).br;
    }

    /**
     * The namespace string is parsed with NamespacedKey.fromString and stored as the tooltip
     * style, then the meta is written back to the stack.
     */
    public void setTooltipStyle(ItemStack item, String namespace) {
        final ItemMeta meta = item.getItemMeta();

        meta.setTooltipStyle(NamespacedKey.fromString(namespace));
        item.setItemMeta(meta);
    }

    /**
     * Converts only Paper's own Adventure Component. Any other object, including the relocated
     * lonelibs component taken by other methods here, or null, yields null.
     */
    @Nullable
    public Object asVanilla(Object componentAdvObj) {
        if (componentAdvObj instanceof Component) {
            return PaperAdventure.asVanilla((Component) componentAdvObj);
        }
        else {
            return null;
        }
    }

    /**
     * Both casts are needed because invokeExact requires the call's static types to match the
     * handle's type exactly. Any Throwable from the call is rethrown wrapped in a
     * RuntimeException.
     */
    public static Object invokeAttachEntity(Object packetByteBuf) {
        try {
            return (PacketPlayOutAttachEntity) attachEntityHandle.invokeExact((PacketDataSerializer) packetByteBuf);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same pattern as invokeAttachEntity, for the mount constructor.
     */
    public static Object invokeMount(Object packetByteBuf) {
        try {
            return (PacketPlayOutMount) mountHandle.invokeExact((PacketDataSerializer) packetByteBuf);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The cast needs an actual Packet[] array at run time; an Object[] that merely holds packets
     * fails with a ClassCastException.
     */
    @Override
    public void sendPackets(Player player, Object[] rawPackets) {
        sendPackets(player, (Packet[]) rawPackets);
    }

    @Override
    public void sendRawPacket(Player player, Object rawPacket) {
        // Goes through sendPacket(Player, Packet), so bundles are unwrapped.
        sendPacket(player, (Packet) rawPacket);
    }

    /**
     * This Object overload of sendPacket takes a serialized buffer, not a Packet, and writes it
     * through sendSerializedPacket.
     */
    @Override
    public void sendPacket(Player player, Object rawSerializedPacket) {
        sendSerializedPacket(player, (PacketDataSerializer) rawSerializedPacket);
    }
}
