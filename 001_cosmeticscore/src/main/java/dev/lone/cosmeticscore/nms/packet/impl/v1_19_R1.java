/*
 * Implements the same PacketSender operations against the v1_19_R1 server classes, with the
 * packet, tracker and title methods following the same casts and routes as v1_18_R2. copyItem is
 * the main difference. It builds the tooltip as serialized JSON strings instead of components,
 * appends existing Lore strings unchanged, and memoizes name, enchantment and modifier lines in
 * three static Guava caches shared by every instance. addItemName and addEnchantmentLore add to
 * the same string list that copyItem finally writes into display.Lore before setting HideFlags to
 * 127. The name cache and modifier cache drop entries ten minutes after writing, and the
 * enchantment cache after twenty.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.ComponentUtils;
import dev.lone.cosmeticscore.nms.packet.PacketSender;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lonelibs.net.kyori.adventure.platform.bukkit.MinecraftComponentSerializer;
import lonelibs.net.kyori.adventure.text.Component;

import net.minecraft.EnumChatFormat;
import net.minecraft.core.IRegistry;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.chat.ChatComponentUtils;
import net.minecraft.network.chat.ChatModifier;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.chat.IChatBaseComponent.ChatSerializer;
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
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R1.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_19_R1 implements PacketSender
{

    /**
     * Serialized empty text in ComponentUtils.defaultStyle, added as the blank line before each
     * slot's modifier lines.
     */
    static String loreHeader = ComponentUtils.normalizeComponent(Component.text("").style(ComponentUtils.defaultStyle));
    /** Used to speed up Enchant Lore serialization */
    static Cache<Integer, String> enchantCache = CacheBuilder.newBuilder().expireAfterWrite(20, TimeUnit.MINUTES).build();
    /** Used to speed up item name serialization */
    static Cache<Integer, String> nameCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    /** Used to speed up modifier lore serialization */
    static Cache<Integer, String> modifierCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    /**
     * Serialized once when the class loads and reused for every unbreakable item, so this line
     * never touches a cache.
     */
    static String unbreakableLore = ChatSerializer.a(net.minecraft.network.chat.IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j));

    /**
     * Modifiers carrying these ids get the player's matching attribute value added and use the
     * attribute.modifier.equals wording.
     */
    protected static final UUID ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID ATTACK_SPEED_UUID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    /**
     * Merged through ChatComponentUtils.a into every line this class serializes, including names,
     * enchantments, slot headers and modifiers.
     */
    private static final ChatModifier LORE_STYLE = ChatModifier.a.a(EnumChatFormat.f).b(false);

    public void sendPacket(Player player, PacketDataSerializer serializer)
    {
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;

        // Here the network manager is connection.b. Nothing is sent when it is null or b.h() is
        // false, and the encoder context is cached per player in playerData, with a cached null
        // context meaning nothing is written.
        if (connection.b != null && connection.b.h())
        {
            ChannelHandlerContext handler;
            if (!playerData.containsKey(player))
            {
                handler = (connection.b.m).pipeline().context("encoder");
                playerData.put(player, handler);
            }
            else
            {
                handler = (ChannelHandlerContext) playerData.get(player);
            }

            if (handler != null)
            {
                handler.writeAndFlush(serializer);
            }
        }
    }

    @Override
    public void sendPacket(Player player, Object serializer)
    {
        // Expects an already serialized PacketDataSerializer; Packet objects must go through
        // sendRawPacket instead, or the cast fails.
        sendPacket(player, (PacketDataSerializer) serializer);
    }

    @Override
    public void forgetPlayer(Player player)
    {
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The array must be a Packet[] at runtime, or this cast throws.
        sendPackets(player, (Packet[]) packets);
    }

    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;

        // A player without a connection is skipped; otherwise packets are queued in array order.
        if (connection != null)
        {
            for (Packet packet : packets)
            {
                connection.a(packet);
            }
        }
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        sendPacket(player, (Packet) packet);
    }

    public void sendPacket(Player player, Packet packet)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;

        // Queued through the connection's a(packet), with no effect when the player has no
        // connection.
        if (connection != null)
        {
            connection.a(packet);
        }
    }

    @Override
    public void sendPacketTo(Object object, Object serializer, boolean excludeSelf)
    {
        sendToTracking((Entity) object, (Packet) serializer, excludeSelf);
    }

    public void sendToTracking(Entity entity, Packet packet, boolean excludeSelf)
    {
        // Hands the packet to the chunk provider reached from entity.s.I(), through its a field;
        // the entity's own connection also receives it when excludeSelf is false.
        ChunkProviderServer chunkProvider = (ChunkProviderServer) entity.s.I();
        chunkProvider.a.a(entity, packet);

        if (!excludeSelf && entity instanceof EntityPlayer entityPlayer && entityPlayer.b != null)
        {
            entityPlayer.b.a(packet);
        }
    }

    @Override
    public int getContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bU.j;
    }

    @Override
    public void sendItemPacket(PacketContainer container, ItemStack item)
    {
        // Reads field index 1 of the packet as the slot/item pair list and copies it before
        // editing, then writes the copy back without sending anything.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) container.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newList = new ArrayList<>(list);
        // Only the first EnumItemSlot.f pair is removed, and the new one is appended, so [A, F, B]
        // becomes [A, B, F'].
        for (int i = 0; i < newList.size(); i++)
        {
            if (newList.get(i).getFirst() == EnumItemSlot.f)
            {
                newList.remove(i);
                break;
            }
        }

        newList.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        container.getModifier().write(1, newList);
    }

    @Override
    public void sendMessagePacket(Player bukkitPlayer, Component component)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) bukkitPlayer).getHandle();
        // Reopens the current container, reusing its id and type, with the component as the title;
        // updateInventory then resends its contents.
        PacketPlayOutOpenWindow packetPlayOutOpenWindow = new PacketPlayOutOpenWindow(entityPlayer.bU.j, entityPlayer.bU.a(), ((net.minecraft.network.chat.IChatBaseComponent) MinecraftComponentSerializer.get().serialize((Component) component)));
        entityPlayer.b.a(packetPlayOutOpenWindow);
        bukkitPlayer.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player bukkitPlayer, int fadeIn, int display, int fadeOut, Component component)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) bukkitPlayer).getHandle();
        // No packet is sent without a connection; the timing packet always precedes the text
        // packet.
        if (entityPlayer.b == null)
        {
            return;
        }
        entityPlayer.b.a((Packet<?>) new ClientboundSetTitlesAnimationPacket(fadeIn, display, fadeOut));
        entityPlayer.b.a((Packet<?>) new ClientboundSetTitleTextPacket(((net.minecraft.network.chat.IChatBaseComponent) MinecraftComponentSerializer.get().serialize((Component) component))));
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bU.k();
    }

    @Override
    public List getTrackers(org.bukkit.entity.Entity entity, boolean excludeSelf)
    {
        List<Player> trackers = new ArrayList<>();

        // The tracker is looked up by entity id in the chunk map's K map; an untracked entity
        // contributes no players.
        PlayerChunkMap.EntityTracker tracker = ((PlayerChunkMap.EntityTracker) ((CraftWorld) entity.getWorld()).getHandle().k().a.K.get(entity.getEntityId()));
        if (tracker != null)
        {
            for (ServerPlayerConnection connection : tracker.f)
            {
                trackers.add(connection.f().getBukkitEntity());
            }
        }

        // The entity itself is added only when excludeSelf is false and it is a player.
        if (!excludeSelf && entity instanceof Player)
        {
            trackers.add((Player) entity);
        }

        return trackers;
    }

    @Override
    public ItemStack copyItem(Player player, ItemStack bukkitItemStack)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack nmsStack = CraftItemStack.asNMSCopy(bukkitItemStack);
        // Lines are kept as JSON strings; null entries can enter this list and are dropped when
        // the NBT list is built.
        List<String> list = Lists.newArrayList();
        // Names are cached by their display name component and rarity, matching the key used in
        // addItemName.
        addItemName(bukkitItemStack, nmsStack, list, (String) nameCache.getIfPresent(Objects.hash(nmsStack.x(), nmsStack.B())));

        // hasHideFlag is true when the flag's bit is clear. For example, mask 4 with hideFlags 3
        // gives 3 & 4 = 0, so the section is included.
        int hideFlags = getHideFlags(nmsStack);
        // Enchantments and existing Lore are read only when t() is true, and the Enchantments tag
        // is removed only after its lines have been added.
        if (nmsStack.t())
        {
            if (hasHideFlag(hideFlags, HideFlags.a))
            {
                addEnchantmentLore(list, nmsStack.w());
                nmsStack.c("Enchantments");
            }

            if (nmsStack.u().b("display", 10))
            {
                NBTTagCompound displayTag = nmsStack.u().p("display");
                // Existing Lore strings are appended as stored: no hide-flag check, no LORE_STYLE
                // merge, and no VanillaLore copy.
                if (displayTag.d("Lore") == 9)
                {
                    NBTTagList nbttaglist = displayTag.c("Lore", 8);
                    for (int i = 0; i < nbttaglist.size(); i++)
                    {
                        list.add(nbttaglist.j(i));
                    }
                }
            }
        }

        if (hasHideFlag(hideFlags, HideFlags.b))
        {
            for (EnumItemSlot enumitemslot : EnumItemSlot.values())
            {
                Multimap<AttributeBase, AttributeModifier> multimap = nmsStack.a(enumitemslot);
                if (!multimap.isEmpty())
                {
                    list.add(loreHeader);
                    // Builds the slot header when the cache lookup misses, and stores the new line
                    // in modifierCache.
                    String slotMsg = (String) modifierCache.getIfPresent(enumitemslot.hashCode());
                    if (slotMsg == null)
                    {
                        slotMsg = ChatSerializer.a(ChatComponentUtils.a(net.minecraft.network.chat.IChatBaseComponent.c("item.modifiers." + enumitemslot.d()).a(EnumChatFormat.h), LORE_STYLE));
                        modifierCache.put(slotMsg.hashCode(), slotMsg);
                    }
                    list.add(slotMsg);

                    for (Map.Entry<AttributeBase, AttributeModifier> attributeBaseAttributeModifierEntry : multimap.entries())
                    {
                        AttributeModifier attributemodifier = attributeBaseAttributeModifierEntry.getValue();
                        double modifierValue = attributemodifier.d();
                        boolean flag = false;
                        // Damage example: a modifier of 5 plus player attribute f of 1 plus
                        // enchantment bonus 0 gives 6, shown with the equals key.
                        if (entityPlayer != null)
                        {
                            if (ATTACK_DAMAGE_UUID.equals(attributemodifier.a()))
                            {
                                modifierValue = modifierValue + entityPlayer.c(GenericAttributes.f) + EnchantmentManager.a(nmsStack, EnumMonsterType.a);
                                flag = true;
                            }
                            else if (ATTACK_SPEED_UUID.equals(attributemodifier.a()))
                            {
                                modifierValue += entityPlayer.c(GenericAttributes.h);
                                flag = true;
                            }
                        }

                        double displayValue;
                        // Operations other than b and c show the raw value, times 10 for
                        // GenericAttributes.c (0.5 becomes 5). Operations b and c are multiplied
                        // by 100, so 0.15 becomes 15.
                        if (attributemodifier.c() != AttributeModifier.Operation.b && attributemodifier.c() != AttributeModifier.Operation.c)
                        {
                            if (attributeBaseAttributeModifierEntry.getKey().equals(GenericAttributes.c))
                            {
                                displayValue = modifierValue * 10.0;
                            }
                            else
                            {
                                displayValue = modifierValue;
                            }
                        }
                        else
                        {
                            displayValue = modifierValue * 100.0;
                        }

                        // The lookup happens before a branch is chosen. A modifier of exactly 0
                        // that matches neither id takes no branch, so whatever the lookup
                        // returned, possibly null, is added.
                        String modifierLore = (String) modifierCache.getIfPresent(Objects.hash(attributemodifier.c().a(), displayValue, attributeBaseAttributeModifierEntry.getKey().c()));

                        if (flag)
                        {
                            if (modifierLore == null)
                            {
                                modifierLore = ChatSerializer.a(ChatComponentUtils.a(net.minecraft.network.chat.IChatBaseComponent.b(" ").b(net.minecraft.network.chat.IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(displayValue), net.minecraft.network.chat.IChatBaseComponent.c(attributeBaseAttributeModifierEntry.getKey().c()))).a(EnumChatFormat.c), LORE_STYLE));
                                modifierCache.put(modifierLore.hashCode(), modifierLore);
                            }
                        }
                        else if (modifierValue > 0.0)
                        {
                            if (modifierLore == null)
                            {
                                modifierLore = ChatSerializer.a(ChatComponentUtils.a(net.minecraft.network.chat.IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(displayValue), net.minecraft.network.chat.IChatBaseComponent.c(attributeBaseAttributeModifierEntry.getKey().c())).a(EnumChatFormat.j), LORE_STYLE));
                                modifierCache.put(modifierLore.hashCode(), modifierLore);
                            }
                        }
                        else if (modifierValue < 0.0)
                        {
                            // Negative values are flipped before formatting, so -2 appears as 2
                            // under the take key.
                            displayValue *= -1.0;
                            if (modifierLore == null)
                            {
                                modifierLore = ChatSerializer.a(ChatComponentUtils.a(net.minecraft.network.chat.IChatBaseComponent.a("attribute.modifier.take." + attributemodifier.c().a(), net.minecraft.world.item.ItemStack.c.format(displayValue), net.minecraft.network.chat.IChatBaseComponent.c(attributeBaseAttributeModifierEntry.getKey().c())).a(EnumChatFormat.m), LORE_STYLE));
                                modifierCache.put(modifierLore.hashCode(), modifierLore);
                            }
                        }

                        list.add(modifierLore);
                    }
                }
            }
        }

        // Requires all three: a tag, a clear HideFlags.c bit, and a true Unbreakable entry.
        if (nmsStack.t() && hasHideFlag(hideFlags, HideFlags.c) && nmsStack.u().q("Unbreakable"))
        {
            list.add(unbreakableLore);
        }


        NBTTagList nbttaglist1 = new NBTTagList();

        for (String s : list)
        {
            // Skips nulls that can come from the modifier lookup, so only strings reach the NBT
            // list.
            if (s == null) continue;
            nbttaglist1.add(NBTTagString.a(s));
        }

        // Replaces display.Lore on the copy, with the name as the first line, and sets HideFlags
        // to 127 (the low seven bits) before converting back to a Bukkit stack.
        nmsStack.a("display").a("Lore", nbttaglist1);
        nmsStack.u().a("HideFlags", 127);

        return CraftItemStack.asBukkitCopy(nmsStack);
    }

    @Override
    public String getItemKey(Material material)
    {
        if (material.isBlock())
        {
            // Blocks take their key from the NMS block's g(); every other material takes it from
            // the NMS item's a().
            return CraftMagicNumbers.getBlock(material).g();
        }

        return CraftMagicNumbers.getItem(material).a();
    }

    /**
     * Adds the pre-fetched name line, or on a miss serializes the display name x(), formatted with
     * B().e and merged with LORE_STYLE, then stores it in nameCache.
     */
    private void addItemName(ItemStack bukkitItemStack, net.minecraft.world.item.ItemStack srcNmsStack, List<String> list, String itemNamePreCache)
    {
        if (itemNamePreCache == null)
        {
            itemNamePreCache = ChatSerializer.a(ChatComponentUtils.a(net.minecraft.network.chat.IChatBaseComponent.h().b(srcNmsStack.x()).a(srcNmsStack.B().e), LORE_STYLE));
            // Same key as the lookup: display name component and rarity
            int cacheKey = Objects.hash(srcNmsStack.x(), srcNmsStack.B());
            nameCache.put(cacheKey, itemNamePreCache);
        }

        list.add(itemNamePreCache);
    }

    private static boolean hasHideFlag(int i, HideFlags hideFlag)
    {
        // True when none of the flag's mask bits are set in i.
        return (i & hideFlag.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack nmsStack)
    {
        // Returns 0, which shows every section, when there is no tag or when HideFlags fails the
        // type-99 check; unlike v1_18_R2, it does not also require s().
        return (nmsStack.u() == null || !nmsStack.u().b("HideFlags", 99)) ? 0 : nmsStack.u().h("HideFlags");
    }

    /**
     * Adds one serialized line for each entry in nbttaglist whose id resolves through IRegistry.W;
     * entries with unknown ids are skipped silently. Lines are cached per enchantment and level.
     */
    public static void addEnchantmentLore(List<String> list, NBTTagList nbttaglist)
    {
        for (int i = 0; i < nbttaglist.size(); ++i)
        {
            NBTTagCompound nbttagcompound = nbttaglist.a(i);
            IRegistry.W.b(EnchantmentManager.b(nbttagcompound)).ifPresent((enchantment) ->
            {
                int level = EnchantmentManager.a(nbttagcompound);
                // A cache hit skips serialization. On a miss, enchantment.d(level) is merged with
                // LORE_STYLE, serialized, added to the list, and stored under the same
                // Objects.hash key.
                String enchantMessage = enchantCache.getIfPresent(Objects.hash(enchantment, level));
                if (enchantMessage != null)
                {
                    list.add(enchantMessage);
                }
                else
                {
                    String toCache = ChatSerializer.a(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(level), LORE_STYLE));
                    list.add(toCache);
                    enchantCache.put(Objects.hash(enchantment, level), toCache);
                }

            });
        }
    }
}
