/*
 * Implements PacketSender for one server internals mapping. Calls from the rest of the plugin
 * become game packets or raw buffers sent to players. Raw buffers are written through a Netty
 * channel context. That context is read by reflection once per player and cached in the inherited
 * playerData map. Packet objects go through the player's connection, or through the entity world's
 * chunk provider for tracking players. copyItem rebuilds an item's tooltip as lore lines and then
 * hides the vanilla sections. sendItemPacket rewrites one slot of an equipment packet, and the
 * Object-typed overloads at the end only cast and forward.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.packet.PacketSender;

import io.netty.channel.ChannelHandlerContext;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.BlockPosition;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.ChatComponentUtils;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.GameTestAddMarkerDebugPayload;
import net.minecraft.network.protocol.common.custom.GameTestClearMarkersDebugPayload;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ChunkProviderServer;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.item.ItemStack.HideFlags;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Player;

public class v1_20_R2 implements PacketSender {
    /**
     * Resolved once at class load by looking for the PlayerConnection field whose type is
     * NetworkManager. The buffer overload of sendPacket reads it only when a player has no cached
     * channel context yet.
     */
    static Field networkManagerField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);
    /**
     * Modifier ids that copyItem shows as a total, using the 'equals' key, after adding the
     * player's attribute value instead of a plus or minus line.
     */
    protected static final UUID damageModifierId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID speedModifierId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Shared component instances added by reference to every copyItem result; they are serialized
     * to JSON strings before being stored in the item.
     */
    static IChatMutableComponent emptyLine = IChatBaseComponent.h();
    static IChatMutableComponent unbreakableText = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);
    /**
     * Style merged into each generated lore line, including the enchantment lines built by
     * addEnchantmentLore.
     */
    private static final net.minecraft.network.chat.ChatModifier loreStyle = net.minecraft.network.chat.ChatModifier.a
        .a(EnumChatFormat.f).b(false);

    // Writes the raw buffer straight to the player's encoder; the channel context is cached per player.
    public void sendPacket(Player p, PacketDataSerializer packet) {
        PlayerConnection conn = ((CraftPlayer)p).getHandle().c;
        // Disconnected players get nothing, and nothing is cached for them.
        if (!conn.isDisconnected()) {
            ChannelHandlerContext ctx = null;
            // The context is looked up once and cached in playerData, keyed by the Bukkit player.
            // If the reflective read fails, nothing is cached and this buffer is dropped, so the
            // lookup is retried on the next call.
            if (!playerData.containsKey(p)) {
                try {
                    ctx = ((NetworkManager) networkManagerField.get(conn)).n.pipeline().context("encoder");
                    playerData.put(p, ctx);
                } catch (IllegalAccessException e) {
                    Log.error("Failed to read player connection field. Some features might not work correctly!", e);
                }
            } else {
                ctx = (ChannelHandlerContext) playerData.get(p);
            }
            if (ctx != null) {
                // Writing through a Netty context starts at the next outbound handler, skipping
                // the encoder handler itself, so the buffer has to hold already encoded packet
                // bytes.
                ctx.writeAndFlush(packet);
            }
        }
    }

    public void sendPacket(Player p, net.minecraft.network.protocol.Packet<?> packet) {
        ((CraftPlayer)p).getHandle().c.b(packet);
    }

    public void sendPackets(Player p, net.minecraft.network.protocol.Packet<?> ... packet) {
        ServerPlayerConnection conn = ((CraftPlayer)p).getHandle().c;
        for (net.minecraft.network.protocol.Packet<?> pkt : packet) {
            conn.b(pkt);
        }
    }

    /**
     * Hands the packet to the ChunkProviderServer of the entity's world, through its field a. Only
     * when excludeSelf is false and the entity is a player does that player also get it on its own
     * connection.
     */
    public void sendToTrackers(Entity entity, net.minecraft.network.protocol.Packet<?> packet, boolean excludeSelf) {
        ((ChunkProviderServer)entity.dL().J()).a.a(entity, packet);
        if (!excludeSelf && entity instanceof EntityPlayer) {
            ((EntityPlayer)entity).c.b(packet);
        }
    }

    @Override
    public void forgetPlayer(Player p) {
        // Only defers to the interface default; this class keeps no per-player state of its own.
        PacketSender.super.forgetPlayer(p);
    }


    @Override
    public int getContainerId(Player p) {
        return ((CraftPlayer)p).getHandle().bS.j;
    }

    @Override
    public void sendItemPacket(PacketContainer packet, org.bukkit.inventory.ItemStack f) {
        // Index 1 of the ProtocolLib modifier is read as the list of slot/item pairs. It is copied
        // so the edit does not depend on whether the packet's own list can be changed.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> llo = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>)packet.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> ll = new ArrayList<>(llo);
        // Only the first pair for slot f is removed, then the replacement goes to the end. For
        // example, [(a,x),(f,y),(b,z)] becomes [(a,x),(b,z),(f,item)]. With no f pair, one is
        // simply appended.
        for (int i = 0; i < ll.size(); i++) {
            Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> item1 = ll.get(i);
            if (item1.getFirst() == EnumItemSlot.f) {
                ll.remove(i);
                break;
            }
        }
        ll.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(f)));
        // Writes the new list back into the same packet; nothing is sent here, so the caller's own
        // send carries the change.
        packet.getModifier().write(1, ll);
    }

    @Override
    public void sendMessagePacket(Player p, Component message) {
        EntityPlayer entityPlayer = ((CraftPlayer)p).getHandle();
        // Reuses the id and type read from the handle's bS, with the Adventure component converted
        // to a native component as the window title.
        net.minecraft.network.protocol.game.PacketPlayOutOpenWindow pkt = new net.minecraft.network.protocol.game.PacketPlayOutOpenWindow(entityPlayer.bS.j, entityPlayer.bS.a(), (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message));
        entityPlayer.c.b(pkt);
        // updateInventory runs after the window packet, so the client receives the contents again.
        p.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player p, int fadeInTicks, int stayTicks, int fadeOutTicks, Component message) {
        EntityPlayer ep = ((CraftPlayer)p).getHandle();
        ClientboundSetTitlesAnimationPacket pkt = new ClientboundSetTitlesAnimationPacket(fadeInTicks, stayTicks, fadeOutTicks);
        ep.c.b(pkt);
        ClientboundSetTitleTextPacket pkt2 = new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message));
        ep.c.b(pkt2);
    }

    @Override
    public int getStateId(Player p) {
        return ((CraftPlayer)p).getHandle().bS.k();
    }

    @Override
    public org.bukkit.inventory.ItemStack copyItem(Player owner, org.bukkit.inventory.ItemStack item) {
        EntityPlayer player = ((CraftPlayer) owner).getHandle();
        net.minecraft.world.item.ItemStack itemstack = CraftItemStack.asNMSCopy(item);
        List<Object> list = new ArrayList<>();
        // The first lore line is a component built from the stack through y() and C(), with
        // loreStyle applied.
        list.add(ChatComponentUtils.a(itemstack.y().e().a(itemstack.C().e), loreStyle));
        // k is the item's HideFlags bitmask, or 0 when it is absent, which isFlagSet reads as
        // nothing hidden.
        int k = this.getHideFlags(itemstack);
        if (itemstack.u()) {
            // Enchantment lines are added only while flag a's bit is clear, and the Enchantments
            // tag is then removed from the copy.
            if (isFlagSet(k, HideFlags.a)) {
                addEnchantmentLore(list, itemstack.x());
                itemstack.c("Enchantments");
            }
            // The numbers are NBT type ids: 10 is a compound, 9 a list and 8 a string. Existing
            // lore entries are kept as plain Strings and later stored unchanged, unlike the
            // components, which get serialized.
            if (itemstack.v().b("display", 10)) {
                NBTTagCompound nbttagcompound = itemstack.v().p("display");
                if (nbttagcompound.d("Lore") == 9) {
                    NBTTagList nbttaglist = nbttagcompound.c("Lore", 8);
                    for(int i1 = 0; i1 < nbttaglist.size(); ++i1) {
                        list.add(nbttaglist.j(i1));
                    }
                }
            }
        }
        // Modifier lines are skipped entirely when flag b's bit is set in k.
        if (isFlagSet(k, HideFlags.b)) {
            for (EnumItemSlot enumitemslot : EnumItemSlot.values()) {
                Multimap<AttributeBase, AttributeModifier> multimap = itemstack.a(enumitemslot);
                if (!multimap.isEmpty()) {
                    // Each slot with at least one modifier gets a blank line and an
                    // item.modifiers.<slot> header before its entries.
                    list.add(emptyLine);
                    list.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + enumitemslot.e()).a(EnumChatFormat.h), loreStyle));
                    for(Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries()) {
                        AttributeModifier attributemodifier = entry.getValue();
                        double d0 = attributemodifier.d();
                        boolean flag = false;
                        // For the two known ids, the player's attribute value is added, plus the
                        // EnchantmentManager bonus for the damage id. flag marks the line as a
                        // total.
                        if (player != null) {
                            if (damageModifierId.equals(attributemodifier.a())) {
                                d0 = d0 + player.c(GenericAttributes.f) + (double)EnchantmentManager.a(itemstack, EnumMonsterType.a);
                                flag = true;
                            } else if (speedModifierId.equals(attributemodifier.a())) {
                                d0 += player.c(GenericAttributes.h);
                                flag = true;
                            }
                        }
                        double d1;
                        // Operations b and c are shown as percentages, and attribute c is scaled
                        // by 10. For example, 0.15 with operation b shows 15, and 0.5 for
                        // attribute c shows 5. Anything else is shown as is.
                        if (attributemodifier.c() == AttributeModifier.Operation.b || attributemodifier.c() == AttributeModifier.Operation.c) {
                            d1 = d0 * 100.0;
                        } else if (entry.getKey().equals(GenericAttributes.c)) {
                            d1 = d0 * 10.0;
                        } else {
                            d1 = d0;
                        }
                        IChatMutableComponent ichatmutablecomponent = null;
                        // Totals use the 'equals' key with a leading space. Otherwise the sign of
                        // the unscaled d0 picks 'plus' or 'take', and 'take' negates d1 so the
                        // number shown is positive. For example, d0 = -0.2 with operation b gives
                        // 'take' and 20. A zero amount that is not a total adds no line.
                        if (flag) {
                            ichatmutablecomponent = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(d1), IChatBaseComponent.c(entry.getKey().c()))).a(EnumChatFormat.c), loreStyle);
                        } else if (d0 > 0.0) {
                            ichatmutablecomponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(d1), IChatBaseComponent.c(entry.getKey().c())).a(EnumChatFormat.j), loreStyle);
                        } else if (d0 < 0.0) {
                            ichatmutablecomponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(d1 * -1.0), IChatBaseComponent.c(entry.getKey().c())).a(EnumChatFormat.m), loreStyle);
                        }
                        if (ichatmutablecomponent != null) {
                            list.add(ichatmutablecomponent);
                        }
                    }
                }
            }
        }
        // The unbreakable line needs a tag, flag c's bit clear and a true Unbreakable boolean.
        if (itemstack.u() && isFlagSet(k, HideFlags.c) && itemstack.v().q("Unbreakable")) {
            list.add(unbreakableText);
        }
        NBTTagList nbttaglist = new NBTTagList();
        // Components are serialized to JSON strings and Strings are copied as is; no other type is
        // ever added to the list.
        for(Object object : list) {
            if (object instanceof IChatBaseComponent) {
                nbttaglist.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent)object)));
            } else if (object instanceof String s) {
                nbttaglist.add(NBTTagString.a(s));
            }
        }
        // The rebuilt list replaces any Lore already in display; the original lines were already
        // copied into it above.
        itemstack.a("display").a("Lore", nbttaglist);
        // The lore now carries these sections, so every vanilla tooltip section is hidden
        itemstack.v().a("HideFlags", 127);
        return CraftItemStack.asBukkitCopy(itemstack);
    }

    /**
     * Returns true when the flag's bit is clear, meaning the section is shown. For example, i = 3
     * with a flag bit of 2 gives false.
     */
    private static boolean isFlagSet(int i, HideFlags flag) {
        return (i & flag.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack itemStack) {
        // Type 99 matches any numeric NBT tag; items without a tag or without HideFlags give 0.
        return itemStack.u() && itemStack.v().b("HideFlags", 99) ? itemStack.v().h("HideFlags") : 0;
    }

    public static void addEnchantmentLore(List<Object> list, NBTTagList nbtTagList) {
        for (int i = 0; i < nbtTagList.size(); ++i) {
            // Ids that do not resolve in the registry give an empty Optional and are skipped.
            // Found ones get a line for the value EnchantmentManager.a reads from the entry.
            NBTTagCompound nbttagcompound = nbtTagList.a(i);
            BuiltInRegistries.g.b(EnchantmentManager.b(nbttagcompound)).ifPresent((enchantment) -> list.add(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(EnchantmentManager.a(nbttagcompound)), loreStyle)));
        }
    }

    @Override
    public String getItemKey(Material material) {
        // Blocks and items take their key from different CraftMagicNumbers lookups.
        if (material.isBlock()) {
            return CraftMagicNumbers.getBlock(material).f();
        }
        else {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    @Override
    public List<Player> getTrackers(org.bukkit.entity.Entity entity, boolean onlyNearby) {
        List<Player> players = new ArrayList<>();
        WorldServer nmsWorld = ((CraftWorld)entity.getWorld()).getHandle();
        // The tracker is found by entity id. With no tracker the list stays empty, apart from the
        // entity itself added below.
        PlayerChunkMap.EntityTracker tracker = nmsWorld.k().a.K.get(entity.getEntityId());
        if (tracker != null) {
            for(net.minecraft.server.network.ServerPlayerConnection player : tracker.f) {
                players.add(player.p().getBukkitEntity());
            }
        }
        // When onlyNearby is false, a player entity is included in its own list.
        if (!onlyNearby && entity instanceof Player) {
            players.add((Player) entity);
        }
        return players;
    }

    @Override
    public void sendCustomPayload(Player p, Location location, int color, int timeInTicks, String text) {
        // getBlockX/Y/Z floor the location, so x = -0.5 lands on block -1.
        net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket pkt = new ClientboundCustomPayloadPacket(new GameTestAddMarkerDebugPayload(
            new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), color, text, timeInTicks));
        ((CraftPlayer)p).getHandle().c.b(pkt);
    }

    @Override
    public void sendEmptyPayload(Player p) {
        ClientboundCustomPayloadPacket pkt = new ClientboundCustomPayloadPacket(new GameTestClearMarkersDebugPayload());
        ((CraftPlayer)p).getHandle().c.b(pkt);
    }

    // Untyped interface entry points that cast and delegate to the typed methods above.
    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf) {
        sendToTrackers((Entity) entity, (net.minecraft.network.protocol.Packet<?>) packet, excludeSelf);
    }

    @Override
    public void sendPackets(Player p, Object[] packets) {
        // The argument must really be a Packet[]; an Object[] holding packets still fails this
        // cast with ClassCastException.
        sendPackets(p, (net.minecraft.network.protocol.Packet<?>[]) packets);
    }

    @Override
    public void sendRawPacket(Player p, Object packet) {
        // Packet objects come in through sendRawPacket, while the Object overload of sendPacket
        // below expects a PacketDataSerializer buffer.
        sendPacket(p, (net.minecraft.network.protocol.Packet<?>) packet);
    }

    @Override
    public void sendPacket(Player p, Object packet) {
        this.sendPacket(p, (PacketDataSerializer)packet);
    }
}
