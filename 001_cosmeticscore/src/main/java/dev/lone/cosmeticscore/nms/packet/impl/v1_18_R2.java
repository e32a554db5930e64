/*
 * Adapts the PacketSender operations to the server classes bound to CraftBukkit v1_18_R2. The send
 * methods cast the loosely typed Object arguments from the interface to NMS types, then hand them
 * to one of three places: the player's connection, the world's chunk map, or the netty encoder
 * directly. copyItem rebuilds an item's tooltip as plain Lore lines on an NMS copy, using
 * getHideFlags and isFlagVisible to choose which sections to include, then writes HideFlags 127
 * onto that copy. sendItemPacket edits a ProtocolLib packet in place, and getTrackers lists the
 * players attached to an entity's tracker.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.nms.packet.PacketSender;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.EnumChatFormat;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.ChatComponentText;
import net.minecraft.network.chat.ChatComponentUtils;
import net.minecraft.network.chat.ChatMessage;
import net.minecraft.network.chat.ChatModifier;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.item.ItemStack.HideFlags;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_18_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Player;

public class v1_18_R2 implements PacketSender
{
    /**
     * Base style merged by ChatComponentUtils.a into each lore line parsed from JSON in copyItem,
     * so those lines carry EnumChatFormat.f and the b(false) setting wherever their own style does
     * not override it.
     */
    private static final ChatModifier defaultStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);
    /**
     * Modifier ids compared against each attribute modifier in copyItem. A modifier carrying
     * either id gets the player's matching attribute value added, and is shown with the
     * attribute.modifier.equals key instead of plus or take.
     */
    protected static final UUID damageModifierId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID speedModifierId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    @Override
    public void sendPacket(Player player, Object packet)
    {
        // The Object overload expects an already serialized PacketDataSerializer, not a Packet;
        // passing a Packet here throws ClassCastException, so Packet objects must go through
        // sendRawPacket.
        sendPacket(player, (PacketDataSerializer) packet);
    }

    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The array itself must be a Packet[] at runtime; an Object[] that merely holds packets
        // fails this cast.
        sendPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendPacketTo(Object nmsEntity, Object packet, boolean excludeSelf)
    {
        sendToTrackers((Entity) nmsEntity, (Packet) packet, excludeSelf);
    }

    @Override
    public void sendRawPacket(Player player, Object nmsPacket)
    {
        sendPacket(player, (Packet) nmsPacket);
    }


    // Writes the serialized data straight to the channel's encoder, bypassing the packet queue.
    public void sendPacket(Player player, PacketDataSerializer packetDataSerializer)
    {
        // Nothing is written when the connection's a field is null or a.h() returns false. The
        // encoder context is looked up once per player and stored in playerData, and later calls
        // reuse the stored context until that entry is removed.
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection.a != null && connection.a.h())
        {
            ChannelHandlerContext context;
            if (!playerData.containsKey(player))
            {
                context = connection.a.m.pipeline().context("encoder");
                playerData.put(player, context);
            }
            else
            {
                context = (ChannelHandlerContext) playerData.get(player);
            }
            // Netty returns null when the pipeline has no handler named encoder; that null is
            // cached too, so later calls for the same player send nothing.
            if (context != null)
            {
                context.writeAndFlush(packetDataSerializer);
            }
        }
    }

    public void sendPacket(Player player, Packet packet)
    {
        // Queues the packet through the connection's a(packet); a player without a connection is
        // skipped silently, unlike the serializer overload.
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection != null)
        {
            connection.a(packet);
        }
    }

    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection != null)
        {
            // Packets go out in array order, and an empty array sends nothing.
            for (Packet packet : packets)
            {
                connection.a(packet);
            }
        }
    }

    /**
     * Hands the packet to the chunk map reached from entity.s.K(), then also sends it straight to
     * the entity when it is a player with a connection and excludeSelf is false.
     */
    public void sendToTrackers(Entity entity, Packet packet, boolean excludeSelf)
    {
        ((ChunkProviderServer) entity.s.K()).a.a(entity, packet);
        if (!excludeSelf && (entity instanceof EntityPlayer) && ((EntityPlayer) entity).b != null)
        {
            ((EntityPlayer) entity).b.a(packet);
        }
    }

    @Override
    public void forgetPlayer(Player player)
    {
        // Adds nothing to the interface's default behaviour.
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        // Reads the id from the handle's bV field; getStateId reads bV.k() from the same object.
        return ((CraftPlayer) player).getHandle().bV.j;
    }

    // Replaces the head slot item in the packet's equipment list.
    @Override
    public void sendItemPacket(PacketContainer packetContainer, org.bukkit.inventory.ItemStack itemStack)
    {
        // Field index 1 of the wrapped packet is read as the slot/item pair list and copied into a
        // new ArrayList, so removals and additions act on that copy before it is written back.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> itemSlots = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packetContainer.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> itemSlots2 = new ArrayList(itemSlots);
        // Only the first pair with EnumItemSlot.f is removed, and the replacement is appended at
        // the end, so a list [A, F, B] becomes [A, B, F'].
        for (int i = 0; i < itemSlots2.size(); i++)
        {
            if (itemSlots2.get(i).getFirst() == EnumItemSlot.f)
            {
                itemSlots2.remove(i);
                break;
            }
        }

        itemSlots2.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)));
        // Replaces the packet's list field; the container is only modified here, and sending it is
        // left to the caller.
        packetContainer.getModifier().write(1, itemSlots2);
    }

    @Override
    public void sendMessagePacket(Player player, Component message)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Builds an open-window packet that reuses the current container's id and type, with the
        // message as the window title; updateInventory then has the server resend the container
        // contents.
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(entityPlayer.bV.j, entityPlayer.bV.a(), (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message));
        entityPlayer.b.a(packet);
        player.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, Component title)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Returns before either packet is sent if the player has no connection; otherwise the
        // timing packet goes out before the text.
        if (entityPlayer.b == null)
        {
            return;
        }
        entityPlayer.b.a(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        entityPlayer.b.a(new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(title)));
    }


    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bV.k();
    }

    // Builds the item's tooltip as lore lines and hides the tooltip parts the client would render itself.
    @Override
    public org.bukkit.inventory.ItemStack copyItem(Player player, org.bukkit.inventory.ItemStack bukkitItemStack)
    {
        // Works on an NMS copy of the input, so the caller's Bukkit stack is left unchanged.
        TooltipFlag flag = TooltipFlag.a.a;
        EntityPlayer entityHuman = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack itemStack = CraftItemStack.asNMSCopy(bukkitItemStack);
        ArrayList<IChatBaseComponent> lore2 = Lists.newArrayList();
        // The first lore line is the item name from w(), formatted with A().e, with
        // EnumChatFormat.u added when y() is true.
        IChatMutableComponent ichatmutablecomponent = (new ChatComponentText("")).a(itemStack.w()).a(itemStack.A().e);
        if (itemStack.y())
        {
            ichatmutablecomponent.a(EnumChatFormat.u);
        }
        lore2.add(ichatmutablecomponent);
        // isFlagVisible is true when the flag's bit is clear. With a mask of 2 and hideFlags 5, 5
        // & 2 = 0, so the section is added; with hideFlags 6 it is skipped.
        int hideFlags = getHideFlags(itemStack);
        if (isFlagVisible(hideFlags, HideFlags.f))
        {
            // Lets the item type's c().a(...) append its own lines to lore2; the world argument is
            // null when there is no player handle.
            itemStack.c().a(itemStack, entityHuman == null ? null : entityHuman.s, lore2, flag);
        }

        if (itemStack.s())
        {
            if (isFlagVisible(hideFlags, HideFlags.a))
            {
                // Enchantment lines are added from v() first, and only then is the Enchantments
                // tag removed from the copy.
                net.minecraft.world.item.ItemStack.a(lore2, itemStack.v());
                itemStack.c("Enchantments");
            }

            if (itemStack.t().b("display", 10))
            {
                NBTTagCompound compound = itemStack.t().p("display");
                if (isFlagVisible(hideFlags, HideFlags.g))
                {
                    if (compound.b("color", 99))
                    {
                        if (flag.a())
                        {
                            // The stored color is printed as six hex digits, so 16711680 becomes
                            // #FF0000. When flag.a() is false, the item.dyed line is used instead.
                            lore2.add((new ChatMessage("item.color", new Object[]{String.format("#%06X", compound.h("color"))})).a(EnumChatFormat.h));
                        }
                        else
                        {
                            lore2.add((new ChatMessage("item.dyed")).a(new EnumChatFormat[]{EnumChatFormat.h, EnumChatFormat.u}));
                        }
                    }
                }

                // VanillaLore takes precedence over Lore. The Lore branch copies the list to
                // VanillaLore before reading it, so if the returned stack is passed in again, its
                // generated Lore is ignored and the original lines are used.
                if (compound.d("VanillaLore") == 9)
                {
                    NBTTagList loreList = compound.c("VanillaLore", 8);

                    for (int k = 0; k < loreList.size(); k++)
                    {
                        String json = loreList.j(k);
                        try
                        {
                            ichatmutablecomponent = IChatBaseComponent.ChatSerializer.a(json);
                            if (ichatmutablecomponent != null)
                            {
                                lore2.add(ChatComponentUtils.a(ichatmutablecomponent, defaultStyle));
                            }
                        }
                        catch (Exception ignored)
                        {
                            // A line that fails to parse removes the whole VanillaLore tag from
                            // the copy; lines already added stay in lore2 and the loop continues
                            // over the list already read.
                            compound.r("VanillaLore");
                        }
                    }
                }
                else if (compound.d("Lore") == 9)
                {
                    NBTTagList loreList = compound.c("Lore", 8);
                    compound.a("VanillaLore", loreList.d());

                    for (int k = 0; k < loreList.size(); k++)
                    {
                        String json = loreList.j(k);
                        try
                        {
                            ichatmutablecomponent = IChatBaseComponent.ChatSerializer.a(json);
                            if (ichatmutablecomponent != null)
                            {
                                lore2.add(ChatComponentUtils.a(ichatmutablecomponent, defaultStyle));
                            }
                        }
                        catch (Exception ignored)
                        {
                            // As above, a bad line removes Lore from the copy, but the VanillaLore
                            // copy made before the loop is kept.
                            compound.r("Lore");
                        }
                    }
                }
            }
        }

        if (isFlagVisible(hideFlags, HideFlags.b))
        {
            for (EnumItemSlot slot : EnumItemSlot.values())
            {
                Multimap<AttributeBase, AttributeModifier> multimap = itemStack.a(slot);
                if (!multimap.isEmpty())
                {
                    // Each slot that has modifiers gets an empty line (ChatComponentText.d) and a
                    // slot header before its entries; slots without modifiers add nothing.
                    lore2.add(ChatComponentText.d);
                    lore2.add((new ChatMessage("item.modifiers." + slot.d())).a(EnumChatFormat.h));

                    for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries())
                    {
                        AttributeModifier attributeModifier2 = entry.getValue();
                        double value = attributeModifier2.d();
                        boolean vanilla = false;
                        if (entityHuman != null)
                        {
                            // Damage example: a modifier of 5, player attribute f of 1 and
                            // enchantment bonus 0 give 6, which is shown with the equals key.
                            if (damageModifierId.equals(attributeModifier2.a()))
                            {
                                value = value + entityHuman.c(GenericAttributes.f) + (double) EnchantmentManager.a(itemStack, EnumMonsterType.a);
                                vanilla = true;
                            }
                            else if (speedModifierId.equals(attributeModifier2.a()))
                            {
                                value += entityHuman.c(GenericAttributes.h);
                                vanilla = true;
                            }
                        }

                        double f2;
                        // Operations other than b and c show the raw value, multiplied by 10 for
                        // GenericAttributes.c, so 0.5 shows as 5. Operations b and c are scaled by
                        // 100, so 0.15 shows as 15.
                        if (attributeModifier2.c() != AttributeModifier.Operation.b && attributeModifier2.c() != AttributeModifier.Operation.c)
                        {
                            if (entry.getKey().equals(GenericAttributes.c))
                            {
                                f2 = value * 10.0;
                            }
                            else
                            {
                                f2 = value;
                            }
                        }
                        else
                        {
                            f2 = value * 100.0;
                        }

                        // A modifier that matches neither id and has a value of exactly 0 produces
                        // no line; negative values are flipped, so -2 shows as 2 under the take
                        // key.
                        if (vanilla)
                        {
                            lore2.add((new ChatComponentText(" "))
                                    .a(new ChatMessage("attribute.modifier.equals." + attributeModifier2.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(f2), new ChatMessage((entry.getKey()).c())}))
                                    .a(EnumChatFormat.c));
                        }
                        else if (value > 0.0)
                        {
                            lore2.add((new ChatMessage("attribute.modifier.plus." + attributeModifier2.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(f2), new ChatMessage((entry.getKey()).c())})).a(EnumChatFormat.j));
                        }
                        else if (value < 0.0)
                        {
                            lore2.add((new ChatMessage("attribute.modifier.take." + attributeModifier2.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(f2 * -1.0), new ChatMessage((entry.getKey()).c())})).a(EnumChatFormat.m));
                        }
                    }
                }
            }
        }

        // The unbreakable line needs all three: a tag, a clear HideFlags.c bit, and a true
        // Unbreakable entry.
        if (itemStack.s() && isFlagVisible(hideFlags, HideFlags.c) && itemStack.t().q("Unbreakable"))
        {
            lore2.add((new ChatMessage("item.unbreakable")).a(EnumChatFormat.j));
        }

        // Every collected line, the name included, replaces display.Lore as a JSON string, and
        // HideFlags is set to 127 (the low seven bits) on the copy that is returned.
        NBTTagList loreFinal = new NBTTagList();
        for (IChatBaseComponent component : lore2)
        {
            loreFinal.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a(component)));
        }
        itemStack.a("display").a("Lore", loreFinal);
        itemStack.t().a("HideFlags", 127);
        return CraftItemStack.asBukkitCopy(itemStack);
    }

    @Override
    public String getItemKey(Material material)
    {
        if (material.isBlock())
        {
            // Blocks take their key from the NMS block's h(); all other materials take it from the
            // NMS item's a().
            return CraftMagicNumbers.getBlock(material).h();
        }
        else
        {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    @Override
    public List getTrackers(org.bukkit.entity.Entity bukkitEntity, boolean toSelf)
    {
        List players = new ArrayList<>();
        // Looks up the tracker by entity id in the chunk map's J map; an entity with no tracker
        // yields at most the self entry.
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) bukkitEntity.getWorld()).getHandle().k().a.J.get(bukkitEntity.getEntityId());
        if (tracker != null)
        {
            for (ServerPlayerConnection sc : tracker.f)
            {
                players.add(sc.e().getBukkitEntity());
            }
        }
        // The entity itself is added only when toSelf is false and it is a player.
        if (!toSelf && bukkitEntity instanceof Player)
        {
            players.add((Player) bukkitEntity);
        }
        return players;
    }

    private static boolean isFlagVisible(int j, HideFlags flags)
    {
        // True when none of the flag's mask bits are set in j.
        return (j & flags.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack itemStack)
    {
        // Returns 0, which shows every section, when there is no tag, when s() is false, or when
        // HideFlags is missing or fails the type-99 check.
        return itemStack.t() != null ? (itemStack.s() && itemStack.t().b("HideFlags", 99) ? itemStack.t().h("HideFlags") : 0) : 0;
    }
}
