/*
 * Implements the plugin's packet interface against the server's internal classes for one server
 * build. Each call casts the Bukkit player to the CraftBukkit player to reach its internal
 * connection. Through that connection it sends single packets, packet arrays, or buffers that are
 * already encoded. Encoded buffers skip the connection and go to the channel's "encoder" context,
 * which is looked up once per player and kept in the interface's encoderContexts map. The largest
 * method rebuilds an item's tooltip as lore lines on a copy of the item and sets HideFlags on that
 * copy.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ComponentConverter;
import dev.lone.cosmeticscore.ErrorLogger;
import dev.lone.cosmeticscore.nms.Nms;
import dev.lone.cosmeticscore.nms.packet.IPackets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.channel.ChannelHandlerContext;
import io.papermc.paper.adventure.PaperAdventure;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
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

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_19_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_19_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_19_R3.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_19_R3 implements IPackets
{
    /**
     * Looked up by its type through Nms.findFieldByType when the class loads, and read
     * reflectively in sendEncodedPacket to reach the channel pipeline.
     */
    static Field networkManagerField = Nms.findFieldByType(PlayerConnection.class, NetworkManager.class);
    /**
     * Modifier ids checked in addItemTooltips; a modifier carrying either id has the player's
     * attribute value added and is shown with the equals wording.
     */
    protected static final UUID attackDamageUuid = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID attackSpeedUuid = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Shared static components; addItemTooltips adds them to its line list and serializes them.
     */
    static IChatMutableComponent blankLine = IChatBaseComponent.h();
    static IChatMutableComponent unbreakableLine = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);
    /**
     * Style merged into every generated tooltip line through ChatComponentUtils.a, built once in
     * the static block below.
     */
    private static final ChatModifier tooltipStyle;

    static
    {
        tooltipStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);
    }

    /**
     * Writes an already-serialized buffer with the channel's "encoder" context, so Netty passes it
     * only to the handlers in front of the encoder and it is not encoded again. Nothing is sent
     * while the connection reports it is disconnected.
     */
    public void sendEncodedPacket(Player player, PacketDataSerializer serializer)
    {
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (!connection.isDisconnected())
        {
            ChannelHandlerContext context = null;
            // On the first send for a player, the context is read from the NetworkManager's
            // channel and cached, and later sends reuse it. If the field read fails, the error is
            // logged, nothing is cached and context stays null, so this buffer is dropped and the
            // lookup runs again on the next call.
            if (!encoderContexts.containsKey(player))
            {
                try
                {
                    context = ((NetworkManager) networkManagerField.get(connection)).m.pipeline().context("encoder");
                    encoderContexts.put(player, context);
                } catch (IllegalAccessException e)
                {
                    ErrorLogger.error("Failed to read player connection field. Some features might not work correctly!", e);
                }
            } else
            {
                context = (ChannelHandlerContext) encoderContexts.get(player);
            }

            if (context != null)
            {
                context.writeAndFlush(serializer);
            }
        }
    }

    /**
     * Sends one packet through the player's connection, and does nothing when the connection is
     * null.
     */
    public void sendPacket(Player player, Packet packet)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection != null)
        {
            connection.a(packet);
        }
    }

    /**
     * Sends each packet in argument order through the same connection, checked once; an empty
     * array sends nothing.
     */
    public void sendPackets(Player player, Packet... packets)
    {
        ServerPlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection != null)
        {
            Packet[] packetArray = packets;

            for (Packet packet : packetArray)
            {
                connection.a(packet);
            }
        }

    }

    /**
     * Only delegates to the interface's default implementation; this build adds nothing of its
     * own.
     */
    @Override
    public void clearPlayerCache(Player player)
    {
        IPackets.super.clearPlayerCache(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bP.j;
    }

    /**
     * Edits the list at modifier index 1 of a ProtocolLib packet so slot EnumItemSlot.f carries
     * the given item. The list is copied first and the copy is written back, so the packet's
     * original list object is not edited in place. Only the first pair for that slot is removed,
     * and the new pair is appended at the end.
     */
    @Override
    public void setOffhandItem(PacketContainer packetContainer, ItemStack bukkitItem)
    {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> prev =
                (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packetContainer.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> modifiable = new ArrayList<>(prev);

        // Remove the old item in this slot
        for (int i = 0; i < modifiable.size(); i++)
        {
            final Pair<EnumItemSlot, net.minecraft.world.item.ItemStack> pair = modifiable.get(i);
            if (pair.getFirst() == EnumItemSlot.f)
            {
                modifiable.remove(i);
                break;
            }
        }
        // Add the new item
        modifiable.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(bukkitItem)));

        packetContainer.getModifier().write(1, modifiable);
    }

    /**
     * Builds the open-window packet from two values read off the handle's bP object plus the
     * converted title, sends it, then calls updateInventory so the contents are sent again after
     * the window packet.
     */
    @Override
    public void openWindow(Player player, Component title)
    {
        EntityPlayer entity = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(entity.bP.j, entity.bP.a(),
                (IChatBaseComponent) ComponentConverter.toNms(title));

        entity.b.a(packet);
        player.updateInventory();
    }

    /**
     * The timing packet is sent before the text packet, and both go through the connection checked
     * just above.
     */
    @Override
    public void sendTitle(Player player, int fadeIn, int duration, int fadeOut, Component title)
    {
        EntityPlayer entity = ((CraftPlayer) player).getHandle();
        // Skip players without a connection
        if (entity.b == null) return;
        entity.b.a(
                new ClientboundSetTitlesAnimationPacket(fadeIn, duration, fadeOut)
        );
        entity.b.a(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentConverter.toNms(title)));
    }

    @Override
    public int nextContainerId(Player player)
    {
        return ((CraftPlayer) player).getHandle().bP.k();
    }

    /**
     * Builds a copy of the item whose lore spells out its tooltip: a leading line, enchantment
     * lines, existing lore, attribute modifiers grouped per slot, then the unbreakable line, each
     * styled with tooltipStyle. A section is added only when hasHideFlag passes for its flag
     * against the item's own HideFlags, so sections the item already hides stay out. The collected
     * lines are written into display.Lore, and HideFlags 127 sets the seven lowest bits. The
     * Bukkit item passed in is converted with asNMSCopy and not edited directly.
     */
    @Override
    public ItemStack addItemTooltips(Player p, ItemStack itemStack)
    {
        EntityPlayer player = ((CraftPlayer) p).getHandle();
        net.minecraft.world.item.ItemStack item = CraftItemStack.asNMSCopy(itemStack);

        List<Object> list = new ArrayList<>();
        {
            list.add(ChatComponentUtils.a(item.x().e().a(item.B().e), tooltipStyle));
            // Read once; each section below tests its own flag against this value.
            int i = getHideFlags(item);

            // Enchantment lines and existing lore are collected only when item.t() is true.
            if (item.t())
            {
                if (hasHideFlag(i, HideFlags.a))
                {
                    addEnchantmentLore(list, item.w());
                    item.c("Enchantments");
                }

                if (item.u().b("display", 10))
                {
                    NBTTagCompound compound = item.u().p("display");
                    // Existing lines are copied only when display.Lore is a list (NBT type 9) of
                    // strings (type 8). They keep their order and follow the enchantment lines.
                    if (compound.d("Lore") == 9)
                    {
                        NBTTagList tagList = compound.c("Lore", 8);
                        for (int j = 0; j < tagList.size(); ++j)
                        {
                            list.add(tagList.j(j));
                        }
                    }
                }
            }
            // Slots are visited in EnumItemSlot order. A slot with no modifiers adds nothing, and
            // each non-empty slot gets a blank line and a slot header before its modifier lines.
            if (hasHideFlag(i, HideFlags.b))
            {
                EnumItemSlot[] eis = EnumItemSlot.values();
                for (EnumItemSlot es : eis)
                {
                    Multimap<AttributeBase, AttributeModifier> multimap = item.a(es);
                    if (!multimap.isEmpty())
                    {
                        list.add(blankLine);
                        list.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + es.d()).a(
                                EnumChatFormat.h), tooltipStyle));
                        for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries())
                        {
                            AttributeModifier attributeModifier = entry.getValue();
                            // Worked through: for a modifier of 5 with the damage id, if the
                            // player's attribute adds 1 and the enchantment bonus adds 0, d
                            // becomes 6 and the line uses the equals key whatever the sign.
                            // Without a matching id, the plus or take key is chosen by sign, and a
                            // value of exactly 0 adds no line.
                            double d = attributeModifier.d();
                            boolean handled = false;
                            if (player != null)
                            {
                                if (attackDamageUuid.equals(attributeModifier.a()))
                                {
                                    d = d + player.c(GenericAttributes.f) + EnchantmentManager.a(item,
                                            EnumMonsterType.a);
                                    handled = true;
                                } else if (attackSpeedUuid.equals(attributeModifier.a()))
                                {
                                    d += player.c(GenericAttributes.h);
                                    handled = true;
                                }
                            }
                            // Display scaling: under operation b or c, 0.15 becomes 15; for
                            // GenericAttributes.c, 0.1 becomes 1.0; every other value is shown
                            // unchanged.
                            double d2;
                            if (attributeModifier.c() == AttributeModifier.Operation.b || attributeModifier.c() == AttributeModifier.Operation.c)
                            {
                                d2 = d * 100.0D;
                            } else if (entry.getKey().equals(GenericAttributes.c))
                            {
                                d2 = d * 10.0D;
                            } else
                            {
                                d2 = d;
                            }

                            IChatMutableComponent iChatMutableComponent = null;
                            if (handled)
                            {
                                iChatMutableComponent = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(
                                        IChatBaseComponent.a("attribute.modifier.equals." + attributeModifier.c().a(),
                                                new Object[]{net.minecraft.world.item.ItemStack.c.format(d2),
                                                        IChatBaseComponent.c(((AttributeBase) entry.getKey()).c())}))
                                        .a(EnumChatFormat.c), tooltipStyle);
                            } else if (d > 0.0D)
                            {
                                iChatMutableComponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributeModifier.c().a(),
                                                new Object[]{net.minecraft.world.item.ItemStack.c.format(d2),
                                                        IChatBaseComponent.c(((AttributeBase) entry.getKey()).c())})
                                        .a(EnumChatFormat.j), tooltipStyle);
                            } else if (d < 0.0D)
                            {
                                // The value is negated for display, so -0.5 under the take key is
                                // formatted as 0.5.
                                iChatMutableComponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributeModifier.c().a(),
                                                new Object[]{net.minecraft.world.item.ItemStack.c.format(d2 * -1.0),
                                                        IChatBaseComponent.c(((AttributeBase) entry.getKey()).c())})
                                        .a(EnumChatFormat.m), tooltipStyle);
                            }

                            if (iChatMutableComponent != null)
                            {
                                list.add(iChatMutableComponent);
                            }
                        }
                    }
                }
            }

            // The unbreakable line comes last and depends on item.t(), its HideFlags test and the
            // Unbreakable entry of the tag.
            if (item.t() && hasHideFlag(i, HideFlags.c) && item.u().q("Unbreakable"))
            {
                list.add(unbreakableLine);
            }
        }
        // Components are serialized to JSON text, matching the string lore entries copied earlier.
        // Plain Strings are stored as they are, and any other object type is skipped.
        NBTTagList nbttaglist = new NBTTagList();
        for (Object s : list)
        {
            if (s instanceof IChatBaseComponent)
            {
                nbttaglist.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) s)));
            } else if (s instanceof String)
            {
                nbttaglist.add(NBTTagString.a((String) s));
            }
        }

        // The lore list written here already includes any lore lines the item had, because they
        // were copied into the list above.
        item.a("display").a("Lore", nbttaglist);
        // Hide all tooltip parts
        item.u().a("HideFlags", 127);


        ItemStack bukkitItem = CraftItemStack.asBukkitCopy(item);
        // Leave Aqua Affinity as the only enchantment on the copy
        if (item.D())
        {
            int aquaAffinityLevel = bukkitItem.getEnchantmentLevel(Enchantment.WATER_WORKER);
            if (aquaAffinityLevel > 0)
            {
                Set<Enchantment> enchantments = bukkitItem.getEnchantments().keySet();
                for (Enchantment enchantment : enchantments)
                {
                    bukkitItem.removeEnchantment(enchantment);
                }

                bukkitItem.addUnsafeEnchantment(Enchantment.WATER_WORKER, aquaAffinityLevel);
            }
        }

        return CraftItemStack.asBukkitCopy(item);
    }

    /**
     * Returns true when i AND flag.a() is zero. For example, i = 0 lets every section through, and
     * a value with that mask's bits set makes the section be skipped.
     */
    private static boolean hasHideFlag(int i, HideFlags flag)
    {
        return (i & flag.a()) == 0;
    }

    /**
     * A null tag gives 0, and so does a tag that fails the HideFlags check, so such an item has
     * every section added.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack stack)
    {
        return stack.u() != null ? stack.u().b("HideFlags", 99) ? (stack.u().h("HideFlags")) : 0 : 0;
    }

    /**
     * Makes one styled line for each compound in the enchantment list. Entries whose id is not
     * found in the registry are skipped, so the output can be shorter than the list.
     */
    public static void addEnchantmentLore(List<Object> list, NBTTagList nbttaglist)
    {
        for (int i = 0; i < nbttaglist.size(); ++i)
        {
            NBTTagCompound nbttagcompound = nbttaglist.a(i);
            BuiltInRegistries.g.b(EnchantmentManager.b(nbttagcompound)).ifPresent(node -> list.add(ChatComponentUtils.a((IChatMutableComponent) node
                    .d(EnchantmentManager.a(nbttagcompound)), tooltipStyle)));
        }
    }

    /**
     * Blocks and plain items take their key from different lookups, so the material's isBlock
     * result decides which one runs.
     */
    @Override
    public String getTranslationKey(Material bukkitItem)
    {
        return bukkitItem.isBlock() ? CraftMagicNumbers.getBlock(bukkitItem).h() :
                CraftMagicNumbers.getItem(bukkitItem).a();
    }

    /**
     * Looks up the entity's tracker by entity id in the world's tracker map and collects the
     * Bukkit player of each connection registered on it. An untracked entity adds no one from the
     * tracker. When includeSelf is false and the entity is a player, that player is appended at
     * the end.
     */
    @Override
    public List<Player> getTrackingPlayers(Entity entity, boolean includeSelf)
    {
        List<Player> list = new ArrayList<>();
        PlayerChunkMap.EntityTracker ct = ((CraftWorld) entity.getWorld()).getHandle()
                .k().a.L.get(entity.getEntityId());
        if (ct != null)
        {
            for (ServerPlayerConnection connection : ct.f)
            {
                list.add((Player) connection.f().getBukkitEntity());
            }
        }
        if (!includeSelf && entity instanceof Player) list.add((Player) entity);
        return list;
    }

    @Override
    public float getAttackCooldown(LivingEntity livingEntity)
    {
        return ((EntityLiving) ((CraftEntity) livingEntity).getHandle()).aT;
    }

    /**
     * Converts only Adventure components; any other object, including null, returns null.
     */
    @Override
    @Nullable
    public Object asVanilla(Object componentAdvObj)
    {
        if (componentAdvObj instanceof Component)
            return PaperAdventure.asVanilla((Component) componentAdvObj);
        return null;
    }

    /**
     * Bridges for callers that hold packets as plain Objects. The array cast needs an array whose
     * runtime type is Packet[] or a subtype of it, otherwise it throws ClassCastException.
     */
    @Override
    public void sendPacketArray(Player player, Object[] packets)
    {
        sendPackets(player, (Packet[]) packets);
    }

    @Override
    public void sendPacketObject(Player player, Object packet)
    {
        sendPacket(player, (Packet) packet);
    }

    /**
     * The cast throws ClassCastException for anything that is not a PacketDataSerializer, before
     * any connection check runs.
     */
    @Override
    public void sendEncodedObject(Player player, Object dataSerializer)
    {
        sendEncodedPacket(player, (PacketDataSerializer) dataSerializer);
    }
}
