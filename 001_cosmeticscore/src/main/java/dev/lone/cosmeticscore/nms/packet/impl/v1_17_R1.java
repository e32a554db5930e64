/*
 * Adapts the cosmetics packet interface to server internals for this one server build. It sends
 * packets to a player, to an entity's watchers, or straight into a player's channel. It also
 * rewrites packets and items before they go out. The core is copyItem, which builds a
 * vanilla-style tooltip from an item's name, enchantments, lore and attributes, and bakes it into
 * the Lore tag. Raw channel writes go through a per-player cache of channel contexts held in
 * playerData, which is filled on first use; forgetPlayer defers to the interface's default.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.nms.packet.PacketSender;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_17_R1  implements PacketSender
{
    /**
     * Writes a serializer buffer directly into the player's netty pipeline at the "encoder" stage,
     * so it skips the normal packet queue of sendNmsPacket. The method returns without writing if
     * the player has no live network connection.
     */
    public void writeSerializer(Player player, PacketDataSerializer packet)
    {
        PlayerConnection conn =
                ((CraftPlayer) player).getHandle().b;

        if(conn.a == null || !conn.a.isConnected())
            return;

        ChannelHandlerContext ctx;

        // The pipeline lookup happens only on a player's first write; later writes reuse the
        // cached context, even if that context was null.
        if(!playerData.containsKey(player)) {
            ctx = conn.a.k.pipeline().context("encoder");
            playerData.put(player, ctx);
        } else {
            ctx = (ChannelHandlerContext) playerData.get(player);
        }

        if(ctx != null) {
            ctx.writeAndFlush(packet);
        }
    }

    /**
     * Sends one packet through the player's connection; the packet is dropped if the connection
     * field is null.
     */
    public void sendNmsPacket(Player player, Packet<?> packet)
    {
        ServerPlayerConnection playerConnection =
                ((CraftPlayer) player).getHandle().b;

        if(playerConnection != null)
            playerConnection.sendPacket(packet);
    }

    /**
     * Sends the packets in array order over one connection lookup; an empty array sends nothing.
     */
    public void sendNmsPackets(Player player, Packet<?>... packets)
    {
        ServerPlayerConnection playerConnection =
                ((CraftPlayer) player).getHandle().b;

        if(playerConnection != null) {
            for(Packet<?> packet : packets) {
                playerConnection.sendPacket(packet);
            }
        }
    }

    /* Broadcasts to the entity's trackers; also sends to the entity itself if it is a player and ignoreClient is false */
    public void broadcastNmsPacket(Entity entity, Packet<?> packet, boolean ignoreClient) {

        ((ChunkProviderServer) entity.t.getChunkProvider()).a.broadcast(entity, packet);

        // The player's own connection is checked for null before the direct send.
        if(!ignoreClient && entity instanceof EntityPlayer && ((EntityPlayer) entity).b != null) {
            ((EntityPlayer) entity).b.sendPacket(packet);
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
        // Reads the container id from the player's field bV, the same value sendMessagePacket
        // reuses to target the open window.
        return ((CraftPlayer) player).getHandle().bV.j;
    }

    /**
     * Despite the name, nothing is sent here: the packet's list of slot and item pairs at field
     * index 1 is rewritten in place. The first pair with slot EnumItemSlot.f is removed and a pair
     * with a copy of the given item is appended. For [(x, a), (f, b)] the result is [(x, a), (f,
     * item)]; with no f pair the list simply grows by one.
     */
    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack item)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> pairs =
                (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packet.getModifier().read(1);
        // The list read from the packet is copied into an ArrayList so that remove and add work
        // whatever list type the packet held.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list =
                new ArrayList<>(pairs);

        for (int i = 0; i < list.size(); i++) {
            if(list.get(i).getFirst() == EnumItemSlot.f) {
                list.remove(i);
                break;
            }
        }

        list.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        packet.getModifier().write(1, list);

    }

    /**
     * Reopens the player's current container with the same id and type but a new title built from
     * the message, which makes the message appear as the window title.
     */
    @Override
    public void sendMessagePacket(Player player, Component message)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(
                entityPlayer.bV.j,
                entityPlayer.bV.getType(),
                (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message));
        entityPlayer.b.sendPacket(packet);
        // The inventory is resent after the window packet so the client shows the container's
        // contents again.
        player.updateInventory();
    }

    /**
     * i, j and k go unchanged into the title animation packet, which is sent before the text
     * packet. A player without a connection gets neither packet.
     */
    @Override
    public void sendTitlePacket(Player player, int i, int j, int k, Component message)
    {
        EntityPlayer entityplayer = ((CraftPlayer)player).getHandle();
        if (entityplayer.b == null) {
            return;
        }

        entityplayer.b.sendPacket(new ClientboundSetTitlesAnimationPacket(i, j, k));
        entityplayer.b.sendPacket(new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message)));
    }

    @Override
    public int getStateId(Player player)
    {
        // Each call increments the container's state id before returning it, so two calls return
        // different values.
        return ((CraftPlayer) player).getHandle().bV.incrementStateId();
    }

    /**
     * Lore lines are restyled with this style: a fixed colour and italic switched off.
     */
    private static final ChatModifier loreStyle = ChatModifier.a.setColor(EnumChatFormat.f).setItalic(false);
    /**
     * These two UUIDs mark the item's base attack damage and attack speed modifiers, which
     * copyItem shows as totals that include the player's own attribute value.
     */
    protected static final UUID attackDamageUuid = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID attackSpeedUuid = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Returns a copy of the item whose Lore is the full tooltip the server built. The tooltip
     * lines are the name, item-specific lines, enchantments, dye colour, lore, attribute modifiers
     * and unbreakable. HideFlags is then set to 127, the low seven bits, so the client hides every
     * section it would otherwise add itself. Each section is added only when its bit in the item's
     * original HideFlags is clear.
     */
    @Override
    public ItemStack copyItem(Player player, ItemStack bukkitClone)
    {
        TooltipFlag tooltipFlag = TooltipFlag.a.a;
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        net.minecraft.world.item.ItemStack itemStackClone = CraftItemStack.asNMSCopy(bukkitClone);
        ArrayList<IChatBaseComponent> arraylist = Lists.<IChatBaseComponent>newArrayList();
        // The first tooltip line is the item name, formatted from z().e; a custom name adds
        // EnumChatFormat.u.
        IChatMutableComponent imutablecomponent = (new ChatComponentText("")).addSibling(itemStackClone.getName()).a(itemStackClone.z().e);
        if (itemStackClone.hasName()) {
            imutablecomponent.a(EnumChatFormat.u);
        }

        arraylist.add(imutablecomponent);
        int i = this.getHideFlags(itemStackClone);
        if (this.isFlagShown(i, net.minecraft.world.item.ItemStack.HideFlags.f)) {
            itemStackClone.getItem().a(itemStackClone, entityPlayer == null ? null : entityPlayer.t, arraylist, tooltipFlag);
        }

        IChatMutableComponent icomponent;
        if (itemStackClone.hasTag()) {
            if (this.isFlagShown(i, net.minecraft.world.item.ItemStack.HideFlags.a)) {
                net.minecraft.world.item.ItemStack.a(arraylist, itemStackClone.getEnchantments());
                // After the enchantment lines are written, the Enchantments tag is removed from
                // the copy.
                itemStackClone.removeTag("Enchantments");
            }

            // 10, 9 and 8 are the NBT type ids for compound, list and string.
            if (itemStackClone.getTag().hasKeyOfType("display", 10)) {
                NBTTagCompound nbttagcompound = itemStackClone.getTag().getCompound("display");
                if (this.isFlagShown(i, net.minecraft.world.item.ItemStack.HideFlags.g) && nbttagcompound.hasKeyOfType("color", 99)) {

                    if (tooltipFlag.a()) {
                        arraylist.add(
                                (new ChatMessage("item.color", new Object[]{String.format("#%06X", nbttagcompound.getInt("color"))}))
                                        .a(EnumChatFormat.h)
                        );
                    } else {
                        arraylist.add((new ChatMessage("item.dyed")).a(new EnumChatFormat[]{EnumChatFormat.h, EnumChatFormat.u}));
                    }
                }

                // When VanillaLore exists it is the source of the lore lines. The last step
                // overwrites Lore with the generated tooltip, so reading Lore again on a second
                // call would copy the tooltip into itself.
                if (nbttagcompound.d("VanillaLore") == 9) {

                    NBTTagList nbttaglist = nbttagcompound.getList("VanillaLore", 8);

                    for(int j = 0; j < nbttaglist.size(); ++j) {
                        String s = nbttaglist.getString(j);

                        try {
                            // Each lore entry is a JSON text string. A parse failure deletes the
                            // VanillaLore key from the display tag.
                            icomponent = IChatBaseComponent.ChatSerializer.a(s);
                            if (icomponent != null) {
                                arraylist.add(ChatComponentUtils.a(icomponent, loreStyle));
                            }

                        } catch (Exception exception) {
                            nbttagcompound.remove("VanillaLore");
                        }
                    }

                } else if (nbttagcompound.d("Lore") == 9) {

                    NBTTagList nbttaglist = nbttagcompound.getList("Lore", 8);
                    // On the first pass the original Lore is saved as VanillaLore before Lore is
                    // replaced below, so later calls fall into the branch above.
                    nbttagcompound.set("VanillaLore", nbttaglist.clone());
                    for(int j = 0; j < nbttaglist.size(); ++j) {
                        String s = nbttaglist.getString(j);

                        try {
                            icomponent = IChatBaseComponent.ChatSerializer.a(s);
                            if (icomponent != null) {
                                arraylist.add(ChatComponentUtils.a(icomponent, loreStyle));
                            }

                        } catch (Exception exception) {
                            nbttagcompound.remove("Lore");
                        }
                    }
                }
            }
        }

        Multimap<AttributeBase, AttributeModifier> multimap;

        if (this.isFlagShown(i, net.minecraft.world.item.ItemStack.HideFlags.b)) {

            // Each slot with modifiers gets a blank line and a slot heading, then one line per
            // modifier.
            for(final EnumItemSlot enumitemslot : EnumItemSlot.values()) {

                multimap = itemStackClone.a(enumitemslot);
                if (!multimap.isEmpty()) {
                    arraylist.add(ChatComponentText.d);
                    arraylist.add((new ChatMessage("item.modifiers." + enumitemslot.getSlotName())).a(EnumChatFormat.h));
                    Iterator iterator = multimap.entries().iterator();

                    while(iterator.hasNext()) {
                        Map.Entry<AttributeBase, AttributeModifier> entry = (Map.Entry)iterator.next();
                        AttributeModifier attributeModifier = (AttributeModifier)entry.getValue();
                        double d0 = attributeModifier.getAmount();
                        boolean flag = false;
                        // Without a player, the base damage and speed modifiers are shown as their
                        // raw amounts on plus or take lines.
                        if (entityPlayer != null) {

                            if (attackDamageUuid.equals(attributeModifier.getUniqueId())) {
                                // Base attack damage is shown as a total: modifier amount plus the
                                // player's value of GenericAttributes.f, plus the enchantment
                                // bonus for EnumMonsterType.a.
                                d0 += entityPlayer.c(GenericAttributes.f) + (double)EnchantmentManager.a(itemStackClone, EnumMonsterType.a);
                                flag = true;
                            } else if (attackSpeedUuid.equals(attributeModifier.getUniqueId())) {
                                d0 += entityPlayer.c(GenericAttributes.h);
                                flag = true;
                            }

                        }

                        double d1;
                        // Operations b and c are shown as percentages, so 0.25 becomes 25. Other
                        // operations show the amount itself, multiplied by 10 for
                        // GenericAttributes.c, so 0.1 shows as 1.
                        if (attributeModifier.getOperation() != AttributeModifier.Operation.b && attributeModifier.getOperation() != AttributeModifier.Operation.c) {
                            if (entry.getKey().equals(GenericAttributes.c)) {
                                d1 = d0 * 10.0;
                            } else {
                                d1 = d0;
                            }
                        } else {
                            d1 = d0 * 100.0;
                        }

                        // Totals get an "equals" line. Other amounts get a plus line when
                        // positive, and a take line with the sign flipped when negative, so -2
                        // shows as 2. An amount of exactly zero adds no line.
                        if (flag) {
                            arraylist.add((new ChatComponentText(" ")).addSibling(
                                            new ChatMessage("attribute.modifier.equals." + attributeModifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1), new ChatMessage((entry.getKey()).getName())}))
                                    .a(EnumChatFormat.c));
                        } else if (d0 > 0.0) {
                            arraylist.add((new ChatMessage("attribute.modifier.plus." + attributeModifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1), new ChatMessage((entry.getKey()).getName())})).a(EnumChatFormat.j));
                        } else if (d0 < 0.0) {
                            arraylist.add((new ChatMessage("attribute.modifier.take." + attributeModifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1 * -1.0), new ChatMessage((entry.getKey()).getName())})).a(EnumChatFormat.m));
                        }
                    }
                }
            }
        }

        // Unbreakable is only shown when the tag holds a true Unbreakable boolean and its hide bit
        // is clear.
        if (itemStackClone.hasTag() && this.isFlagShown(i, net.minecraft.world.item.ItemStack.HideFlags.c) && itemStackClone.getTag().getBoolean("Unbreakable")) {
            arraylist.add((new ChatMessage("item.unbreakable")).a(EnumChatFormat.j));
        }

        // Every collected line, the name included, is stored as a JSON string in a new Lore list.
        NBTTagList nbttaglist1 = new NBTTagList();
        for (IChatBaseComponent ichatbasecomponent : arraylist) {
            nbttaglist1.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a(ichatbasecomponent)));
        }

        // The call on this line gets or creates the display compound, so it exists even for items
        // that had no tag.
        NBTTagCompound nbttagcompound = itemStackClone.a("display");

        nbttagcompound.set("Lore", nbttaglist1);

        itemStackClone.getTag().setInt("HideFlags", 127);
        return CraftItemStack.asBukkitCopy(itemStackClone);
    }

    @Override
    public String getItemKey(Material material)
    {
        // Blocks use the block's h() and other materials use the item's getName, both looked up
        // through CraftMagicNumbers.
        return material.isBlock()
                ? CraftMagicNumbers.getBlock(material).h()
                : CraftMagicNumbers.getItem(material).getName();
    }

    /**
     * Collects the Bukkit players watching the entity, found by entity id in the chunk map's
     * tracker table G. An untracked entity yields an empty list, apart from the entity itself when
     * it is a player and excludeSelf is false.
     */
    @Override
    public List<?> getTrackers(org.bukkit.entity.Entity entity, boolean excludeSelf)
    {
        List<Player> list = new ArrayList<>();
        PlayerChunkMap.EntityTracker entitytracking = ((CraftWorld) entity.getWorld()).getHandle()
                .getChunkProvider().a.G.get(entity.getEntityId());


        if (entitytracking != null) {
            for (ServerPlayerConnection trackedPlayer : (Set<ServerPlayerConnection>) entitytracking.f) {
                list.add(trackedPlayer.d().getBukkitEntity());
            }
        }

        if(!excludeSelf && entity instanceof Player)
            list.add((Player) entity);

        return list;
    }

    /**
     * A flag is shown when its bit is clear; with flags 3 and a flag mask of 2, the result is
     * false.
     */
    private static boolean isFlagShown(int flags, net.minecraft.world.item.ItemStack.HideFlags flag) {
        return (flags & flag.a()) == 0;
    }
    /**
     * Returns the numeric HideFlags value of the tag, or 0 when the item has no tag or the key is
     * missing, so every section is shown by default.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack nmsItem) {
        if (nmsItem.getTag() != null) {
            return nmsItem.hasTag() && nmsItem.getTag().hasKeyOfType("HideFlags", 99) ? nmsItem.getTag().getInt("HideFlags") : 0;
        } else {
            return 0;
        }
    }


    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf)
    {
        // excludeSelf is passed on as ignoreClient, so false also sends to the entity's own
        // client.
        broadcastNmsPacket((Entity) entity, (Packet<?>) packet, excludeSelf);
    }

    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The cast needs the array to have been created as a packet array; a plain Object[] throws
        // ClassCastException here.
        sendNmsPackets(player, (Packet<?>[]) packets);
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        sendNmsPacket(player, (Packet<?>) packet);
    }

    @Override
    public void sendPacket(Player player, Object packet)
    {
        // Despite the general name, this path takes only a PacketDataSerializer and writes it raw
        // through the encoder context.
        writeSerializer(player, (PacketDataSerializer) packet);
    }
}
