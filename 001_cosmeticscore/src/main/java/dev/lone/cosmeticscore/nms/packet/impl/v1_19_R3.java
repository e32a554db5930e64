/*
 * Implements PacketSender by working on CraftPlayer handles and server classes to send packets,
 * rewrite packets passed to sendItemPacket, and build item copies whose lore holds their tooltip.
 * Outgoing traffic takes one of three paths. Ready-made Packet objects go to the connection held
 * in the handle's b. Serialized buffers are written to a Netty encoder context cached per player
 * in the interface's playerData map, filled on the first serialized send. Entity packets are
 * broadcast through the chunk provider's tracker. copyItem is separate from sending, and the
 * Object-typed overrides at the end only cast and forward to the typed methods above them.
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
import net.minecraft.world.item.ItemStack.HideFlags;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no instance state: the reflective connection field and the lore pieces are static, and
 * per-player state lives in the inherited playerData map.
 */
public class v1_19_R3 implements PacketSender{
    /**
     * Looked up by its type NetworkManager rather than by name, once when the class loads, and
     * read in sendSerialized for each player not yet cached.
     */
    @SuppressWarnings("unchecked")
    static Field networkManagerField = ReflectionUtils.getFieldByType(PlayerConnection.class, NetworkManager.class);

    @Override
    public void forgetPlayer(Player player)
    {
        // Only delegates to the interface's default implementation.
        PacketSender.super.forgetPlayer(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        // Reads j from the handle's bP; sendMessagePacket passes the same value as the first
        // argument of its window packet.
        return ((CraftPlayer) player).getHandle().bP.j;
    }

    @Override
    public void sendItemPacket(PacketContainer packet, ItemStack item)
    {
        // Index 1 of the packet's modifier holds the list of slot and item pairs that gets
        // rewritten here.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> mojangStackList =
                ((List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packet.getModifier().read(1));
        // Copied into an ArrayList so the removal and append below work whatever list type the
        // packet held; the packet changes only when the copy is written back.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newStackList = new ArrayList<>(mojangStackList);

        for(int i = 0; i < newStackList.size(); i++)
        {
            // Only the first pair for slot f is removed, and the break also stops the loop from
            // running on after the list has shifted.
            if(newStackList.get(i).getFirst() == EnumItemSlot.f)// isHelmet
            {
                newStackList.remove(i);
                break;
            }
        }
        // Appended whether or not a pair was removed, so [(x, s1), (f, s2), (y, s3)] becomes [(x,
        // s1), (y, s3), (f, copy of item)], and a list without an f entry simply gains one.
        newStackList.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));
        packet.getModifier().write(1, newStackList);
    }

    @Override
    public void sendMessagePacket(Player player, Component clicked)
    {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        // Reuses j and a() from the handle's bP, with the serialized component as the window
        // title.
        PacketPlayOutOpenWindow chestPacket =
                new PacketPlayOutOpenWindow(
                        entityPlayer.bP.j,
                        entityPlayer.bP.a(),
                        (IChatBaseComponent) MinecraftComponentSerializer.get().serialize(clicked));

        entityPlayer.b.a(chestPacket);
        // Bukkit's updateInventory resends the inventory contents after the window packet has been
        // queued.
        player.updateInventory();
    }

    @Override
    public void sendTitlePacket(Player player, int fadeIn, int stay, int fadeOut, Component clicked) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // When the handle's b is null, neither the timing nor the text packet is sent.
        if(entityPlayer.b == null)
            return;

        // The timing packet is queued before the text packet.
        entityPlayer.b.a(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        entityPlayer.b.a(new ClientboundSetTitleTextPacket((IChatBaseComponent) MinecraftComponentSerializer.get().serialize(clicked)));
    }

    @Override
    public int getStateId(Player player)
    {
        // Reads k() from the same bP object that getContainerId and sendMessagePacket use.
        return ((CraftPlayer) player).getHandle().bP.k();
    }

