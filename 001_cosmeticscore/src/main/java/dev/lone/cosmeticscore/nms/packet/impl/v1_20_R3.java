/*
 * Implements PacketSender for another server internals mapping with the same roles. Packet objects
 * go to a player's connection or to the entity's tracking players. Raw buffers are written through
 * a Netty channel context, found by reflection and cached per player in the inherited playerData
 * map. Bundle packets sent to a single player are split into their sub-packets first. copyItem
 * turns enchantments, existing lore, attribute modifiers and the unbreakable marker into lore
 * lines, then hides the vanilla tooltip sections through HideFlags. The Object-typed overrides
 * cast and forward to the typed methods.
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
import net.minecraft.network.chat.ChatModifier;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.GameTestAddMarkerDebugPayload;
import net.minecraft.network.protocol.common.custom.GameTestClearMarkersDebugPayload;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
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
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R3 implements PacketSender{
    /**
     * Found at class load as the PlayerConnection field of type NetworkManager; sendBuffer reads
     * it once per player.
     */
    static Field networkField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);

    public void sendBuffer(Player p, PacketDataSerializer buf)
    {
        PlayerConnection playerConnection = ((CraftPlayer) p).getHandle().c;

        // Nothing is written or cached for a player whose connection is already closed.
        if (playerConnection.isDisconnected()) {
            return;
        }

        ChannelHandlerContext ch = null;
        // On a failed reflective read nothing is cached, so this buffer is lost and the next call
        // tries the lookup again.
        if (!playerData.containsKey(p))
        {
            try
            {
                NetworkManager nm = (NetworkManager) networkField.get(playerConnection);
                ch = nm.n.pipeline().context("encoder");
                playerData.put(p, ch);
            }
            catch (IllegalAccessException e)
            {
                Log.severeWithTrace("Failed to read player connection field. Some features might not work correctly!", e);
            }
        }
        else
        {
            ch = (ChannelHandlerContext) playerData.get(p);
        }

        if (ch != null) {
            // A Netty context write skips the encoder handler itself and passes the bytes on
            // toward the head of the pipeline, so buf must already be encoded.
            ch.writeAndFlush(buf);
        }
    }

    public void sendPacket(Player p, Packet packet) {
        // A bundle is unpacked and each packet it yields from a() is handed to the connection
        // separately, in order.
        if (packet instanceof ClientboundBundlePacket bundlePacket) {
            for (Packet subPacket : bundlePacket.a()) {
                ((CraftPlayer) p).getHandle().c.b(subPacket);
            }
        } else {
            ((CraftPlayer) p).getHandle().c.b(packet);
        }
    }

    /**
     * Unlike sendPacket, packets passed here go to the connection whole, bundles included.
     */
    public void sendPackets(Player p, Packet... array) {
        ServerPlayerConnection viewer = ((CraftPlayer) p).getHandle().c;
        for (Packet packet : array) {
            viewer.b(packet);
        }
    }

    /**
     * The packet goes through the ChunkProviderServer of the entity's world, via its field a. A
     * player entity also receives it itself only when excludeSelf is false.
     */
    public void sendToTrackers(net.minecraft.world.entity.Entity entity, Packet packet, boolean excludeSelf) {
        ((ChunkProviderServer) entity.dM().L()).a.a(entity, packet);
        if (!excludeSelf && entity instanceof EntityPlayer) {
            ((EntityPlayer) entity).c.b(packet);
        }
    }

    @Override
    public void forgetPlayer(org.bukkit.entity.Player player) {
        // Only the interface default runs; this class holds no per-player state besides the
        // inherited playerData.
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player player) {
        return ((CraftPlayer) player).getHandle().bS.j;
    }

    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack itemStack) {
        // Index 1 of the packet's modifiers holds the slot/item pairs. It is copied before editing
        // so the original list object is not changed.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packet.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> toSend = new ArrayList<>(equipment);
        // At most one existing pair for slot f is dropped, and the new pair is appended last. So
        // [(f,old),(a,x)] becomes [(a,x),(f,new)]. The packet is changed in place, not sent.
        for (int i = 0; i < toSend.size(); i++) {
            if (toSend.get(i).getFirst() == EnumItemSlot.f) {
                toSend.remove(i);
                break;
            }
        }
        toSend.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)));
        packet.getModifier().write(1, toSend);
    }

    /*
    Sends packet that opens up a screen for the client
     */
    @Override
    public void sendMessagePacket(Player player, Component message) {
        // create packet
        EntityPlayer craftPlayer = (EntityPlayer) ((CraftPlayer) player).getHandle();

        // The window id and type come from the handle's bS, and the title is the serialized
        // Adventure component.
        net.minecraft.network.protocol.game.PacketPlayOutOpenWindow packetPlayOutOpenWindow = new PacketPlayOutOpenWindow(
                craftPlayer.bS.j,
                craftPlayer.bS.a(),
                (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message)
        );

        craftPlayer.c.b(packetPlayOutOpenWindow);
        // The inventory update follows the window packet so the client is sent the contents again.
        player.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, Component title) {
        EntityPlayer craftPlayer = (EntityPlayer) ((CraftPlayer) player).getHandle();

        // Timings go out before the title text, in that fixed order.
        craftPlayer.c.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        craftPlayer.c.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(title)));
    }

    @Override
    public int getStateId(Player player) {
        return ((CraftPlayer) player).getHandle().bS.k();
    }

    private static boolean hasHideFlag(int bitmask, net.minecraft.world.item.ItemStack.HideFlags flag)
    {
        // True while the flag's bit is clear, meaning the section is still visible. For example, a
        // bitmask of 2 and a flag bit of 2 give false.
        return (bitmask & flag.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack nmsCopy)
    {
        // Type 99 accepts any numeric NBT tag. A missing tag or missing HideFlags yields 0, so
        // nothing counts as hidden.
        return nmsCopy.u() && nmsCopy.v().b("HideFlags", 99) ? nmsCopy.v().h("HideFlags") : 0;
    }

    @Override
    public String getItemKey(Material material) {
        if (material.isBlock()) {
            // Block keys come from h() on the block in this mapping, and item keys from a() on the
            // item.
            return CraftMagicNumbers.getBlock(material).h();
        } else {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    @Override
    public List getTrackers(org.bukkit.entity.Entity entity, boolean excludeSelf) {
        // The raw List lets ServerPlayerConnection entities be converted to Bukkit players. An
        // entity id without a tracker leaves it empty apart from the self entry below.
        List trackers = new ArrayList<Player>();
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) entity.getWorld()).getHandle().l().a.K.get(entity.getEntityId());
        if (tracker != null) {
            for (ServerPlayerConnection o : tracker.f) {
                trackers.add(o.p().getBukkitEntity());
            }
        }
        // When excludeSelf is false, a player entity is added to its own result.
        if (!excludeSelf && entity instanceof Player) {
            trackers.add(((Player) entity));
        }
        return trackers;
    }

    @Override
    public void sendCustomPayload(Player player, Location location, int color, int maxDistance, String label) {
        // getBlockX/Y/Z floor the location, so a fractional position marks the block that contains
        // it.
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new GameTestAddMarkerDebugPayload(
                        new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()),
                        color, label, maxDistance));

        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    @Override
    public void sendEmptyPayload(Player player) {
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(
                new GameTestClearMarkersDebugPayload());
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    @Override
    public void sendPacketTo(Object obj, Object packet, boolean excludeSelf) {
        sendToTrackers((Entity) obj, (Packet) packet, excludeSelf);
    }

    @Override
    public void sendPackets(Player p, Object[] packets) {
        // Only a real Packet[] array passes this cast; an Object[] that merely holds packets
        // throws ClassCastException.
        sendPackets(p, (Packet[]) packets);
    }

    @Override
    public void sendRawPacket(Player p, Object rawPacket) {
        sendPacket(p, (Packet) rawPacket);
    }

    @Override
    public void sendPacket(Player p, Object rawMcPacket) {
        // This Object overload takes a PacketDataSerializer buffer for sendBuffer, while
        // sendRawPacket above takes packet objects.
        sendBuffer(p, (PacketDataSerializer) rawMcPacket);
    }

    /**
     * Static fields are all initialized during class initialization, so copyItem and
     * addEnchantmentLore can use this one and the constants declared further down.
     */
    private static final ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);
    @Override
    public org.bukkit.inventory.ItemStack copyItem(Player player, org.bukkit.inventory.ItemStack original) {
        
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        
        // All edits below happen on this NMS stack, and the result is returned through
        // asBukkitCopy.
        net.minecraft.world.item.ItemStack clone = CraftItemStack.asNMSCopy(original);

        List<Object> toAdd = new ArrayList<>(); //This is Strings and IChatBaseComponents

        //Add name
        toAdd.add(ChatComponentUtils.a(clone.y()
                .f().a(clone.C().e), loreStyle));

        // Enchantments + Lore + AttributeModifiers
        int hideFlags = getHideFlags(clone);
        // Enchantment and lore handling needs the stack to have a tag; hideFlags is 0 without one.
        if (clone.u()) {
            //Enchantments
            if (hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.a)) {
                addEnchantmentLore(toAdd, clone.x());
                // Once its lines are in the lore, the Enchantments tag is removed from the clone.
                clone.c("Enchantments");
            }

            //Lore
            if (clone.v().b("display", 10)) {
                // NBT type ids: 10 for the display compound, 9 for the Lore list and 8 for string
                // entries. Lore strings stay raw Strings and are stored back unchanged.
                NBTTagCompound display = clone.v().p("display");
                if (display.d("Lore") == 9) {
                    NBTTagList lore = display.c("Lore", 8);
                    for (int i = 0; i < lore.size(); ++i) {
                        String line = lore.j(i);
                        toAdd.add(line);
                    }
                }
            }
        }

        //Modifiers
        if (hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.b)) {
            for (EnumItemSlot slot : EnumItemSlot.values()) {
                Multimap<AttributeBase, AttributeModifier> modifiers = clone.a(slot);
                if (!modifiers.isEmpty()) {
                    toAdd.add(blankLine);
                    toAdd.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + slot
                            .e()).a(EnumChatFormat.h), loreStyle));

                    for (Map.Entry<AttributeBase, AttributeModifier> entry : modifiers.entries()) {
                        AttributeModifier attributemodifier = entry.getValue();
                        // In this mapping the amount comes from c() and the operation from b().
                        double amount = attributemodifier.c();
                        boolean basePresent = false;

                        // The default attack damage and speed modifiers are shown including the player's base value
                        if (nmsPlayer != null) {
                            // The damage id also adds EnchantmentManager's bonus for the stack,
                            // and basePresent turns the line into a total.
                            if (damageModifierId.equals(attributemodifier.a())) {
                                amount += nmsPlayer.c(GenericAttributes.c);
                                amount += (double) EnchantmentManager.a(clone, EnumMonsterType.a);
                                basePresent = true;
                            } else if (speedModifierId.equals(attributemodifier.a())) {
                                amount += nmsPlayer.c(GenericAttributes.e);
                                basePresent = true;
                            }
                        }

                        double displayAmount = amount;
                        // Operations b and c are shown times 100, and attribute i times 10. For
                        // example, 0.1 with operation c shows 10, and 0.5 on attribute i shows 5.
                        if (attributemodifier.b() == AttributeModifier.Operation.b || attributemodifier
                                .b() == AttributeModifier.Operation.c) {
                            displayAmount = amount * 100.0;
                        } else if (entry.getKey().equals(GenericAttributes.i)) {
                            displayAmount = amount * 10.0;
                        }

                        IChatMutableComponent property = null;
                        // Totals use the 'equals' key after a leading space. Other lines pick
                        // 'plus' or 'take' from the sign of the unscaled amount, and 'take' flips
                        // displayAmount to positive, so -3 shows as 3. A zero amount that is not a
                        // total gives no line.
                        if (basePresent) {
                            property = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier
                                    .b().a(), net.minecraft.world.item.ItemStack.g.format(displayAmount), IChatBaseComponent.c(entry.getKey()
                                    .c()))).a(EnumChatFormat.c), loreStyle);
                        } else if (amount > 0.0) {

                            property = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier
                                    .b().a(), net.minecraft.world.item.ItemStack.g.format(displayAmount), IChatBaseComponent.c(entry.getKey()
                                    .c())).a(EnumChatFormat.j), loreStyle);
                        } else if (amount < 0.0) {
                            property = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributemodifier
                                    .b().a(), net.minecraft.world.item.ItemStack.g.format(displayAmount * -1.0), IChatBaseComponent
                                    .c(entry.getKey().c())).a(EnumChatFormat.m), loreStyle);
                        }

                        if (property != null) {
                            toAdd.add(property);
                        }
                    }
                }
            }
        }

        // Needs a tag, the flag c bit clear and a true Unbreakable boolean.
        if (clone.u() && hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.c)
                && clone.v()
                .q("Unbreakable")) {
            toAdd.add(unbreakableText);
        }
        NBTTagList result = new NBTTagList();

        // Components become JSON strings through ChatSerializer, and raw lore Strings are copied
        // unchanged.
        for (Object o : toAdd) {
            if (o instanceof IChatBaseComponent) {
                result.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) o)));
            } else if (o instanceof String) {
                result.add(NBTTagString.a(((String) o)));
            }
        }

        // Replaces any existing Lore; the original lines were already copied into toAdd.
        clone.a("display").a("Lore", result);
        // 127 sets the seven low bits, hiding every vanilla section the rebuilt lore now covers.
        clone.v().a("HideFlags", 127);
        return CraftItemStack.asBukkitCopy(clone);
    }

    //Constants
    protected static final UUID damageModifierId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID speedModifierId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Shared instances added by reference to every result, then serialized into strings before
     * they are stored.
     */
    static IChatMutableComponent blankLine = IChatBaseComponent.i();
    static IChatMutableComponent unbreakableText = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);

    public static void addEnchantmentLore(List lore, NBTTagList enchants) {
        for (int i = 0; i < enchants.size(); ++i) {
            // Ids missing from the registry give an empty Optional and add nothing. Found ones get
            // a loreStyle line for the value EnchantmentManager.a reads from the entry.
            NBTTagCompound ench = enchants.a(i);
            BuiltInRegistries.f.b(EnchantmentManager.b(ench)).ifPresent(e -> lore.add(ChatComponentUtils.a((IChatMutableComponent) e.d(EnchantmentManager.a(ench)), loreStyle)));
        }
    }
}
