/*
 * Re-renders an item's tooltip into plain lore lines and sends raw packets to players, for one
 * server build. The packet senders all unwrap the Bukkit player to its server handle and write
 * either to the player connection or straight into the Netty pipeline. The untyped overloads at
 * the end cast their arguments and forward to the typed senders. addTooltipLore rebuilds a
 * tooltip-like list of lines, stores it as the item's Lore and sets HideFlags. It uses the static
 * lore style and modifier ids and the two private flag helpers. The remaining methods are thin
 * reads or conversions against the player, entity, world or material handles.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ComponentConverter;
import dev.lone.cosmeticscore.nms.packet.IPackets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.channel.ChannelHandlerContext;
import io.papermc.paper.adventure.PaperAdventure;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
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
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_17_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_17_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_17_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_17_R1.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_17_R1 implements IPackets
{

    /**
     * Style merged into every parsed lore line in addTooltipLore: color EnumChatFormat.f with
     * italic explicitly turned off.
     */
    private static final ChatModifier loreStyle = ChatModifier.a.setColor(EnumChatFormat.f).setItalic(false);
    /**
     * Compared with each attribute modifier's unique id in addTooltipLore; a match (with this one
     * or the next id) folds the player's own attribute value into the shown amount.
     */
    protected static final UUID attackDamageModifierId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID attackSpeedModifierId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    /**
     * Writes an already-serialized buffer into the player's channel, only while the connection's a
     * field is set and reports isConnected().
     */
    public void sendSerializedPacket(Player player, PacketDataSerializer packet)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        PlayerConnection playerConnection = entityPlayer.b;
        if (playerConnection.a != null && playerConnection.a.isConnected())
        {
            // The netty "encoder" context of each player is cached after the first lookup
            ChannelHandlerContext encoder;
            // The looked-up context is stored even when the lookup returns null, so later calls
            // take the else branch and reuse that stored value.
            if (!encoderContexts.containsKey(player))
            {
                encoder = playerConnection.a.k.pipeline().context("encoder");
                encoderContexts.put(player, encoder);
            } else
            {
                encoder = (ChannelHandlerContext) encoderContexts.get(player);
            }
            if (encoder != null)
            {
                // Writing from the encoder's own context starts at the next outbound handler
                // toward the head, as Netty defines, so the encoder itself does not run on this
                // already-encoded buffer.
                encoder.writeAndFlush(packet);
            }
        }
    }

    public void sendNmsPacket(Player player, Packet packet)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        PlayerConnection playerConnection = entityPlayer.b;
        // Nothing is sent when the handle has no connection.
        if (playerConnection != null)
            playerConnection.sendPacket(packet);
    }

    public void sendNmsPackets(Player player, Packet... packets)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        PlayerConnection playerConnection = entityPlayer.b;
        // Packets go out one at a time, in array order.
        if (playerConnection != null)
            for (Packet pkt : packets)
                playerConnection.sendPacket(pkt);
    }

    @Override
    public void refreshInventory(Player player)
    {
        IPackets.super.refreshInventory(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        return entityPlayer.bV.j;
    }

    @Override
    public void setOffhandItem(PacketContainer equipmentPacket, ItemStack offhandItem)
    {
        // Field 1 of the equipment packet holds the list of slot and item pairs. It is copied so
        // the list read from the packet is not changed in place.
        List currentList = ((List) equipmentPacket.getModifier().read(1));
        List newList = new ArrayList(currentList);
        for (int i = 0; i < newList.size(); i++)
        {
            Pair o = (Pair) newList.get(i);
            // Only the first pair for EnumItemSlot.f is removed. The break stops the loop before
            // the shifted indices matter; if no such pair exists, the new one is simply appended.
            if (o.getFirst() == EnumItemSlot.f)
            {
                newList.remove(i);
                break;
            }
        }
        // The Bukkit item is copied into a server item before being paired with the slot.
        newList.add(new Pair(EnumItemSlot.f, CraftItemStack.asNMSCopy(offhandItem)));
        equipmentPacket.getModifier().write(1, newList);
    }

    @Override
    public void openWindowWithTitle(Player bukkitPlayer, Component component)
    {
        EntityPlayer player = ((CraftPlayer) bukkitPlayer).getHandle();
        // Reuses the id and type of the handle's current container, so only the title differs from
        // the window already open. updateInventory then resends the inventory.
        PacketPlayOutOpenWindow paperSizePacket = new PacketPlayOutOpenWindow(player.bV.j, player.bV.getType(), (IChatBaseComponent) ComponentConverter.convert(component));
        player.b.sendPacket(paperSizePacket);
        bukkitPlayer.updateInventory();
    }

    @Override
    public void sendTitle(Player bukkitPlayer, int fadeIn, int stay, int fadeOut, Component component)
    {
        EntityPlayer p = ((CraftPlayer) bukkitPlayer).getHandle();
        // Sends nothing to a handle without a connection. The timing packet is sent before the
        // text packet.
        if (p.b == null)
            return;
        p.b.sendPacket(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        p.b.sendPacket(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentConverter.convert(component)));
    }

    @Override
    public int incrementContainerStateId(Player bukkitPlayer)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) bukkitPlayer).getHandle();
        int stateId = entityPlayer.bV.incrementStateId();
        return stateId;
    }

    @Override
    public ItemStack addTooltipLore(Player player, ItemStack bukkitItemStack)
    {
        // Lines are gathered in the order they are added below: name, item-specific lines,
        // enchantments, dye color, lore, attribute modifiers, unbreakable. They are then written
        // as the item's Lore.
        TooltipFlag tooltipflag = TooltipFlag.a.a;
        EntityPlayer entityplayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItemStack);
        List<IChatBaseComponent> hideLore = Lists.newArrayList();
        // The first line is an empty text with the item name as a sibling, styled from
        // nmsStack.z().e; a custom name also gets EnumChatFormat.u.
        IChatMutableComponent ichatmutablecomponent = (new ChatComponentText("")).addSibling(nmsStack.getName()).a(nmsStack.z().e);
        if (nmsStack.hasName())
            ichatmutablecomponent.a(EnumChatFormat.u);
        hideLore.add(ichatmutablecomponent);
        // Every visibility check below uses the flags read here, before HideFlags is overwritten
        // near the end.
        int flags = getHideFlags(nmsStack);

        if (isFlagVisible(flags, HideFlags.f))
            nmsStack.getItem().a(nmsStack, entityplayer == null ? null : entityplayer.t, hideLore, tooltipflag);
        if (nmsStack.hasTag())
        {
            //"Enchants"
            if (isFlagVisible(flags, HideFlags.a))
            {
                // Enchantment lines are appended, then the Enchantments tag is removed from the
                // stack.
                net.minecraft.world.item.ItemStack.a(hideLore, nmsStack.getEnchantments());
                nmsStack.removeTag("Enchantments");
            }
            if (nmsStack.getTag().hasKeyOfType("display", 10))
            {
                NBTTagCompound nbttagcompound = nmsStack.getTag().getCompound("display");
                // tooltipflag.a() picks between the hex form and the plain dyed line. For example,
                // color 16711680 formats as "#FF0000".
                if (isFlagVisible(flags, HideFlags.g) && nbttagcompound.hasKeyOfType("color", 99))
                    if (tooltipflag.a())
                        hideLore.add((new ChatMessage("item.color", new Object[]{String.format("#%06X", nbttagcompound.getInt("color"))})).a(EnumChatFormat.h));
                    else
                        hideLore.add((new ChatMessage("item.dyed")).a(new EnumChatFormat[]{EnumChatFormat.h, EnumChatFormat.u}));
                NBTTagList nbttaglist1;
                int j;
                // Once VanillaLore exists, it is the source instead of Lore. The Lore tag is
                // replaced with generated lines below, so a second call on the returned item still
                // starts from the original lore, not from the lines made by the first call.
                if (nbttagcompound.d("VanillaLore") == 9)
                {
                    nbttaglist1 = nbttagcompound.getList("VanillaLore", 8);
                    for (j = 0; j < nbttaglist1.size(); j++)
                    {
                        String s = nbttaglist1.getString(j);
                        try
                        {
                            // Each stored string is parsed as JSON text; a null result is skipped,
                            // and a parsed line gets loreStyle merged in.
                            IChatMutableComponent iChatMutableComponent = IChatBaseComponent.ChatSerializer.a(s);
                            if (iChatMutableComponent != null)
                                hideLore.add(ChatComponentUtils.a(iChatMutableComponent, loreStyle));
                        } catch (Exception ex)
                        {
                            // A parse failure removes the source key from display, but the loop
                            // keeps reading the list it already fetched, so later entries are
                            // still parsed.
                            nbttagcompound.remove("VanillaLore");
                        }
                    }
                } else if (nbttagcompound.d("Lore") == 9)
                {
                    nbttaglist1 = nbttagcompound.getList("Lore", 8);
                    // The original Lore is saved as VanillaLore before Lore is overwritten later
                    // in this method.
                    nbttagcompound.set("VanillaLore", nbttaglist1.clone());
                    for (j = 0; j < nbttaglist1.size(); j++)
                    {
                        String s = nbttaglist1.getString(j);
                        try
                        {
                            IChatMutableComponent iChatMutableComponent = IChatBaseComponent.ChatSerializer.a(s);
                            if (iChatMutableComponent != null)
                                hideLore.add(ChatComponentUtils.a(iChatMutableComponent, loreStyle));
                        } catch (Exception ex)
                        {
                            nbttagcompound.remove("Lore");
                        }
                    }
                }
            }
        }
        // For each slot with modifiers, adds a header line ("item.modifiers." plus the slot name)
        // and then one line per modifier.
        if (isFlagVisible(flags, HideFlags.b))
            for (EnumItemSlot enumitemslot : EnumItemSlot.values())
            {
                Multimap<AttributeBase, AttributeModifier> multimap = nmsStack.a(enumitemslot);
                if (!multimap.isEmpty())
                {
                    hideLore.add(ChatComponentText.d);
                    hideLore.add((new ChatMessage("item.modifiers." + enumitemslot.getSlotName())).a(EnumChatFormat.h));
                    for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries())
                    {
                        AttributeModifier attributemodifier = entry.getValue();
                        double d0 = attributemodifier.getAmount();
                        boolean flag = false;
                        if (entityplayer != null)
                            if (attackDamageModifierId.equals(attributemodifier.getUniqueId()))
                            {
                                // For the two known ids, the player's attribute value (plus, for
                                // the damage id, the EnchantmentManager bonus for this stack) is
                                // added to the modifier amount. For example, 5.0 plus a player
                                // value of 1.0 shows as 6 with the "equals" key.
                                d0 += entityplayer.c(GenericAttributes.f) + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
                                flag = true;
                            } else if (attackSpeedModifierId.equals(attributemodifier.getUniqueId()))
                            {
                                d0 += entityplayer.c(GenericAttributes.h);
                                flag = true;
                            }
                        double d4;
                        // Operations b and c are shown multiplied by 100, so 0.15 reads as 15.
                        // Attribute GenericAttributes.c is multiplied by 10, and the rest are
                        // shown as they are.
                        if (attributemodifier.getOperation() == AttributeModifier.Operation.b || attributemodifier.getOperation() == AttributeModifier.Operation.c)
                            d4 = d0 * 100.0D;
                        else if (entry.getKey().equals(GenericAttributes.c))
                            d4 = d0 * 10.0D;
                        else
                            d4 = d0;
                        // Adjusted entries use the "equals" key. Other entries use "plus" or
                        // "take" by the sign of d0, with "take" negating the number so -2 prints
                        // as 2. An unadjusted zero amount adds no line.
                        if (flag)
                            hideLore.add((new ChatComponentText(" ")).addSibling(new ChatMessage("attribute.modifier.equals." + attributemodifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d4), new ChatMessage(((AttributeBase) entry.getKey()).getName())})).a(EnumChatFormat.c));
                        else if (d0 > 0.0D)
                            hideLore.add((new ChatMessage("attribute.modifier.plus." + attributemodifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d4), new ChatMessage(((AttributeBase) entry.getKey()).getName())})).a(EnumChatFormat.j));
                        else if (d0 < 0.0D)
                            hideLore.add((new ChatMessage("attribute.modifier.take." + attributemodifier.getOperation().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(d4 * -1.0D), new ChatMessage(((AttributeBase) entry.getKey()).getName())})).a(EnumChatFormat.m));
                    }
                }
            }
        //"Indestrutivel na lore."
        if (nmsStack.hasTag() && isFlagVisible(flags, HideFlags.c) && nmsStack.getTag().getBoolean("Unbreakable"))
            hideLore.add((new ChatMessage("item.unbreakable")).a(EnumChatFormat.j));
        // Each collected line is serialized back to a JSON string, and the new list replaces
        // display.Lore.
        NBTTagList nbtTagList = new NBTTagList();
        for (IChatBaseComponent text : hideLore)
            nbtTagList.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a(text)));
        NBTTagCompound display = nmsStack.a("display");
        display.set("Lore", nbtTagList);

        //"Demais Hides."
        nmsStack.getTag().setInt("HideFlags", 127);
        ItemStack r = CraftItemStack.asBukkitCopy(nmsStack);
        if (nmsStack.hasEnchantments())
        {
            int respiracao = r.getEnchantmentLevel(Enchantment.WATER_WORKER);
            if (respiracao > 0)
            {
                for (Enchantment e : r.getEnchantments().keySet())
                    r.removeEnchantment(e);
                r.addUnsafeEnchantment(Enchantment.WATER_WORKER, respiracao);
            }
        }

        // The returned copy is taken from nmsStack after Lore and HideFlags were written, so it
        // carries the generated lines.
        ItemStack tag = CraftItemStack.asBukkitCopy(nmsStack);
        return tag;
    }

    @Override
    public String getMaterialName(Material bukkitMaterial)
    {
        // Blocks and items are looked up through separate CraftMagicNumbers tables, so block
        // materials return the block's name and the others return the item's name.
        if (bukkitMaterial.isBlock())
            return CraftMagicNumbers.getBlock(bukkitMaterial).h();
        else
            return CraftMagicNumbers.getItem(bukkitMaterial).getName();
    }

    @Override
    public List getTrackingPlayers(Entity bukkitEntity, boolean includeSource)
    {
        List t = new ArrayList();
        // Finds the entity's tracker by entity id in the world chunk map; an entity with no
        // tracker adds no players from it.
        PlayerChunkMap.EntityTracker tracker = (PlayerChunkMap.EntityTracker) ((CraftWorld) bukkitEntity.getWorld()).getHandle().getChunkProvider().a.G.get(bukkitEntity.getEntityId());
        if (tracker != null) {
            for (ServerPlayerConnection conn : tracker.f) {
                // Each connection in tracker.f is mapped back to its Bukkit player.
                t.add(conn.d().getBukkitEntity());
            }
        }
        if (!includeSource && bukkitEntity instanceof Player) {
            t.add((Player) bukkitEntity);
        }
        return t;
    }

    @Override
    public float getAbsorptionAmount(LivingEntity livingEntity)
    {
        EntityLiving entity = (EntityLiving) ((CraftEntity) livingEntity).getHandle();
        return entity.aX;
    }

    @Nullable
    @Override
    public Object asVanilla(Object componentAdvObj)
    {
        // Only an adventure Component is converted, via Paper's own converter; any other object,
        // including null, returns null.
        if (componentAdvObj instanceof Component component)
        {
            return PaperAdventure.asVanilla(component);
        }
        return null;
    }

    private static boolean isFlagVisible(int flags, HideFlags hideFlags)
    {
        // A section is visible when its mask bit is clear. For example, with flags 3 and a mask of
        // 2, 3 & 2 = 2, so that section counts as hidden; flags 0 shows every section.
        return (flags & hideFlags.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack itemStack)
    {
        if (itemStack.getTag() != null)
            return !itemStack.hasTag() || !itemStack.getTag().hasKeyOfType("HideFlags", 99) ? 0 : itemStack.getTag().getInt("HideFlags");
        return 0;
    }

    // Untyped entry points of the interface, delegating to the typed NMS variants above
    @Override
    public void sendNmsPackets(Player player, Object[] packets)
    {
        // The array must really be a Packet[] at runtime; an Object[] that merely holds packets
        // fails this cast with ClassCastException.
        sendNmsPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendNmsPacket(Player player, Object packet)
    {
        // Any argument that is not a Packet throws ClassCastException here.
        sendNmsPacket(player, (Packet) packet);
    }

    @Override
    public void sendSerializedPacket(Player player, Object packet)
    {
        // The argument must be a PacketDataSerializer, or the cast throws ClassCastException.
        sendSerializedPacket(player, (PacketDataSerializer) packet);
    }

}