    /**
     * copyItem compares each modifier's a() with these two ids; a match adds the recipient's own
     * attribute value and switches the line to the equals form.
     */
    protected static final UUID DAMAGE_MODIFIER_UUID_BY_ITEM = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID SPEED_MODIFIER_UUID_BY_ITEM = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * These components are the same instances on every call and are turned into JSON strings
     * before any copy's lore is written.
     */
    static IChatMutableComponent blankLine = IChatBaseComponent.h();
    static  IChatMutableComponent unbreakableComponent = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);
    private final static ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Builds the lore in this order: the first line from the x() and B() values, enchantments,
     * existing lore, one block per slot with modifiers, then the unbreakable line. Every edit
     * happens on the asNMSCopy copy, so the Bukkit stack passed in is left as it was.
     */
    @Override
    public ItemStack copyItem(Player recipient, ItemStack item)
    {
        EntityPlayer nmsRecipient = ((CraftPlayer) recipient).getHandle();

        net.minecraft.world.item.ItemStack nmsItem = CraftItemStack.asNMSCopy(item);

        // Holds components and plain strings together; any other object is dropped when the list
        // is converted into lore tags.
        List<Object> items = new ArrayList<>();
        items.add(ChatComponentUtils.a(nmsItem.x().e().a(nmsItem.B().e), loreStyle));
        // End of the first line

        int flags = this.getHideFlags(nmsItem);
        // u() is only read when t() is true, so items failing t() skip the enchantment and
        // existing-lore steps.
        if (nmsItem.t()) {
            // hasHideFlag is true while the bit is clear, so enchantment lines are added only for
            // a section the item does not already hide.
            if (hasHideFlag(flags, HideFlags.a))
            {
                addEnchantmentLore(items, nmsItem.w());
                nmsItem.c("Enchantments"); // Remove original enchantments
            }
            // If display or Lore is stored under a different tag kind than the numbers checked
            // here, the item's existing lore is not carried over.
            if (nmsItem.u().b("display", 10))
            {
                NBTTagCompound display = nmsItem.u().p("display");

                // Lore
                if (display.d("Lore") == 9)
                {
                    NBTTagList lores = display.c("Lore", 8);

                    for(int i = 0; i < lores.size(); ++i) {
                        // Each entry is kept as j(i) returns it and is converted by its type in
                        // the final loop.
                        items.add(lores.j(i));
                    }
                }
            }
        }

        // Modifiers
        if (hasHideFlag(flags, HideFlags.b)) {
            // Every slot with modifiers gets its own blank line and header, so modifiers spread
            // over two slots produce two blocks.
            EnumItemSlot[] equipArr = EnumItemSlot.values();

            for (EnumItemSlot equip : equipArr)
            {
                Multimap<AttributeBase, AttributeModifier> multimap = nmsItem.a(equip);

                if (!multimap.isEmpty())
                {
                    items.add(blankLine);
                    items.add(ChatComponentUtils.a((IChatBaseComponent.c("item.modifiers." + equip.d())).a(EnumChatFormat.h), loreStyle));
                    for (Map.Entry<AttributeBase, AttributeModifier> attributeEntry : multimap.entries())
                    {
                        AttributeModifier attributeModifier = attributeEntry.getValue();
                        double value = attributeModifier.d();
                        boolean isBaseAttribute = false;

                        // Without a recipient handle the id checks are skipped, and such modifiers
                        // fall through to the plus or take form with their raw value.
                        if (nmsRecipient != null)
                        {
                            if (DAMAGE_MODIFIER_UUID_BY_ITEM.equals(attributeModifier.a()))
                            {
                                // Example: a modifier value of 5, a recipient value of 1 for
                                // GenericAttributes.f and an EnchantmentManager.a bonus of 0 give
                                // 6, shown with the equals key.
                                value += nmsRecipient.c(GenericAttributes.f);
                                value += EnchantmentManager.a(nmsItem, EnumMonsterType.a);
                                isBaseAttribute = true;
                            }
                            else if (SPEED_MODIFIER_UUID_BY_ITEM.equals(attributeModifier.a()))
                            {
                                value += nmsRecipient.c(GenericAttributes.h);
                                isBaseAttribute = true;
                            }
                        }

                        double amount;
                        // Operation.b and .c values are multiplied by 100, so 0.25 shows as 25;
                        // other operations show the value as is, except GenericAttributes.c, which
                        // is multiplied by 10, so 0.5 shows as 5.
                        if (attributeModifier.c() != AttributeModifier.Operation.b && attributeModifier.c() != AttributeModifier.Operation.c)
                        {
                            if (attributeEntry.getKey().equals(GenericAttributes.c))
                                amount = value * (double)10.0F;
                            else
                                amount = value;
                        }
                        else
                            amount = value * 100.0D;

                        // A non-base modifier whose value is exactly 0 matches no branch, so line
                        // stays null and nothing is added.
                        IChatMutableComponent line = null;
                        // Base attributes use the equals key whatever their sign; the take branch
                        // negates amount, so -2.5 prints as 2.5.
                        if (isBaseAttribute)
                            line = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(IChatBaseComponent.a("attribute.modifier.equals." + attributeModifier.c().a(), net.minecraft.world.item.ItemStack.c.format(amount), IChatBaseComponent.c(attributeEntry.getKey().c()))).a(EnumChatFormat.c), loreStyle);
                        else if (value > (double)0.0F)
                            line = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributeModifier.c().a(), net.minecraft.world.item.ItemStack.c.format(amount), IChatBaseComponent.c(attributeEntry.getKey().c())).a(EnumChatFormat.j), loreStyle);
                        else if (value < (double)0.0F)
                            line = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributeModifier.c().a(), net.minecraft.world.item.ItemStack.c.format(amount * (double)-1.0F), IChatBaseComponent.c(attributeEntry.getKey().c())).a(EnumChatFormat.m), loreStyle);

                        if(line != null)
                            items.add(line);
                    }
                }
            }
        }

        // Evaluated left to right, so u() is read only after t() passes and the hide-flag check
        // succeeds.
        if (nmsItem.t() && hasHideFlag(flags, HideFlags.c) && nmsItem.u().q("Unbreakable"))
            items.add(unbreakableComponent);

        // Set lore line
        NBTTagList newLore = new NBTTagList();
        // Components become JSON strings through ChatSerializer.a, strings are stored unchanged,
        // and any other object is skipped.
        for (Object nbtText : items)
        {
            if(nbtText instanceof IChatBaseComponent)
                newLore.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) nbtText)));
            else if(nbtText instanceof String)
                newLore.add(NBTTagString.a((String) nbtText));
        }

        // The rebuilt list replaces any Lore held in the compound returned by a("display").
        nmsItem.a("display").a("Lore", newLore);

        // Hide everything
        nmsItem.u().a("HideFlags", 127);


        // Converted back with asBukkitCopy, so the caller receives a new stack.
        return CraftItemStack.asBukkitCopy(nmsItem);
    }

    // True when the flag is not set, meaning the section is still shown
    private static boolean hasHideFlag(int flags, HideFlags flag)
    {
        // Example: if flags contains the bit that flag.a() returns, the AND is nonzero, the result
        // is false, and that section is not added.
        return (flags & flag.a()) == 0;
    }

    /**
     * Returns the stored HideFlags integer, or 0 when t() is false or the key fails the b check,
     * which makes every hasHideFlag call return true.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack itemStack)
    {
        return itemStack.t() && itemStack.u().b("HideFlags", 99) ?
                itemStack.u().h("HideFlags") :
                0;
    }

    /**
     * Adds one styled line per enchantment compound whose id, read with EnchantmentManager.b,
     * resolves in BuiltInRegistries.g; an empty Optional adds nothing and the loop continues.
     */
    public static void addEnchantmentLore(List<Object> textList, NBTTagList enchantmentBytes)
    {
        for(int i = 0; i < enchantmentBytes.size(); ++i)
        {
            NBTTagCompound tag = enchantmentBytes.a(i);

            BuiltInRegistries.g.b(EnchantmentManager.b(tag)).ifPresent((enchantment) -> {
                textList.add(ChatComponentUtils.a((IChatMutableComponent)enchantment.d(EnchantmentManager.a(tag)), loreStyle));
            });
        }
    }

    @Override
    public String getItemKey(Material material)
    {
        // Materials for which isBlock() is true go through getBlock(...).h(); all others go
        // through getItem(...).a().
        if (material.isBlock())
            return CraftMagicNumbers.getBlock(material).h();
        return CraftMagicNumbers.getItem(material).a();
    }

    //----------------- PacketSender --------------------
    public void sendSerialized(Player player, PacketDataSerializer serializer)
    {
        // Requires the handle's b to be set, since isDisconnected is called on it with no null
        // check; a disconnected player is sent nothing.
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if(connection.isDisconnected())
            return;

        ChannelHandlerContext context = null;
        // The encoder context is resolved once per player and stored in playerData; later calls
        // reuse it without reflection.
        if(!playerData.containsKey(player))
        {
            try
            {
                // Writing through the context of the handler named encoder starts at that
                // handler's position, so the serialized bytes reach only the handlers ahead of it
                // and are not encoded again.
                context =  ((NetworkManager) networkManagerField.get(connection)).m.pipeline().context("encoder");
                playerData.put(player, context);
            }
            catch (IllegalAccessException e)
            {
                // On failure nothing is cached and context stays null, so this call sends nothing
                // and the next call retries the lookup.
                Log.error("Failed to read player connection field. Some features might not work correctly!", e);
            }
        }

        else
        {
            context = (ChannelHandlerContext) playerData.get(player);
        }

        if(context != null)
            context.writeAndFlush(serializer);
    }

    public void sendPacket(Player player, Packet packet)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        // A null connection drops the packet without an error.
        if(connection != null)
            connection.a(packet);
    }

    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        // One null check covers the whole batch; packets go to the connection in array order.
        if(connection != null)
            for(Packet packet: packets)
                connection.a(packet);
    }


    /**
     * Broadcasts through the tracker reached from the entity's H.I() chunk provider; with skipSelf
     * false, a player entity whose b is set also gets the packet directly.
     */
    public void sendPacketToTrackers(Entity entity, Packet packet, boolean skipSelf)
    {
        ChunkProviderServer chunkProviderServer = (ChunkProviderServer) entity.H.I();

        chunkProviderServer.a.a(entity, packet);

        if (!skipSelf)
            if ((entity instanceof EntityPlayer))
                if(((EntityPlayer) entity).b != null)
                    ((EntityPlayer) entity).b.a(packet);
    }

    @Override
    public List<Player> getTrackers(org.bukkit.entity.Entity eventParamArmorStand, boolean receiveLocalPackets)
    {
        List<Player> players = new ArrayList<>();

        // The tracker is found by entity id in map L under the world handle's k().a; an entity
        // with no entry yields no trackers.
        PlayerChunkMap.EntityTracker tracker = ((CraftWorld) eventParamArmorStand.getWorld()).getHandle().k().a.L.get(eventParamArmorStand.getEntityId());

        if(tracker != null)
        {
            for(ServerPlayerConnection connection : tracker.f)
                players.add(connection.f().getBukkitEntity());
        }

        // When receiveLocalPackets is false and the entity is itself a player, that player is
        // appended after the trackers.
        if(!receiveLocalPackets && eventParamArmorStand instanceof Player)
            players.add((Player) eventParamArmorStand);
        
        return players;
    }

    @Override
    public void sendPacketTo(Object entity, Object packet, boolean skipSelf)
    {
        // Throws ClassCastException unless entity is an NMS Entity and packet is a Packet.
        sendPacketToTrackers((Entity) entity, (Packet) packet, skipSelf);
    }

    @Override
    public void sendPackets(Player player, Object[] packets)
    {
        // The runtime array must be a Packet array for the cast to pass, and the cast makes the
        // call resolve to the Packet varargs overload instead of back to this method.
        sendPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendRawPacket(Player player, Object packet)
    {
        // The cast selects the Packet overload, so this goes to the connection, not through the
        // encoder context.
        sendPacket(player, (Packet) packet);
    }

    @Override
    public void sendPacket(Player player, Object serializer)
    {
        // Routes to sendSerialized, the path that writes to the cached encoder context.
        sendSerialized(player, (PacketDataSerializer) serializer);
    }

}
