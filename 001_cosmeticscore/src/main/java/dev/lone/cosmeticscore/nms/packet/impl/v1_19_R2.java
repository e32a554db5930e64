/*
 * Implements PacketSender against server internals. It sends packets to one player, to an entity's
 * watchers, or as pre-serialized buffers through a player's Netty pipeline, and it lists the
 * players watching an entity. It also edits equipment packets, retitles the open container, shows
 * titles, and builds display copies of items whose tooltip sections are rewritten as lore.
 * copyItem gathers name, enchantment, existing lore, attribute and unbreakable lines into one
 * list, writes it as the Lore tag and then sets HideFlags so the client shows that lore instead.
 * Rendered text is kept as serialized component strings in three static Guava caches keyed by int
 * hashes and cleared only by expiry; the Object-typed overrides at the end cast and forward to the
 * typed methods.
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

import io.netty.channel.Channel;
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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTTagString;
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
import net.minecraft.world.item.ItemStack.HideFlags;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R2.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R2.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_19_R2 implements PacketSender
{
    /**
     * Compared against each attribute modifier's UUID in copyItem; a match folds extra player and
     * enchantment values into the shown amount and switches to the "equals" template.
     */
    protected static final UUID attackDamageModifierId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID attackSpeedModifierId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Serialized empty text in the default style, added as a blank lore line before each slot's
     * attribute block.
     */
    static String modifierHeader = ComponentUtils.normalizeComponent(Component.text("").style(ComponentUtils.defaultStyle));
    /**
     * These caches are static, so every instance shares them; entries expire a fixed time after
     * being written (20 minutes here, 10 for the next two) and reads do not extend them, so each
     * key is rendered again at most once per expiry.
     */
    static Cache enchantmentCache = CacheBuilder.newBuilder().expireAfterWrite(20, TimeUnit.MINUTES).build();
    static Cache materialNameCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    static Cache attributeCache = CacheBuilder.newBuilder().expireAfterWrite(10, TimeUnit.MINUTES).build();
    /**
     * Rendered once when the class loads and added unchanged wherever the unbreakable line is
     * shown.
     */
    static String unbreakableText = IChatBaseComponent.ChatSerializer.a(IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j));// generate cache
    private static final ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Writes an already serialized buffer straight to the player's channel, using the "encoder"
     * context looked up once per player and kept in playerData. A write issued on a Netty context
     * starts at the handler before it, toward the socket, so the bytes are not encoded a second
     * time.
     */
    public void sendSerialized(Player player, PacketDataSerializer packet)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().b;
        // Returns before any lookup or caching when that inner object is null or its check fails.
        if (playerConnection.b == null || !playerConnection.b.h())
        {
            return;
        }

        ChannelHandlerContext channelHandlerContext = null;
        // A null context is stored as well, so later calls for the same player keep skipping the
        // write while that entry remains.
        if (!playerData.containsKey(player))
        {
            Channel ch = playerConnection.b.m;
            channelHandlerContext = ch.pipeline().context("encoder");
            playerData.put(player, channelHandlerContext);
        }
        else
        {
            channelHandlerContext = (ChannelHandlerContext) playerData.get(player);
        }

        if(channelHandlerContext != null)
        {
            channelHandlerContext.writeAndFlush(packet);
        }
    }


    /**
     * Hands the packet object to the player's connection, or does nothing when the player has
     * none.
     */
    public void sendPacket(Player player, Packet packet)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) player).getHandle().b;
        if (playerConnection == null)
        {
            return;
        }
        playerConnection.a(packet);
    }

    /**
     * The null guard runs once for the whole batch, and packets are sent in array order.
     */
    public void sendPackets(Player player, Packet ... packets)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) player).getHandle().b;
        if (playerConnection == null)
        {
            return;
        }
        for (Packet p : packets)
        {
            playerConnection.a(p);
        }
    }

    /**
     * Passes the packet to a call on the ChunkProviderServer reached from the entity; unless
     * skipHim is true, it also sends the packet to the entity itself when that entity is a player
     * with a connection.
     */
    public void sendToTrackers(Entity entity, Packet packet, boolean skipHim)
    {
        ((ChunkProviderServer) entity.s.J()).a.a(entity, packet);
        if (!skipHim && entity instanceof EntityPlayer && ((EntityPlayer) entity).b != null)
        {
            ((EntityPlayer) entity).b.a(packet);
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
        return ((CraftPlayer) player).getHandle().bU.j;
    }

    /**
     * Edits an outgoing equipment packet in place so that one slot carries the given item; field 1
     * holds the slot/item pair list. Example: pairs [A, f, B] become [A, B, f with a copy of
     * item]. Only the first pair for that slot is removed, and the new pair is appended even when
     * no pair for it existed.
     */
    @Override
    @SuppressWarnings("all")
    public void sendItemPacket(PacketContainer equipmentPacket, org.bukkit.inventory.ItemStack item)
    {
        var equipments = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) equipmentPacket.getModifier().read(1);
        // Working on a copy leaves the list read from the packet untouched; the copy is then
        // written back as the field's new value.
        var copy = new ArrayList<>(equipments);
        for (int i = 0; i < copy.size(); i++)
        {
            if (copy.get(i).getFirst() == EnumItemSlot.f)
            {
                copy.remove(i);
                break;
            }
        }

        copy.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        equipmentPacket.getModifier().write(1, copy);
    }

    /**
     * Sends an open-window packet built from the same id that getContainerId reads, with the
     * component as its title, then calls updateInventory so Bukkit resends the inventory contents.
     */
    @Override
    public void sendMessagePacket(Player player, Component component)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(ep.bU.j, ep.bU.a(),
                (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component));

        ep.b.a(packet);
        player.updateInventory();
    }

    /**
     * Does nothing without a connection; otherwise it sends the fade-in, stay and fade-out
     * timings, in ticks, and then the title text, in that order.
     */
    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, Component component)
    {
        EntityPlayer ep = ((CraftPlayer) player).getHandle();
        if (ep.b == null)
        {
            return;
        }

        ep.b.a(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        ep.b.a(new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(component)));
    }

    @Override
    public int getStateId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bU.k();
    }

    /**
     * Returns a Bukkit copy of the item with its tooltip rebuilt as lore, in this order: name,
     * enchantments, original lore, attribute blocks, unbreakable. asNMSCopy makes a copy, so every
     * edit lands on that copy. entityPlayer matters only for the two UUID-matched attack
     * modifiers.
     */
    @Override
    public ItemStack copyItem(Player player, ItemStack craftItemStack)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        final var item = CraftItemStack.asNMSCopy(craftItemStack);
        final List<String> lore = Lists.newArrayList();
        // The name line is looked up under the hash of the name text on one branch and the hash of
        // the material on the other; on a miss, appendCachedText renders and stores it.
        if (item.z())
        {
            appendCachedText(craftItemStack, item, lore, (String) materialNameCache.getIfPresent(item.I().getString().hashCode()));
        }
        else
        {
            appendCachedText(craftItemStack, item, lore, (String) materialNameCache.getIfPresent(craftItemStack.getType().hashCode()));
        }

        // With no HideFlags tag this is 0, so every hasHideFlag check below passes and every
        // section is turned into lore.
        int hideFlags = getHideFlags(item);
        if (item.t())
        {
            // The enchantment lines are written first, and then the Enchantments tag is dropped,
            // so the returned stack no longer carries it.
            if (hasHideFlag(hideFlags, HideFlags.a))
            {
                addEnchantmentLore(lore, item.w());
                item.c("Enchantments");
            }

            // 10 is the NBT compound type. Lore must be a list (type 9) and is read with element
            // type 8, strings, so existing lines land after the enchantments and before the
            // attribute blocks.
            if (item.u().b("display", 10))
            {
                NBTTagCompound nbttagcompound = item.u().p("display");
                if (nbttagcompound.d("Lore") == 9)
                {
                    NBTTagList nbttaglist = nbttagcompound.c("Lore", 8);
                    for (int i = 0; i < nbttaglist.size(); ++i)
                    {
                        lore.add(nbttaglist.j(i));
                    }
                }
            }
        }

        // For each slot with at least one modifier, this adds a blank header, the slot's heading
        // line, then one line per modifier.
        if (hasHideFlag(hideFlags, HideFlags.b))
        {
            for (EnumItemSlot enumitemslot : EnumItemSlot.values())
            {
                Multimap<AttributeBase, AttributeModifier> multimap = item.a(enumitemslot);
                if (!multimap.isEmpty())
                {
                    lore.add(modifierHeader);// Header
                    String text = (String) attributeCache.getIfPresent(enumitemslot.hashCode());
                    // On a miss the heading is built from the translation key "item.modifiers."
                    // plus a per-slot suffix, styled with loreStyle.
                    if (text == null)
                    {
                        text = IChatBaseComponent.ChatSerializer.a(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + enumitemslot.d()).a(EnumChatFormat.h),
                                loreStyle));
                        attributeCache.put(text.hashCode(), text);
                    }

                    lore.add(text);

                    for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries())
                    {
                        AttributeModifier attributemodifier = entry.getValue();
                        double amount = attributemodifier.d();
                        boolean isSpecial = false;

                        // Example: a modifier of 5 carrying the damage UUID, a player attribute
                        // value of 1 and an enchantment bonus of 0 show as 6 with the equals
                        // template. Without a player, the raw amount is used.
                        if (entityPlayer != null)
                        {
                            if (attackDamageModifierId.equals(attributemodifier.a()))
                            {
                                amount = amount + entityPlayer.c(GenericAttributes.f) +
                                        EnchantmentManager.a(item, EnumMonsterType.a);
                                isSpecial = true;
                            }
                            else if (attackSpeedModifierId.equals(attributemodifier.a()))
                            {
                                amount += entityPlayer.c(GenericAttributes.h);
                                isSpecial = true;
                            }
                        }

                        double amountToShow;
                        // Scaling for display: two of the operations multiply by 100 (0.15 shows
                        // as 15), one attribute key multiplies by 10 (0.5 shows as 5), and
                        // everything else is unchanged.
                        if (attributemodifier.c() == AttributeModifier.Operation.b || attributemodifier.c() == AttributeModifier.Operation.c)
                        {
                            amountToShow = amount * 100;
                        }
                        else if (entry.getKey().equals(GenericAttributes.c))
                        {
                            amountToShow = amount * 10.0;
                        }
                        else
                        {
                            amountToShow = amount;
                        }

                        // The cache key mixes the operation's id, the scaled amount and the
                        // attribute's translation key; on a miss the branch below builds the text.
                        text = (String) attributeCache.getIfPresent(Objects.hash(attributemodifier.c().a(), amountToShow, entry.getKey().c()));
                        if (isSpecial)
                        {
                            if (text == null)
                            {
                                text = IChatBaseComponent.ChatSerializer.a(ChatComponentUtils.a(
                                        IChatBaseComponent.b(" ")
                                                .b(IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier.c().a(),
                                                        net.minecraft.world.item.ItemStack.c.format(amountToShow),
                                                        IChatBaseComponent.c(entry.getKey().c())))
                                                .a(EnumChatFormat.c), loreStyle));

                                attributeCache.put(text.hashCode(), text);
                            }
                        }
                        else
                        {
                            // Positive amounts use the "plus" template; negative ones use the
                            // "take" template with the sign removed, so -2 shows as 2. Each branch
                            // has its own color.
                            if (amount > 0)
                            {
                                if (text == null)
                                {
                                    text = IChatBaseComponent.ChatSerializer.a(ChatComponentUtils.a(
                                            IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier.c().a(),
                                                            net.minecraft.world.item.ItemStack.c.format(amountToShow),
                                                            IChatBaseComponent.c(entry.getKey().c()))
                                                    .a(EnumChatFormat.j),
                                            loreStyle));

                                    attributeCache.put(text.hashCode(), text);
                                }
                            }
                            else if (amount < 0)
                            {
                                amountToShow = amountToShow * -1;
                                if (text == null)
                                {
                                    text = IChatBaseComponent.ChatSerializer.a(ChatComponentUtils.a(
                                            IChatBaseComponent.a("attribute.modifier.take." + attributemodifier.c().a(),
                                                            net.minecraft.world.item.ItemStack.c.format(amountToShow),
                                                            IChatBaseComponent.c(entry.getKey().c()))
                                                    .a(EnumChatFormat.m),
                                            loreStyle));

                                    attributeCache.put(text.hashCode(), text);
                                }
                            }
                        }
                        // When the amount is exactly zero and the lookup missed, text stays null
                        // here; null entries are dropped when the Lore list is built.
                        lore.add(text);
                    }
                }
            }
        }

        // The line is added only when the unbreakable section is not hidden and the Unbreakable
        // tag test passes.
        if (item.t())
        {
            if (hasHideFlag(hideFlags, HideFlags.c) && item.u().q("Unbreakable"))
            {
                lore.add(unbreakableText);
            }
        }
        // Each lore string is a serialized component stored as an NBT string, and null entries are
        // skipped.
        final var list = new NBTTagList();
        for (var s : lore)
        {
            if (s == null)
            {
                continue;
            }
            list.add(NBTTagString.a(s));
        }
        item.a("display").a("Lore", list);
        // 127 sets the seven lowest flag bits, so the client hides its own generated sections,
        // which were rewritten into the lore above.
        item.u().a("HideFlags", 127);
        return CraftItemStack.asBukkitCopy(item);
    }

    /**
     * Uses CraftMagicNumbers to find the block entry for block materials and the item entry for
     * everything else.
     */
    @Override
    public String getItemKey(Material customItemMaterial)
    {
        if (customItemMaterial.isBlock())
        {
            return CraftMagicNumbers.getBlock(customItemMaterial).g();
        }
        return CraftMagicNumbers.getItem(customItemMaterial).a();
    }

    /**
     * Returns a new list holding the Bukkit player behind each connection in the entity's tracker,
     * found by entity id in the world's chunk map. It also adds the entity itself when it is a
     * player and skipHim is false, so an untracked entity yields an empty list or just itself.
     */
    @Override
    public List getTrackers(org.bukkit.entity.Entity entity, boolean skipHim)
    {
        List<Player> trackers = new ArrayList<>();

        PlayerChunkMap chunkMap = ((CraftWorld) entity.getWorld()).getHandle().k().a;
        PlayerChunkMap.EntityTracker entityTracker = (PlayerChunkMap.EntityTracker) chunkMap.L.get(entity.getEntityId());
        if (entityTracker != null)
        {
            for (ServerPlayerConnection spc : entityTracker.f)
            {
                trackers.add(spc.e().getBukkitEntity());
            }
        }

        if (!skipHim && entity instanceof Player)
        {
            trackers.add((Player) entity);
        }

        return trackers;
    }

    /**
     * Adds the name line to list. When text is null, it first renders the name from the item's
     * data, combines it with loreStyle, serializes it and caches it.
     */
    private void appendCachedText(ItemStack craftItemStack, net.minecraft.world.item.ItemStack item, List list, String text)
    {
        if (text == null)
        {
            text = IChatBaseComponent.ChatSerializer.a(
                    ChatComponentUtils.a(IChatBaseComponent.h()
                                    .b(item.x())
                                    .a(item.B().e),
                            loreStyle));
            // same key as the lookup: custom names by their text, plain items by their material
            int key = item.z() ? item.I().getString().hashCode() : craftItemStack.getType().hashCode();
            materialNameCache.put(key, text);
        }

        list.add(text);
    }

    /**
     * True when the flag's bit is clear in flags, meaning the section is shown and should become
     * lore. Example: flags 3 with bit 2 gives 2, so false; flags 1 with bit 2 gives 0, so true.
     */
    private static boolean hasHideFlag(int flags, HideFlags flag)
    {
        return (flags & flag.a()) == 0;
    }

    /**
     * Type 99 matches any numeric NBT tag; an item without tags or without a numeric HideFlags
     * gives 0.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack item)
    {
        return item.t() && item.u().b("HideFlags", 99) ? item.u().h("HideFlags") : 0;
    }

    /**
     * Appends one serialized line per enchantment entry, in list order; an entry whose id is not
     * in the registry adds no line.
     */
    public static void addEnchantmentLore(List list, NBTTagList enchantmentTags)
    {
        for (int i = 0; i < enchantmentTags.size(); ++i)
        {
            NBTTagCompound nbttagcompound = enchantmentTags.a(i);
            BuiltInRegistries.g.b(EnchantmentManager.b(nbttagcompound)).ifPresent((enchantment) ->
            {

                int level = EnchantmentManager.a(nbttagcompound);
                // Text is cached per enchantment and level, so each new level of the same
                // enchantment is rendered once.
                var key = Objects.hash(enchantment, level);
                String s = (String) enchantmentCache.getIfPresent(key);
                if (s != null)
                {
                    list.add(s);
                }
                else
                {
                    s = IChatBaseComponent.ChatSerializer.a(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(level), loreStyle));
                    list.add(s);
                    enchantmentCache.put(key, s);
                }
            });
        }
    }



    /**
     * excludeHim is passed as skipHim, so true keeps a player sender from receiving its own
     * packet.
     */
    @Override
    public void sendPacketTo(Object sender, Object packetObj, boolean excludeHim)
    {
        sendToTrackers((Entity) sender, (Packet) packetObj, excludeHim);
    }

    /**
     * The array's runtime type must be Packet[] or a subtype; an Object[] holding packets throws
     * ClassCastException at the cast. The cast makes the call resolve to the Packet varargs
     * overload rather than this one.
     */
    @Override
    public void sendPackets(Player player, Object[] packetObj)
    {
        sendPackets(player, (Packet[]) packetObj);
    }

    /**
     * The cast makes this call resolve to the Packet overload, which sends through the player's
     * connection.
     */
    @Override
    public void sendRawPacket(Player player, Object object)
    {
        sendPacket(player, (Packet) object);
    }

    /**
     * Although it shares its name with the Packet overload, this one treats its argument as a
     * serialized buffer and writes it through the encoder context.
     */
    @Override
    public void sendPacket(Player player, Object packetObj)
    {
        sendSerialized(player, (PacketDataSerializer) packetObj);
    }
}
