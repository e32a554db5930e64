/*
 * Implements IPackets on top of the server's internal classes for the v1_20_R2 CraftBukkit
 * package, casting Bukkit players, entities and items to their handles. Most methods build a
 * vanilla packet and pass it to the player's PlayerConnection. sendRawPacket instead writes an
 * already serialized buffer into the player's Netty pipeline and caches the encoder context per
 * player in encoderContexts. withLoreTooltips works with getHideFlags, isHidden and
 * addEnchantmentLore to rewrite a copy of an item. Enchantments, attribute modifiers and the
 * unbreakable note become plain lore lines, and the tooltip sections are then hidden. The static
 * components and style are shared by every call and are only read.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ComponentConverter;
import dev.lone.cosmeticscore.Log;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.packet.IPackets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.channel.ChannelHandlerContext;
import io.papermc.paper.adventure.PaperAdventure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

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
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EntityLiving;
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
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R2.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class v1_20_R2 implements dev.lone.cosmeticscore.nms.packet.IPackets
{
    /**
     * Reflective handle on the PlayerConnection field that holds its NetworkManager; sendRawPacket
     * reads it to reach the Netty channel, and an IllegalAccessException there is logged rather
     * than thrown.
     */
    static Field connectionNetworkField = Nms.findField(PlayerConnection.class, NetworkManager.class);
    /**
     * Modifiers whose id equals one of these two UUIDs get the player's own attribute value added
     * to their amount, and are written with the "equals" wording instead of plus/take.
     */
    protected static final UUID BASE_ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID BASE_ATTACK_SPEED_UUID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Spacer put before each slot's block of modifier lines.
     */
    static IChatMutableComponent blankLine = IChatBaseComponent.h();
    static IChatMutableComponent unbreakableLine = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);
    /**
     * Applied to every generated lore line through ChatComponentUtils.a, so all of them share one
     * base style.
     */
    private static final ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    // Writes the buffer straight to the player's "encoder" channel context, cached per player
    public void sendRawPacket(Player p, PacketDataSerializer buf)
    {
        PlayerConnection connection = ((CraftPlayer) p).getHandle().c;
        // Nothing is written or cached for a disconnected player.
        if (connection.isDisconnected())
        {
            return;
        }

        ChannelHandlerContext channel = null;
        // On the first call for a player the context is looked up and stored; if the reflective
        // read fails, channel stays null, nothing is sent, and since nothing was cached the lookup
        // is tried again on the next call.
        if (!encoderContexts.containsKey(p))
        {
            try
            {
                channel = ((NetworkManager) connectionNetworkField.get(connection)).n.pipeline().context("encoder");
                encoderContexts.put(p, channel);
            } catch (IllegalAccessException e)
            {
                Log.error("Failed to read player connection field. Some features might not work correctly!", e);
            }
        }
        else
        {
            channel = (ChannelHandlerContext) encoderContexts.get(p);
        }
        if (channel != null)
        {
            // Writing through the "encoder" handler's context sends the buffer to the outbound
            // handlers before it, so the already serialized bytes skip the packet encoder itself.
            channel.writeAndFlush(buf);
        }
    }



    public void sendPacket(Player player, Packet packet)
    {
        ((CraftPlayer) player).getHandle().c.b(packet);
    }


    /**
     * Sends each packet in array order over one connection lookup; an empty array sends nothing.
     */
    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().c;
        for (Packet packet : packets)
        {
            connection.b(packet);
        }
    }

    @Override
    public void resetInventory(Player player)
    {
        IPackets.super.resetInventory(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        // Same value openWindowWithTitle uses as the window id, read from field j of the handle's
        // bS.
        return ((CraftPlayer) player).getHandle().bS.j;
    }

    @Override
    public void setMainHandItem(PacketContainer p, org.bukkit.inventory.ItemStack item)
    {
        // Field index 1 of the packet is read as the list of slot/item pairs.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> equipment2 = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) p.getModifier().read(1);
        // Edits a new list so the one read from the packet is left as is, then writes the new list
        // back.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> build = new ArrayList<>(equipment2);
        for (int i = 0; i < build.size(); i++)
        {
            Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> pair = build.get(i);
            // Only the first pair for slot EnumItemSlot.f is removed; with none present the new
            // pair is just appended. Example: [(f,A),(x,B)] becomes [(x,B),(f,item)].
            if (pair.getFirst() == EnumItemSlot.f)
            {
                build.remove(i);
                break;
            }
        }
        build.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        p.getModifier().write(1, build);
    }


    @Override
    public void openWindowWithTitle(Player player, net.kyori.adventure.text.Component title)
    {
        // Reopen the current container with a new title
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // Reuses the current container id and the value of bS.a() so only the title differs from
        // what the client already has open.
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(handle.bS.j, handle.bS.a(), (IChatBaseComponent) ComponentConverter.toVanilla(title));
        handle.c.b(packet);
        // Resends the inventory contents after the window packet.
        player.updateInventory();
    }

    @Override
    public void sendTitle(Player p, int fadeIn, int stay, int fadeOut, net.kyori.adventure.text.Component title)
    {
        EntityPlayer handle = ((CraftPlayer) p).getHandle();
        // Timings go out before the text, so the title shows with these fade values.
        handle.c.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        handle.c.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentConverter.toVanilla(title)));
    }

    @Override
    public int getNextContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bS.k();
    }

    @Override
    public org.bukkit.inventory.ItemStack withLoreTooltips(Player player, org.bukkit.inventory.ItemStack bukkitItem)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // Works on an NMS copy, so the caller's Bukkit item isn't changed.
        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(bukkitItem);

        // Hide HideFlags components, we will write loreList directly values and hide using all tag
        List<Object> loreList = new ArrayList<>();
        // The first lore entry is built from nmsItem.y() and nmsItem.C() and styled like the rest;
        // the enchantments, the item's own lore, the modifier blocks and the unbreakable line
        // follow in that order.
        loreList.add(ChatComponentUtils.a(nmsItem.y().e().a(nmsItem.C().e), loreStyle));
        int flags = getHideFlags(nmsItem);
        // The tag-based sections below are read only when u() is true.
        if (nmsItem.u())
        {
            if (isHidden(flags, HideFlags.a))
            {
                // Enchantment lines are added and then c("Enchantments") is called on the copy.
                addEnchantmentLore(loreList, nmsItem.x());
                nmsItem.c("Enchantments");
            }

            // Type 10 is a compound tag and 9 a list; only string entries (type 8) of Lore are
            // read, and they are kept as already serialized strings.
            if (nmsItem.v().b("display", 10))
            {
                NBTTagCompound itemDisplayTag = nmsItem.v().p("display");
                if (itemDisplayTag.d("Lore") == 9)
                {
                    NBTTagList list = itemDisplayTag.c("Lore", 8);
                    for (int j = 0; j < list.size(); ++j)
                    {
                        loreList.add(list.j(j));
                    }
                }
            }
        }

        Multimap<AttributeBase, AttributeModifier> multimap;
        // isHidden is true when the flag's bit is clear, so with flags 0 every section below is
        // written into lore.
        if (isHidden(flags, HideFlags.b))
        {
            EnumItemSlot[] slots = EnumItemSlot.values();

            // Slots follow EnumItemSlot.values() order; a slot with no modifiers adds neither the
            // blank line nor a header.
            for (EnumItemSlot slot : slots)
            {
                multimap = nmsItem.a(slot);
                if (!multimap.isEmpty())
                {
                    loreList.add(blankLine);
                    loreList.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + slot.e()).a(EnumChatFormat.h), loreStyle));
                    Iterator entryIterator = multimap.entries().iterator();

                    while (entryIterator.hasNext())
                    {
                        Map.Entry<AttributeBase, AttributeModifier> entry = (Map.Entry) entryIterator.next();
                        AttributeModifier attributemodifier = entry.getValue();
                        double d0 = attributemodifier.d();
                        boolean flag = false;
                        if (nmsPlayer != null)
                        {
                            // For the two base UUIDs the player's attribute value (plus, for
                            // damage, EnchantmentManager.a for EnumMonsterType.a) is added before
                            // formatting.
                            if (BASE_ATTACK_DAMAGE_UUID.equals(attributemodifier.a()))
                            {
                                d0 += nmsPlayer.c(GenericAttributes.f) + EnchantmentManager.a(nmsItem, EnumMonsterType.a);
                                flag = true;
                            } else if (BASE_ATTACK_SPEED_UUID.equals(attributemodifier.a()))
                            {
                                d0 += nmsPlayer.c(GenericAttributes.h);
                                flag = true;
                            }
                        }

                        double d1;
                        // Operations b and c are scaled by 100, e.g. 0.15 becomes 15; otherwise
                        // only attribute GenericAttributes.c is scaled by 10 (0.1 gives 1.0) and
                        // the rest are kept.
                        if (attributemodifier.c() != AttributeModifier.Operation.b && attributemodifier.c() != AttributeModifier.Operation.c)
                        {
                            if (entry.getKey().equals(GenericAttributes.c))
                            {
                                d1 = d0 * 10.0D;
                            } else
                            {
                                d1 = d0;
                            }
                        } else
                        {
                            d1 = d0 * 100.0D;
                        }

                        // A modifier whose total is exactly 0 and not a base one leaves line null
                        // and adds nothing.
                        IChatMutableComponent line = null;
                        if (flag)
                        {
                            line = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1), IChatBaseComponent.c(entry.getKey().c())})).a(EnumChatFormat.c), loreStyle);
                        } else if (d0 > 0.0D)
                        {
                            line = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1), IChatBaseComponent.c(entry.getKey().c())}).a(EnumChatFormat.j), loreStyle);
                        } else if (d0 < 0.0D)
                        {
                            // The value is negated so the take line shows a positive number, e.g.
                            // -2 is written as 2.
                            line = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributemodifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d1 * -1.0D), IChatBaseComponent.c(entry.getKey().c())}).a(EnumChatFormat.m), loreStyle);
                        }
                        if (line != null)
                        {
                            loreList.add(line);
                        }
                    }
                }
            }
        }

        // Needs u(), the unbreakable section not flagged, and a true Unbreakable tag.
        if (nmsItem.u() && isHidden(flags, HideFlags.c) && nmsItem.v().q("Unbreakable"))
        {
            loreList.add(unbreakableLine);
        }

        NBTTagList all = new NBTTagList();
        for (Object o : loreList)
        {
            // Components are serialized to JSON strings; strings copied from the old lore go in
            // unchanged; any other type is dropped.
            if (o instanceof IChatBaseComponent)
            {
                all.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) o)));
            } else if (o instanceof String)
            {
                all.add(NBTTagString.a((String) o));
            }
        }

        // We merge other lines to display
        nmsItem.a("display").a("Lore", all);
        // Here we hide all tooltip parts
        nmsItem.v().a("HideFlags", 127);

        
        // Keep only Aqua Affinity on items that have it
        org.bukkit.inventory.ItemStack bukkitItemWithLoredd = CraftItemStack.asBukkitCopy(nmsItem);
        if (nmsItem.E())
           {
               int aquaEnchLvl = bukkitItemWithLoredd.getEnchantmentLevel(Enchantment.WATER_WORKER);
               if (aquaEnchLvl > 0)
               {
                   // Removal goes over a separate set, so the loop doesn't run over the collection
                   // that removeEnchantment changes.
                   Set<Enchantment> enchants = new HashSet<>(bukkitItemWithLoredd.getEnchantments().keySet());
                   for (Enchantment e : enchants)
                   {
                       bukkitItemWithLoredd.removeEnchantment(e);
                   }

                   // addUnsafeEnchantment puts back the level read before the removal without
                   // Bukkit's level or item-type checks.
                   bukkitItemWithLoredd.addUnsafeEnchantment(Enchantment.WATER_WORKER, aquaEnchLvl);
               }
           }

        return bukkitItemWithLoredd;
    }

    private static boolean isHidden(int flags, HideFlags flag)
    {
        // Returns true when the flag's mask bit is not set. Example: flags 3 with mask 1 gives 1,
        // so false; with mask 4 gives 0, so true.
        return (flags & flag.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack itemstack)
    {
        if (itemstack.v() != null)
        {
            // Type 99 accepts any numeric tag; a missing or non-numeric HideFlags entry counts as
            // 0, as does a null tag.
            return itemstack.v().b("HideFlags", 99) ? itemstack.v().h("HideFlags") : 0;
        } else
        {
            return 0;
        }
    }


    public static void addEnchantmentLore(List<Object> lore, NBTTagList tagList)
    {
        for (int i = 0; i < tagList.size(); ++i)
        {
            NBTTagCompound tag = tagList.a(i);
            // Looks up EnchantmentManager.b(tag) in BuiltInRegistries.g; an id not found there
            // adds no line, since ifPresent runs nothing.
            BuiltInRegistries.g.b(EnchantmentManager.b(tag)).ifPresent((e) ->
            {
                // The level passed to e.d comes from EnchantmentManager.a on the same tag.
                lore.add(ChatComponentUtils.a((IChatMutableComponent) e.d(EnchantmentManager.a(tag)), loreStyle));
            });
        }
    }

    @Override
    public String getNmsName(Material blockOrItemMaterial)
    {
        // Materials that are blocks go through the block lookup; all others go through the item
        // lookup.
        if (blockOrItemMaterial.isBlock())
        {
            return CraftMagicNumbers.getBlock(blockOrItemMaterial).f();
        } else
        {
            return CraftMagicNumbers.getItem(blockOrItemMaterial).a();
        }
    }

    @Override
    public List<Player> getTrackingPlayers(Entity e, boolean excludeSelf)
    {
        List<Player> otherPlayers = new ArrayList<>();
        // How to get entity's tracking list
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) e.getWorld()).getHandle().k().a.K.get(e.getEntityId());
        if (tracker != null)
        {
            for (ServerPlayerConnection connection : tracker.f)
            {
                // Each tracking connection is turned back into its Bukkit player.
                otherPlayers.add(connection.p().getBukkitEntity());
            }
        }
        // The entity itself is added only when excludeSelf is false and it is a Player.
        if (!excludeSelf && e instanceof Player)
        {
            otherPlayers.add((Player) e);
        }

        return otherPlayers;
    }

    @Override
    public void sendGameTestMarker(Player player, Location location, int color, int durationMs, String label)
    {
        // The location is cut to block coordinates; the payload takes the label before the
        // duration, the reverse of this method's parameters.
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(new GameTestAddMarkerDebugPayload(new BlockPosition(
                location.getBlockX(), location.getBlockY(), location.getBlockZ()), color, label, durationMs));
        ((CraftPlayer) player).getHandle().c.b(packet);

    }

    @Override
    public void clearGameTestMarkers(Player player)
    {
        ClientboundCustomPayloadPacket packet = new ClientboundCustomPayloadPacket(new GameTestClearMarkersDebugPayload());
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    @Override
    public float getAbsorptionAmount(LivingEntity entity)
    {
        // Reads field aU from the EntityLiving handle.
        return ((EntityLiving) ((CraftEntity) entity).getHandle()).aU;
    }


    @Override
    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        // Any object that isn't an Adventure Component, null included, gives null.
        if (componentAdvObj instanceof net.kyori.adventure.text.Component componentAdv)
        {
            return PaperAdventure.asVanilla(componentAdv);
        }
        return null;
    }

    @Override
    public void sendPacketArray(Player player, Object[] packetArray)
    {
        // The cast needs the array's runtime type to be Packet[] or a subtype; a plain Object[]
        // throws ClassCastException even if it holds packets.
        sendPackets(player, (Packet[]) packetArray);
    }

    @Override
    public void sendPacketObject(Player player, Object packetObj)
    {
        sendPacket(player, (Packet<?>) packetObj);
    }


    @Override
    public void sendSerializedObject(Player player, Object object)
    {
        // The object must be a PacketDataSerializer; going through sendRawPacket means
        // disconnected players are skipped.
        PacketDataSerializer serializer = (PacketDataSerializer) object;
        sendRawPacket(player, serializer);
    }

}
