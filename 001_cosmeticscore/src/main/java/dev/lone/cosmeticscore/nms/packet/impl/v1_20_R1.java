/*
 * Provides the PacketSender operations for the v1_20_R1 CraftBukkit classes, working on each
 * player's handle and its field c. Ready-made Packet objects are handed to c. Pre-serialized
 * PacketDataSerializer buffers go straight into the Netty pipeline through an encoder context
 * cached per player in the inherited playerData map. Entity packets fan out through the chunk
 * provider's tracker via sendToTrackers. sendItemPacket replaces the f-slot entry of a packet's
 * pair list, and copyItem turns an item's enchantments, lore, attribute modifiers and unbreakable
 * marker into plain lore lines on a copy. The Object-typed overrides near the end only cast their
 * arguments and forward to the typed methods.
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
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.EnumChatFormat;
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

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps no per-instance fields; shared state is static here or lives in playerData.
 */
public class v1_20_R1 implements PacketSender
{
    /**
     * Resolved once at class load from PlayerConnection by its NetworkManager type, then read
     * reflectively for each player not yet cached.
     */
    static Field connectionNetworkField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);

    /**
     * copyItem compares each modifier's a() with these ids; a match adds the viewer's own
     * attribute value and switches the line to the equals form.
     */
    protected static final UUID attackDamageModifierId = UUID.fromString(("CB3F55D3-645C-4F38-A497-9C13A33DB5CF"));
    protected static final UUID attackSpeedModifierId = UUID.fromString(("FA233E1C-4180-4865-B01B-BCCE9785ACA3"));
    /**
     * This component and unbreakableText are the same instances on every call and are serialized
     * to JSON strings before any copy's lore is stored.
     */
    static IChatMutableComponent blankLine = IChatBaseComponent.h();

    static IChatMutableComponent unbreakableText = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);

    private static final ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    public void sendRawPacket(Player player, PacketDataSerializer packet)
    {
        // Requires the handle's c to be non-null, since isDisconnected is called on it before any
        // check.
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        if(!playerConnection.isDisconnected())
        {
            ChannelHandlerContext channel = null;
            // The first send for a player resolves the pipeline context of the handler named
            // encoder and stores it in playerData; every later send reuses it.
            if (!playerData.containsKey(player))
            {
                try
                {
                    channel = ((NetworkManager) connectionNetworkField.get(playerConnection)).m.pipeline().context("encoder");
                    playerData.put(player, channel);
                } catch (IllegalAccessException e)
                {
                    // After a failed read nothing is stored, so channel stays null, the buffer is
                    // not written, and the next call tries the lookup again.
                    Log.error("Failed to read player connection field. Some features might not work correctly!", e);
                }
            } else
            {
                channel = (ChannelHandlerContext) playerData.get(player);
            }

            if (channel != null)
            {
                // Netty starts this write at the encoder's position in the pipeline, so the buffer
                // reaches only the handlers ahead of it and is not passed through the encoder.
                channel.writeAndFlush(packet);
            }
        }
    }

    public void sendPacket(Player player, Packet<?> packet)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        // Without a connection the packet is dropped and no error is raised.
        if (playerConnection != null)
            playerConnection.a(packet);
    }

    public void sendPackets(Player player, Packet<?>... packets)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        // One null check covers the whole array; packets are handed to c in array order.
        if (playerConnection == null)
            return;
        for (Packet<?> packet : packets)
        {
            playerConnection.a(packet);
        }
    }


    /**
     * Sends the packet to every player tracking the entity.
     *
     * @param excludeSelf         If true, the entity itself does not receive the packet, even if it's a player
     */
    public void sendToTrackers(Entity entityNMS, Packet<?> packetNMS, boolean excludeSelf)
    {
        ((ChunkProviderServer) entityNMS.dI().J()).a.a(entityNMS, packetNMS);
        // The tracker broadcast excludes the entity itself, so a player entity is sent the packet
        // separately unless excludeSelf is set.
        if (!excludeSelf && entityNMS instanceof EntityPlayer && ((EntityPlayer) entityNMS).c != null)
        {
            ((EntityPlayer) entityNMS).c.a(packetNMS);
        }
    }

    @Override
    public void forgetPlayer(Player player)
    {
        // Only delegates to the interface default.
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        // Returns j of the handle's bR, the value sendMessagePacket also places first in its
        // window packet.
        return ((CraftPlayer) player).getHandle().bR.j;
    }


    @Override
    public void sendItemPacket(PacketContainer packetContainer, ItemStack bukkitItemStack)
    {
        // Index 1 of the container's modifier holds the list of slot and item pairs that is
        // rewritten here.
        List<Pair<net.minecraft.world.entity.EnumItemSlot, net.minecraft.world.item.ItemStack>> list = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packetContainer.getModifier().read(1);
        // Works on an ArrayList copy, so remove and add succeed whatever list type the packet
        // holds; the packet changes only when the copy is written back.
        List<Pair<net.minecraft.world.entity.EnumItemSlot, net.minecraft.world.item.ItemStack>> modifiableList = new ArrayList<>(list);

        // Stops at the first f entry, so any further f entries stay next to the appended one.
        for (int i = 0; i < modifiableList.size(); i++)
        {
            if (modifiableList.get(i).getFirst() == net.minecraft.world.entity.EnumItemSlot.f)
            {
                modifiableList.remove(i);
                break;
            }
        }
        // Example: [(x, s1), (f, s2), (y, s3)] becomes [(x, s1), (y, s3), (f, copy of the item)];
        // without an f entry the pair is simply appended.
        modifiableList.add(new Pair<>(net.minecraft.world.entity.EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItemStack)));
        packetContainer.getModifier().write(1, modifiableList);
    }

    @Override
    public void sendMessagePacket(Player player, Component message)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        // Reuses j and a() from the handle's bR, so the window values match what getContainerId
        // reports, with the message as the title.
        PacketPlayOutOpenWindow packetPlayOutOpenWindow = new PacketPlayOutOpenWindow(
            entityPlayer.bR.j,
            entityPlayer.bR.a(),
            ((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message))
        );

        entityPlayer.c.a(packetPlayOutOpenWindow);
        // Asks Bukkit to resend the player's inventory once the window packet is queued.
        player.updateInventory();
    }

    @Override
    public void sendTitlePacket(
        Player player,
        int fadeIn,
        int stay, int fadeOut, Component message)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        // Skips both packets when c is null, so timing and text are never sent apart; timing goes
        // first.
        if(entityPlayer.c == null)
            return;

        entityPlayer.c.a(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        entityPlayer.c.a(new ClientboundSetTitleTextPacket(((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message))));
    }

    @Override
    public int getStateId(Player player)
    {
        // Reads k() from the same bR object used by getContainerId.
        return ((CraftPlayer) player).getHandle().bR.k();
    }

    // Copies the item with its tooltip (name, enchantments, lore, attributes, unbreakable) written into the lore
    // and all vanilla tooltip parts hidden.
    @Override
    public ItemStack copyItem(Player player, ItemStack item)
    {
        // A null handle turns off the base-attribute adjustment below, so those modifiers show
        // their raw value with the plus or take keys.
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        // All edits, including removing Enchantments and setting HideFlags, happen on this copy;
        // the caller's stack stays as it was.
        net.minecraft.world.item.ItemStack cloned_item = CraftItemStack.asNMSCopy(item);
        List<Object> lore = new ArrayList<>();

        // Becomes the first lore entry, styled with loreStyle like every generated line.
        IChatMutableComponent itemName = cloned_item.y().e().a(cloned_item.C().e);
        lore.add(ChatComponentUtils.a(itemName, loreStyle));

        int hideFlags = getHideFlags(cloned_item);
        // u() gates the enchantment and lore reads, and v() is only read inside it.
        if (cloned_item.u())
        {
            // Enchantment lines are added only while that bit is clear in hideFlags, and the
            // Enchantments tag is removed from the copy only after x() has been read.
            if (hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.a))
            {
                addEnchantmentLore(lore, cloned_item.x());
                cloned_item.c("Enchantments");
            }

            // If display or Lore is stored as a different tag kind than the ones checked, the
            // item's existing lore is not carried over.
            if (cloned_item.v().b("display", 10))
            {
                NBTTagCompound display = cloned_item.v().p("display");
                if (display.d("Lore") == 9)
                {
                    NBTTagList lore_list = display.c("Lore", 8);

                    for (int i = 0; i < lore_list.size(); ++i)
                    {
                        // Entries are kept as j(i) returns them and converted by type in the final
                        // loop.
                        lore.add(lore_list.j(i));
                    }
                }
            }
        }

        if (hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.b))
        {
            // Each slot with modifiers adds a blank line, a header keyed item.modifiers plus the
            // slot's d(), then one line per modifier.
            for (EnumItemSlot slot : EnumItemSlot.values())
            {
                Multimap modifiers = cloned_item.a(slot);
                if (!modifiers.isEmpty())
                {
                    lore.add(blankLine);
                    lore.add(
                        ChatComponentUtils.a(
                            IChatBaseComponent.c("item.modifiers." + slot.d()).a(EnumChatFormat.h),
                            loreStyle
                        )
                    );

                    for (Map.Entry<AttributeBase, AttributeModifier> modifier : (Collection<Map.Entry<AttributeBase, AttributeModifier>>) modifiers.entries())
                    {
                        AttributeModifier attributemodifier = (AttributeModifier) modifier.getValue();
                        double d0 = attributemodifier.d();
                        boolean flag = false;
                        double d1;
                        // Example: a modifier of 3 with the first id, a viewer value of 1 for
                        // GenericAttributes.f and an enchantment bonus of 1.5 give d0 = 5.5, shown
                        // with the equals key.
                        if (entityPlayer != null)
                        {
                            if (attackDamageModifierId.equals(attributemodifier.a()))
                            {
                                d0 += entityPlayer.c(GenericAttributes.f);
                                d0 += (double) EnchantmentManager.a(cloned_item, EnumMonsterType.a);
                                flag = true;
                            } else if (attackSpeedModifierId.equals(attributemodifier.a()))
                            {
                                d0 += entityPlayer.c(GenericAttributes.h);
                                flag = true;
                            }
                        }
                        // Operation.b and .c multiply by 100, so 0.25 shows 25; under other
                        // operations GenericAttributes.c multiplies by 10, so 0.5 shows 5;
                        // anything else is shown as is.
                        if (attributemodifier.c() == AttributeModifier.Operation.b || attributemodifier.c() == AttributeModifier.Operation.c)
                        {
                            d1 = d0 * 100.0D;
                        } else if (modifier.getKey().equals(GenericAttributes.c))
                        {
                            d1 = d0 * 10.0D;
                        } else
                        {
                            d1 = d0;
                        }
                        // Stays null when a non-base modifier has d0 exactly 0, and then no line
                        // is added.
                        IChatMutableComponent component = null;
                        // Base attributes use the equals key whatever their sign, after a
                        // single-space component.
                        if (flag)
                        {
                            component = ChatComponentUtils.a(
                                (IChatBaseComponent.b(" ")).b(IChatBaseComponent.a(
                                    "attribute.modifier.equals." + attributemodifier.c().a(),
                                    (Object) net.minecraft.world.item.ItemStack.c.format(d1),
                                    IChatBaseComponent.c((modifier.getKey()).c())
                                )).a(EnumChatFormat.c)
                                , loreStyle
                            );

                        } else if (d0 > 0.0D)
                        {
                            component = ChatComponentUtils.a(
                                IChatBaseComponent.a(
                                    "attribute.modifier.plus." + attributemodifier.c().a(),
                                    net.minecraft.world.item.ItemStack.c.format(d1),
                                    IChatBaseComponent.c(modifier.getKey().c())
                                ).a(EnumChatFormat.j),
                                loreStyle
                            );
                        } else if (d0 < 0.0D)
                        {
                            // Negated so the take key prints a positive number: a d0 of -0.5 with
                            // a plain operation gives d1 = 0.5.
                            d1 *= -1.0D;
                            component = ChatComponentUtils.a(
                                IChatBaseComponent.a(
                                    "attribute.modifier.take." + attributemodifier.c().a(),
                                    net.minecraft.world.item.ItemStack.c.format(d1),
                                    IChatBaseComponent.c(modifier.getKey().c())
                                ).a(EnumChatFormat.m),
                                loreStyle
                            );
                        }

                        if (component != null)
                        {
                            lore.add(component);
                        }
                    }
                }
            }
        }

        // The unbreakable line needs u() true, the bit clear and q("Unbreakable") true; v() is
        // read only once the first two pass.
        if (cloned_item.u() && hasHideFlag(hideFlags, net.minecraft.world.item.ItemStack.HideFlags.c))
        {
            if (cloned_item.v().q("Unbreakable"))
            {
                lore.add(unbreakableText);
            }
        }

        NBTTagList loreList = new NBTTagList();
        // Components are serialized to JSON text by ChatSerializer.a, strings go in unchanged, and
        // other objects are dropped.
        for (Object o : lore)
        {
            if (o instanceof IChatBaseComponent)
            {
                loreList.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) o)));
            } else if (o instanceof String)
            {
                loreList.add(NBTTagString.a((String) o));
            }
        }
        // The new list replaces any Lore under the compound returned by a("display").
        cloned_item.a("display").a("Lore", loreList);
        cloned_item.v().a("HideFlags", 127);
        // Reassigning the parameter affects only this local; the returned stack is a fresh
        // asBukkitCopy.
        item = CraftItemStack.asBukkitCopy(cloned_item);
        return item;
    }

    // True when the flag is not set, so that tooltip part is shown.
    private static boolean hasHideFlag(final int val, final net.minecraft.world.item.ItemStack.HideFlags flag)
    {
        // Example: with a hideFlags value that includes flag.a(), the AND is nonzero and the
        // result is false.
        return (val & flag.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack nmsItem)
    {
        // Falls back to 0 when u() is false or the tag fails the b check; hasHideFlag then returns
        // true for every flag, and every tooltip part is added.
        return nmsItem.u() && nmsItem.v().b("HideFlags", 99) ? nmsItem.v().h("HideFlags") : 0;
    }

    /**
     * Adds one line per enchantment compound whose id, read with EnchantmentManager.b, resolves in
     * BuiltInRegistries.g; an unresolved id adds nothing and the loop continues.
     */
    public static void addEnchantmentLore(List<Object> lore, final NBTTagList enchTag)
    {
        for (int i = 0; i < enchTag.size(); ++i)
        {
            NBTTagCompound ench = enchTag.a(i);
            BuiltInRegistries.g.b(EnchantmentManager.b(ench)).ifPresent(enchantment ->
                lore.add(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(EnchantmentManager.a(ench)), loreStyle)));
        }
    }

    @Override
    public String getItemKey(Material material)
    {
        // isBlock() decides the lookup: block materials use getBlock(...).f(), all others use
        // getItem(...).a().
        if (material.isBlock())
        {
            return CraftMagicNumbers.getBlock(material).f();
        } else
        {
            return CraftMagicNumbers.getItem(material).a();
        }
    }

    @Override
    public List<Player> getTrackers(org.bukkit.entity.Entity entity, boolean trackedOnly)
    {
        List<Player> trackers = new ArrayList<>();
        // The tracker entry is found by entity id in K under the world handle's k().a.
        PlayerChunkMap.EntityTracker entityTrackerEntry = ((CraftWorld) entity.getWorld()).getHandle().k().a.K.get(entity.getEntityId());

        // No entry for the id leaves the list empty apart from the optional self entry.
        if (entityTrackerEntry != null)
        {
            for (ServerPlayerConnection entityPlayer : entityTrackerEntry.f)
            {
                trackers.add(entityPlayer.f().getBukkitEntity());
            }
        }
        // When trackedOnly is false and the entity is a player, that player is added after the
        // trackers.
        if (!trackedOnly && entity instanceof Player)
        {
            trackers.add((Player) entity);
        }
        return trackers;
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean excludeSelf)
    {
        // Throws ClassCastException unless entity is an NMS Entity and packet is a Packet.
        sendToTrackers((Entity) entity, (net.minecraft.network.protocol.Packet<?>) packet, excludeSelf);
    }

    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The runtime array must be a Packet array, and the cast makes the call resolve to the
        // varargs overload instead of back into this method.
        sendPackets(player, (Packet<?>[]) packets);
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        // The cast binds this call to sendPacket(Player, Packet<?>); with an Object argument it
        // would bind to sendPacket(Player, Object), the serializer path.
        sendPacket(player, (net.minecraft.network.protocol.Packet<?>) packet);

    }

    @Override
    public void sendPacket(Player bukkitPlayer, Object packetDataSerializer)
    {
        // The cast selects sendRawPacket(Player, PacketDataSerializer), the encoder-context path,
        // rather than sendRawPacket(Player, Object).
        sendRawPacket(bukkitPlayer, (PacketDataSerializer) packetDataSerializer);
    }
}
