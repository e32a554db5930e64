/*
 * Sends packets for the v1_16_R3 server internals and prepares items for display. Plain NMS
 * packets go through the player's PlayerConnection, ready-made buffers are written on the Netty
 * channel at the "encoder" context, and tracker broadcasts use the entity's entry in
 * PlayerChunkMap. The Object-typed PacketSender methods cast their arguments and forward to these
 * typed helpers. copyItem rebuilds an item's name, enchantments, existing lore, attribute
 * modifiers and unbreakable line as lore, then sets HideFlags to 127. sendItemPacket edits a
 * ProtocolLib packet so its HEAD pair carries a given item.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.ComponentUtils;
import dev.lone.cosmeticscore.nms.packet.PacketSender;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.server.v1_16_R3.AttributeBase;
import net.minecraft.server.v1_16_R3.AttributeModifier;
import net.minecraft.server.v1_16_R3.ChatComponentText;
import net.minecraft.server.v1_16_R3.ChatComponentUtils;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.ChatModifier;
import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.EnchantmentManager;
import net.minecraft.server.v1_16_R3.Entity;
import net.minecraft.server.v1_16_R3.EntityPlayer;
import net.minecraft.server.v1_16_R3.EnumChatFormat;
import net.minecraft.server.v1_16_R3.EnumItemSlot;
import net.minecraft.server.v1_16_R3.EnumMonsterType;
import net.minecraft.server.v1_16_R3.GenericAttributes;
import net.minecraft.server.v1_16_R3.IChatBaseComponent;
import net.minecraft.server.v1_16_R3.IChatMutableComponent;
import net.minecraft.server.v1_16_R3.IRegistry;
import net.minecraft.server.v1_16_R3.MathHelper;
import net.minecraft.server.v1_16_R3.MinecraftKey;
import net.minecraft.server.v1_16_R3.NBTTagCompound;
import net.minecraft.server.v1_16_R3.NBTTagList;
import net.minecraft.server.v1_16_R3.NBTTagString;
import net.minecraft.server.v1_16_R3.Packet;
import net.minecraft.server.v1_16_R3.PacketDataSerializer;
import net.minecraft.server.v1_16_R3.PacketPlayOutOpenWindow;
import net.minecraft.server.v1_16_R3.PacketPlayOutTitle;
import net.minecraft.server.v1_16_R3.PlayerChunkMap;
import net.minecraft.server.v1_16_R3.PlayerConnection;
import net.minecraft.server.v1_16_R3.World;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_16_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_16_R3 implements PacketSender
{
    /**
     * Modifiers carrying these two UUIDs get entityPlayer's own attribute value added in copyItem
     * and are written in the "equals" form.
     */
    protected final static UUID attackDamageUuid = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected final static UUID attackSpeedUuid = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    
    /**
     * A styled empty component normalized to a String; copyItem adds it as a raw lore line before
     * each slot's modifier heading.
     */
    static String loreSeparator = ComponentUtils.normalizeComponent(ComponentUtils.normalizeComponent("").style(ComponentUtils.defaultStyle));
    /**
     * One shared component instance, appended by copyItem whenever the Unbreakable tag is true.
     */
    static IChatMutableComponent unbreakableText = new ChatMessage("item.unbreakable").a(EnumChatFormat.BLUE);
    /**
     * Passed to ChatComponentUtils.a with the name, enchantment, heading and modifier lines; the
     * unbreakable line and the separator do not get it.
     */
    private final static ChatModifier loreStyle =
        ChatModifier.a.setColor(EnumChatFormat.DARK_PURPLE).setItalic(false);
    
    /**
     * Writes an already built buffer onto the player's Netty channel; nothing is sent when the
     * network manager is missing or disconnected.
     */
    public void sendSerialized(Player player, PacketDataSerializer ds)
    {
        PlayerConnection nmsChannel = ((CraftPlayer) player).getHandle().playerConnection;
        if (nmsChannel.networkManager == null
                || !nmsChannel.networkManager.isConnected())
        {
            return;
        }
        ChannelHandlerContext ctx;
        // The "encoder" context is looked up once per player and cached in playerData; writing
        // from a context passes data only to the handlers before it, so the encoder itself is
        // skipped and the bytes go out as given.
        if (!playerData.containsKey(player))
        {
            ctx = nmsChannel.networkManager.channel.pipeline().context("encoder");
            playerData.put(player, ctx);
        }
        else ctx = (ChannelHandlerContext) playerData.get(player);
        if (ctx != null) ctx.writeAndFlush(ds);
    }
    
    public void sendPacket(Player player, Packet packet)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().playerConnection;
        // A null connection turns the send into a no-op.
        if (playerConnection != null)
        {
            playerConnection.sendPacket(packet);
        }
    }
    
    public void sendPackets(Player player, Packet... packets)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().playerConnection;
        if (playerConnection != null)
        {
            for (Packet packet : packets)
            {
                playerConnection.sendPacket(packet);
            }
        }
    }
    
    /**
     * The tracker entry is found by the entity's id in trackedEntities; an untracked entity gets
     * no broadcast through this path.
     */
    public void sendToTrackers(Entity nmsEntity, Packet nmsPacket, boolean excludeSelf)
    {
        PlayerChunkMap.EntityTracker etw = ((ChunkProviderServer) nmsEntity.world.getChunkProvider()).playerChunkMap.trackedEntities.get(nmsEntity.getId());
        if (etw != null)
        {
            etw.broadcast(nmsPacket);
        }
        // The entity's own client also gets the packet only when excludeSelf is false and it is an
        // EntityPlayer with a connection, so a non-player entity only ever gets the broadcast.
        if (!excludeSelf && nmsEntity instanceof EntityPlayer && ((EntityPlayer) nmsEntity).playerConnection != null)
        {
            ((EntityPlayer) nmsEntity).playerConnection.sendPacket(nmsPacket);
        }
    }
    
    @Override
    public void forgetPlayer(Player player)
    {
        PacketSender.super.forgetPlayer(player);
    }
    
    @Override
    public int getContainerId(Player player) { return ((CraftPlayer) player).getHandle().activeContainer.windowId; }
    
    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack item)
    {
        // Field 1 of the ProtocolLib packet is read as the list of slot/item pairs.
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list =
            (List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>>) packet.getModifier().read(1);
        // Edits go to a fresh ArrayList, so the list read from the packet is never changed in
        // place and an unmodifiable source list still works.
        List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> list2 = new ArrayList<>(list);
        // Only the first HEAD pair is removed and the new one is appended last, so [HEAD, CHEST]
        // becomes [CHEST, HEAD with item].
        for (int i = 0; i < list2.size(); i++)
        {
            if (list2.get(i).getFirst() == EnumItemSlot.HEAD)
            {
                list2.remove(i);
                break;
            }
        }
        list2.add(new Pair<>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(item)));
        packet.getModifier().write(1, list2);
    }
    
    @Override
    public void sendMessagePacket(Player player, Component message)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // Reopens the current window with its own id and type but a new title from the Adventure
        // component; updateInventory then has Bukkit resend the contents.
        PacketPlayOutOpenWindow pw = new PacketPlayOutOpenWindow(entityPlayer.activeContainer.windowId,
            entityPlayer.activeContainer.getType(), (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(message));
        entityPlayer.playerConnection.sendPacket(pw);
        player.updateInventory();
    }
    
    @Override
    public void sendTitlePacket(Player player, int ticksFadeIn, int ticksStay, int ticks, Component titleComponent)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        if (entityPlayer.playerConnection == null)
        {
            return;
        }
        // The timing packet goes first, then the title text; with no connection neither is sent.
        entityPlayer.playerConnection.sendPacket(new PacketPlayOutTitle(ticksFadeIn, ticksStay, ticks));
        entityPlayer.playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE,
            (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(titleComponent)));
    }
    
    /**
     * No state id is tracked here; the result is 0 for any player.
     */
    @Override
    public int getStateId(Player player) { return 0; }
    
    @Override
    public ItemStack copyItem(Player player, ItemStack item)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.server.v1_16_R3.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);
        // Holds both components and raw Strings; the loop near the end turns each kind into an NBT
        // string.
        List lines = new ArrayList();
        // The first line is the item name, passed through a(nmsItem.v().e) and loreStyle.
        lines.add(ChatComponentUtils.a(nmsItem.getName().mutableCopy().a(nmsItem.v().e), loreStyle));
        // 0 when there is no tag or no numeric HideFlags, so no section below is skipped for its
        // flag.
        int hideFlags = getHideFlags(nmsItem);
        if (nmsItem.hasTag())
        {
            // hasHideFlag is true when the flag's bit is clear, so enchantments are listed only
            // when not hidden, and their tag is removed once copied into lore.
            if (hasHideFlag(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.ENCHANTMENTS))
            {
                addEnchantmentLore(lines, nmsItem.getEnchantments());
                nmsItem.removeTag("Enchantments");
            }
            
            // NBT type 10 is a compound, 9 a list and 8 a string: only a Lore list of strings is
            // copied, each entry as its stored String.
            if (nmsItem.getTag().hasKeyOfType("display", 10))
            {
                NBTTagCompound display = nmsItem.getTag().getCompound("display");
                if (display.d("Lore") == 9)
                {
                    NBTTagList lore = display.getList("Lore", 8);
                    for (int i = 0; i < lore.size(); i++)
                    {
                        lines.add(lore.getString(i));
                    }
                }
            }
        }
        
        //Modifiers
        if (hasHideFlag(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.MODIFIERS))
        {
            // Each slot with a non-empty modifier map gets a separator line and an
            // "item.modifiers.<slot>" heading before its lines; slots with none add nothing.
            EnumItemSlot[] slots = EnumItemSlot.values();
            for (EnumItemSlot slot : slots)
            {
                Multimap<AttributeBase, AttributeModifier> map = nmsItem.a(slot);
                if (!map.isEmpty())
                {
                    lines.add(loreSeparator);
                    lines.add(ChatComponentUtils.a(new ChatMessage("item.modifiers." + slot.getSlotName()).a(EnumChatFormat.GRAY), loreStyle));
                    for (Map.Entry entry : map.entries())
                    {
                        AttributeModifier value = (AttributeModifier) entry.getValue();
                        double amount = value.getAmount();
                        boolean isMainHand = false;
                        // For the two known UUIDs, entityPlayer.c(ATTACK_DAMAGE) plus
                        // EnchantmentManager.a(nmsItem, UNDEFINED), or
                        // entityPlayer.c(ATTACK_SPEED), is added to the amount before formatting.
                        if (entityPlayer != null)
                        {
                            if (attackDamageUuid.equals(value.getUniqueId()))
                            {
                                amount += entityPlayer.c(GenericAttributes.ATTACK_DAMAGE);
                                amount += EnchantmentManager.a(nmsItem, EnumMonsterType.UNDEFINED);
                                isMainHand = true;
                            }
                            else if (attackSpeedUuid.equals(value.getUniqueId()))
                            {
                                amount += entityPlayer.c(GenericAttributes.ATTACK_SPEED);
                                isMainHand = true;
                            }
                        }
                        double d1;
                        // Multiply operations show as a percent, so 0.15 becomes 15; additive
                        // knockback resistance is scaled by 10, so 0.1 becomes 1; other additive
                        // amounts stay as they are.
                        if (value.getOperation() == AttributeModifier.Operation.MULTIPLY_BASE ||
                            value.getOperation() == AttributeModifier.Operation.MULTIPLY_TOTAL)
                        {
                            d1 = amount * 100.0D;
                        }
                        else
                        {
                            if (entry.getKey().equals(GenericAttributes.KNOCKBACK_RESISTANCE))
                            {
                                d1 = amount * 10.0D;
                            }
                            else
                            {
                                d1 = amount;
                            }
                        }
                        IChatMutableComponent attrComp = null;
                        // Main-hand totals use the "equals" key in dark green; otherwise positive
                        // amounts use "plus" in blue and negative ones "take" in red with the sign
                        // flipped, so -2 shows as 2.
                        if (isMainHand)
                        {
                            attrComp = ChatComponentUtils.a(new ChatComponentText(" ")
                                .addSibling(new ChatMessage("attribute.modifier.equals." + value.getOperation().a(),
                                    net.minecraft.server.v1_16_R3.ItemStack.c.format(d1),
                                    new ChatMessage(((AttributeBase) entry.getKey()).getName()))).a(EnumChatFormat.DARK_GREEN), loreStyle);
                        }
                        else if (amount > 0.0D)
                        {
                            attrComp = ChatComponentUtils.a(new ChatMessage("attribute.modifier.plus." + value.getOperation().a(),
                                net.minecraft.server.v1_16_R3.ItemStack.c.format(d1),
                                new ChatMessage(((AttributeBase) entry.getKey()).getName())).a(EnumChatFormat.BLUE), loreStyle);
                        }
                        else if (amount < 0.0D)
                        {
                            attrComp = ChatComponentUtils.a(new ChatMessage("attribute.modifier.take." + value.getOperation().a(),
                                net.minecraft.server.v1_16_R3.ItemStack.c.format(d1 * -1.0D),
                                new ChatMessage(((AttributeBase) entry.getKey()).getName())).a(EnumChatFormat.RED), loreStyle);
                        }
                        // An amount of exactly 0 outside the main-hand case yields no line.
                        if (attrComp != null)
                        {
                            lines.add(attrComp);
                        }
                    }
                }
            }
        }
        // Needs both a tag and the UNBREAKABLE bit clear in hideFlags.
        if (nmsItem.hasTag() && hasHideFlag(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.UNBREAKABLE))
        {
            if (nmsItem.getTag().getBoolean("Unbreakable"))
            {
                lines.add(unbreakableText);
            }
        }
        
        // Components go through ChatSerializer.a into NBTTagString, Strings from the old lore or
        // the separator go in unchanged, and any other object is dropped.
        NBTTagList nmsList = new NBTTagList();
        for (Object obj : lines)
        {
            if (obj instanceof IChatBaseComponent)
            {
                nmsList.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) obj)));
            }
            else if (obj instanceof String)
            {
                nmsList.add(NBTTagString.a((String) obj));
            }
        }
        nmsItem.a("display").set("Lore", nmsList);
        // 127 sets the low seven bits, so hasHideFlag on the returned copy is false for each flag
        // whose bit lies among them.
        nmsItem.getTag().setInt("HideFlags", 127);
        
        return CraftItemStack.asBukkitCopy(nmsItem);
    }
    
    /**
     * Despite the name, true means the flag's bit is clear: flags 0 gives true, and flags equal to
     * hideFlag.a() gives false.
     */
    private static boolean hasHideFlag(int flags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags hideFlag)
    {
        return (flags & hideFlag.a()) == 0;
    }
    
    private int getHideFlags(net.minecraft.server.v1_16_R3.ItemStack nmsItem)
    {
        // Type 99 matches any numeric NBT tag, so a HideFlags stored as a byte or short is read
        // too.
        return (!nmsItem.hasTag() || !nmsItem.getTag().hasKeyOfType("HideFlags", 99)) ? 0 : nmsItem.getTag().getInt("HideFlags");
    }
    
    /**
     * Ids the registry does not know are skipped because the Optional is empty; lvl is clamped to
     * 0..255, so 300 shows as 255 and -1 as 0.
     */
    public static void addEnchantmentLore(List lore, NBTTagList enchList)
    {
        for (int j = 0; j < enchList.size(); ++j)
        {
            NBTTagCompound nbtTagCompound1 = enchList.getCompound(j);
            IRegistry.ENCHANTMENT.getOptional(MinecraftKey.a(nbtTagCompound1.getString("id")))
                .ifPresent((enchantment) -> lore.add(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(MathHelper.clamp(nbtTagCompound1.getInt("lvl"), 0, 255)), loreStyle)));
        }
    }
    
    @Override
    public String getItemKey(Material bukkitMaterial)
    {
        // Blocks use the block's description id; other materials use the item's
        // getOrCreateDescriptionId.
        if (bukkitMaterial.isBlock())
        {
            return CraftMagicNumbers.getBlock(bukkitMaterial).getDescriptionId();
        }
        return CraftMagicNumbers.getItem(bukkitMaterial).getOrCreateDescriptionId();
    }
    
    @Override
    public List<Player> getTrackers(org.bukkit.entity.Entity entity, boolean excludeSelf)
    {
        // Collects the Bukkit players in the tracker entry's trackedPlayers; an untracked entity
        // gives an empty list unless the entity itself is added below.
        List<Player> trackers = new ArrayList<>();
        World world = ((CraftWorld) entity.getWorld()).getHandle();
        PlayerChunkMap.EntityTracker trackerEntry = ((ChunkProviderServer) world.getChunkProvider()).
            playerChunkMap.trackedEntities.get(entity.getEntityId());
        if (trackerEntry != null)
        {
            Set<EntityPlayer> tracked = trackerEntry.trackedPlayers;
            for (EntityPlayer entityPlayer : tracked)
            {
                trackers.add(entityPlayer.getBukkitEntity());
            }
        }
        // The entity itself is added when excludeSelf is false and it is a Player.
        if (!excludeSelf && entity instanceof Player)
        {
            trackers.add((Player) entity);
        }
        return trackers;
    }
    
    @Override
    public void sendPacketTo(Object to, Object packet, boolean excludeSelf)
    {
        // Both arguments must already be NMS objects; a wrong type fails the cast.
        sendToTrackers((Entity) to, (Packet) packet, excludeSelf);
    }
    
    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The array must be a Packet[] at runtime, since an Object[] holding packets fails the
        // cast; the cast also selects the Packet varargs overload instead of this method.
        sendPackets(player, (Packet[]) packets);
    }
    
    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        // The cast picks sendPacket(Player, Packet); without it the call would resolve to the
        // Object overload below and go down the serialized-buffer path.
        sendPacket(player, (Packet) packet);
    }
    
    @Override
    public void sendPacket(Player player, Object packet)
    {
        // Unlike sendRawPacket, this overload expects a PacketDataSerializer and writes it through
        // sendSerialized.
        sendSerialized(player, (PacketDataSerializer) packet);
    }
}
