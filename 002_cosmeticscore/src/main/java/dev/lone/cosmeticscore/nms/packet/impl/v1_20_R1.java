/*
 * Implements IPackets against the server's internal classes for one server build, casting Bukkit
 * players, entities, worlds and materials to their CraftBukkit handles. Packet objects go through
 * the player's connection, with bundle packets unpacked into their members. Pre-serialized buffers
 * are written straight into a Netty channel context that is looked up by name and cached per
 * player in contextCache. The untyped entry points at the end cast their arguments to the internal
 * types and delegate to these send methods. addLore rebuilds an item's tooltip as explicit lore
 * lines, then writes a fixed HideFlags value; the remaining methods are small readers for
 * container ids, translation keys, viewers and body yaw.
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
import net.minecraft.network.chat.IChatBaseComponent$ChatSerializer;
import net.minecraft.network.chat.IChatMutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap$EntityTracker;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.server.network.ServerPlayerConnection;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier$Operation;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.item.ItemStack$HideFlags;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R1.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_20_R1 implements IPackets
{
    /**
     * Found once at class load by searching PlayerConnection for a field of type NetworkManager
     * rather than by field name, shared by every instance and read reflectively in sendRaw.
     */
    static Field connectionField = Nms.findFieldByType(PlayerConnection.class, NetworkManager.class);

    /**
     * Writes an already serialized buffer into the channel context named encoder instead of the
     * connection's normal send call. Returns without sending anything when the connection reports
     * it is disconnected.
     */
    public void sendRaw(Player player, PacketDataSerializer byteBuf)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;
        if (playerConnection.isDisconnected()) return;
        ChannelHandlerContext channelHandlerContext = null;
        // The context is resolved only on the first call for a player and reused from contextCache
        // afterwards. If the reflective read throws, nothing is cached, so the next call tries the
        // lookup again.
        if (!contextCache.containsKey(player))
        {
            try {
                // Reads the NetworkManager off the connection, then takes its field m and looks up
                // the pipeline context registered under the name encoder.
                channelHandlerContext = ((NetworkManager) connectionField.get(playerConnection)).m.pipeline().context("encoder");
                contextCache.put(player, channelHandlerContext);
            }catch (IllegalAccessException ex)
            {
                ErrorLogger.error("Failed to read player connection field. Some features might not work correctly!", ex);
            }
        } else
        {
            channelHandlerContext = contextCache.get(player);
        }

        // A null context, left by a failed lookup, means the buffer is dropped silently after the
        // error is logged.
        if (channelHandlerContext != null)
        {
            // Writing from the encoder's own context starts the outbound flow at the handler
            // before it, so the encoder is skipped and the bytes go out as given.
            channelHandlerContext.writeAndFlush(byteBuf);
        }

    }

    /**
     * A bundle packet is not sent whole: each packet from bundle.a() is sent on its own, in
     * iteration order, through the same connection call. Any other packet is sent unchanged.
     */
    public void sendPacket(Player p, Packet packet)
    {
        if (packet instanceof ClientboundBundlePacket bundle)
        {
            for (Packet packet1 : bundle.a())
            {
                ((CraftPlayer) p).getHandle().c.a(packet1);
            }
        } else
        {
            ((CraftPlayer) p).getHandle().c.a(packet);
        }
    }

    /**
     * Fetches the connection once and sends each packet in argument order. Unlike sendPacket,
     * bundles are passed through whole. An empty array sends nothing.
     */
    public void sendPackets(Player p, Packet ...packets)
    {
        ServerPlayerConnection playerConnection = ((CraftPlayer) p).getHandle().c;
        for (Packet packet : packets)
        {
            playerConnection.a(packet);
        }
    }

    @Override
    public void resetCooldowns(Player player)
    {
        IPackets.super.resetCooldowns(player);
    }

    @Override
    public int getContainerId(Player player)
    {
        // Reads field j of the player's bR; openWindow sends this same value as the window id.
        return ((CraftPlayer) player).getHandle().bR.j;
    }

    @Override
    public void setOffhandItem(PacketContainer packet, ItemStack itemStack)
    {
        // The list at modifier index 1 is copied into a new ArrayList, so the edits below do not
        // touch the packet's own list until it is written back.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> items =
                new ArrayList<>((List)packet.getModifier().read(1));

        // Only the first entry whose slot is EnumItemSlot.f is removed, because of the break. The
        // new entry is then appended at the end. Example: entries for slots X, f, Y become X, Y,
        // f.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).getFirst() == EnumItemSlot.f)
            {
                items.remove(i);
                break;
            }
        }
        items.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(itemStack)));
        packet.getModifier().write(1, items);

    }

    @Override
    public void openWindow(Player player, Component title)
    {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        // Reuses the current container's id from bR.j and its type from bR.a() with the converted
        // title. updateInventory is called afterwards so the client receives the inventory
        // contents again.
        PacketPlayOutOpenWindow packet =
                new PacketPlayOutOpenWindow(handle.bR.j, handle.bR.a(), (IChatBaseComponent) ComponentConverter.convert(title));
        handle.c.a(packet);
        player.updateInventory();
    }

    @Override
    public void sendTitle(Player player, int fadeIn, int stay, int fadeOut, Component title)
    {
        EntityPlayer handle = ((CraftPlayer) player).getHandle();

        // The timing packet is sent before the text packet, so the title text goes out after the
        // fade and stay values.
        handle.c.a(
                new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut)
        );

        handle.c.a(
                new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentConverter.convert(title))
        );
    }

    @Override
    public int getNextContainerId(Player player)
    {
        // Calls bR.k(), whereas getContainerId reads the field bR.j directly.
        return ((CraftPlayer) player).getHandle().bR.k();
    }

    /**
     * Compared with each attribute modifier's a() in addLore. A match adds the player's own
     * attribute value to the amount and selects the equals wording.
     */
    protected static final UUID baseAttackDamageId = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected static final UUID baseAttackSpeedId = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    /**
     * Shared entries reused by every addLore call. emptyLine goes before each slot section, and
     * unbreakableLine is added for items whose tag has Unbreakable.
     */
    static IChatMutableComponent emptyLine = IChatBaseComponent.h();
    static IChatMutableComponent unbreakableLine = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);

    /**
     * Built once and merged into lore lines through ChatComponentUtils.a.
     */
    static private final ChatModifier whiteStyle = ChatModifier.a.a(EnumChatFormat.f).b(Boolean.FALSE);

    @Override
    public ItemStack addLore(Player player, ItemStack itemStack)
    {
        // Works on an NMS copy, so the caller's itemStack keeps its own data, and returns a new
        // Bukkit copy. Lines are gathered as components or strings and serialized together at the
        // end.
        EntityPlayer handle = ((CraftPlayer) player).getHandle();
        net.minecraft.world.item.ItemStack nmsItemStack =
                CraftItemStack.asNMSCopy(itemStack);

        List<Object> lore = new ArrayList<>();
        // Always the first lore entry, before any enchantment, existing lore or attribute lines.
        lore.add(ChatComponentUtils.a(nmsItemStack.y().e().a(nmsItemStack.C().e), whiteStyle));
        // Zero when the item has no tag or no readable HideFlags entry, so every section below is
        // shown.
        int hideFlags = getHideFlags(nmsItemStack);

        // Enchantments and existing lore both read the item tag, so they are only considered when
        // u() is true.
        if (nmsItemStack.u())
        {
            //Adds the enchantment lines unless they are hidden
            if (hasHideFlag(hideFlags, ItemStack$HideFlags.a))
            {
                addEnchantmentLore(lore, nmsItemStack.x());
            }
            if (nmsItemStack.v().b("display", 10))
            {
                NBTTagCompound displayCompound = nmsItemStack.v().p("display");
                // Existing lore is copied only when the Lore entry has the expected type. Each
                // value read by loreList.j(i) is appended after the enchantment lines.
                if (displayCompound.d("Lore") == 9)
                {
                    NBTTagList loreList = displayCompound.c("Lore", 8);
                    for (int i = 0; i < loreList.size(); i++)
                    {
                        lore.add(loreList.j(i));
                    }
                }
            }
        }

        // One section per slot, in EnumItemSlot order. A slot with no modifiers adds neither the
        // blank line nor the header.
        if (hasHideFlag(hideFlags, ItemStack$HideFlags.b))
        {
            for (EnumItemSlot slot : EnumItemSlot.values())
            {
                Multimap<AttributeBase, AttributeModifier> modifiers = nmsItemStack.a(slot);
                if (modifiers.isEmpty()) continue;

                lore.add(emptyLine);
                lore.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + slot.d())
                        .a(EnumChatFormat.h), whiteStyle));

                for (Map.Entry<AttributeBase, AttributeModifier> attributeModifierEntry : modifiers.entries())
                {
                    AttributeModifier attributeModifier = attributeModifierEntry.getValue();
                    double amount = attributeModifier.d();
                    boolean isBaseValue = false;

                    // For the base damage id, the player's GenericAttributes.f value and an
                    // EnchantmentManager bonus are added. For the base speed id,
                    // GenericAttributes.h is added. Example: a modifier of 5.0 with a player value
                    // of 1.0 and no bonus gives 6.0.
                    if (handle != null)
                    {
                        if (baseAttackDamageId.equals(attributeModifier.a()))
                        {
                            amount += handle.c(GenericAttributes.f);
                            amount += EnchantmentManager.a(nmsItemStack, EnumMonsterType.a);
                            isBaseValue = true;
                        } else if (baseAttackSpeedId.equals(attributeModifier.a()))
                        {
                            amount += handle.c(GenericAttributes.h);
                            isBaseValue = true;
                        }
                    }

                    double amount2;
                    // Operations b and c are shown as percentages, so 0.15 becomes 15.0. Attribute
                    // GenericAttributes.c is scaled by ten, so 0.5 becomes 5.0. Everything else is
                    // shown unchanged.
                    if (attributeModifier.c() == AttributeModifier$Operation.b
                            || attributeModifier.c() == AttributeModifier$Operation.c)
                    {
                        amount2 = amount * 100.0;
                    } else if (attributeModifierEntry.getKey().equals(GenericAttributes.c))
                    {
                        amount2 = amount * 10.0;
                    } else
                    {
                        amount2 = amount;
                    }
                    IChatMutableComponent component = null;
                    // Base values use the equals key with a leading space, whatever their sign.
                    // Otherwise the sign of amount picks plus or take, and take negates amount2 so
                    // the shown number is positive; for example -2.0 shows as 2. An amount of
                    // exactly zero adds no line.
                    if (isBaseValue)
                    {
                        component = ChatComponentUtils.a(
                                IChatBaseComponent.b(" ").b(
                                        IChatBaseComponent.a(
                                                "attribute.modifier.equals." + attributeModifier.c().a(),
                                                net.minecraft.world.item.ItemStack.c.format(amount2),
                                                IChatBaseComponent.c(attributeModifierEntry.getKey().c())
                                        )
                                ).a(EnumChatFormat.c),
                                whiteStyle
                        );
                    } else if (amount > 0.0)
                    {
                        component = ChatComponentUtils.a(
                                IChatBaseComponent.a(
                                        "attribute.modifier.plus." + attributeModifier.c().a(),
                                        net.minecraft.world.item.ItemStack.c.format(amount2),
                                        IChatBaseComponent.c(attributeModifierEntry.getKey().c())
                                ).a(EnumChatFormat.j),
                                whiteStyle
                        );
                    } else if (amount < 0.0)
                    {
                        component = ChatComponentUtils.a(
                                IChatBaseComponent.a(
                                        "attribute.modifier.take." + attributeModifier.c().a(),
                                        net.minecraft.world.item.ItemStack.c.format(amount2 * -1.0),
                                        IChatBaseComponent.c(attributeModifierEntry.getKey().c())
                                ).a(EnumChatFormat.m),
                                whiteStyle
                        );
                    }
                    if (component != null)
                    {
                        lore.add(component);
                    }
                }
            }
        }

        // Added last, after all attribute sections, and only when the item has a tag.
        if (nmsItemStack.u()
                && hasHideFlag(hideFlags, ItemStack$HideFlags.c)
                && nmsItemStack.v().q("Unbreakable"))
        {
            lore.add(unbreakableLine);
        }

        // Components are serialized with IChatBaseComponent$ChatSerializer.a, strings are stored
        // as they are, and any other entry type is left out.
        NBTTagList lorePlainBase = new NBTTagList();
        for (Object lorePlainEntry : lore)
        {
            if (lorePlainEntry instanceof IChatBaseComponent component)
            {
                lorePlainBase.add(NBTTagString.a(IChatBaseComponent$ChatSerializer.a(component)));
            } else if (lorePlainEntry instanceof String text)
            {
                lorePlainBase.add(NBTTagString.a(text));
            }
        }
        // Overwrites the Lore key. Earlier lore survives only because it was copied into the list
        // above.
        nmsItemStack.a("display").a("Lore", lorePlainBase);

        //Hides every vanilla tooltip part, the lore now carries them
        nmsItemStack.v().a("HideFlags", 127);

        ItemStack yesBukkit = CraftItemStack.asBukkitCopy(nmsItemStack);
        // When E() is true and the item has WATER_WORKER, every enchantment is removed and only
        // WATER_WORKER is added back at its old level. Example: level 1 WATER_WORKER plus two
        // other enchantments ends with just WATER_WORKER at level 1.
        if (nmsItemStack.E())
        {
            int waterEnchantmentsLevel =
                    yesBukkit.getEnchantmentLevel(Enchantment.WATER_WORKER);
            if (waterEnchantmentsLevel > 0)
            {
                for (Enchantment enchantment : yesBukkit.getEnchantments().keySet())
                {
                    yesBukkit.removeEnchantment(enchantment);
                }
                yesBukkit.addUnsafeEnchantment(Enchantment.WATER_WORKER, waterEnchantmentsLevel);
            }
        }
        return yesBukkit;
    }

    /**
     * Returns true when the flag's bit is clear in n, which means the section is shown. Example: n
     * = 3 and a mask of 2 gives 2, which is not zero, so the result is false and the section is
     * skipped.
     */
    private static boolean hasHideFlag(int n, ItemStack$HideFlags itemStackHideFlags)
    {
        return (n & itemStackHideFlags.a()) == 0;
    }

    private int getHideFlags(net.minecraft.world.item.ItemStack nmsItemStack)
    {
        // Reads HideFlags only when the tag exists and b("HideFlags", 99) accepts the entry;
        // otherwise the result is zero.
        if (nmsItemStack.v() != null)
        {
            return nmsItemStack.v().b("HideFlags", 99) ?
                    nmsItemStack.v().h("HideFlags") : 0;
        }
        return 0;
    }

    /**
     * For each compound, looks up the enchantment in BuiltInRegistries.g using
     * EnchantmentManager.b. An id the registry does not know adds no line. The level from
     * EnchantmentManager.a is passed to enchantment.d to build the displayed line.
     */
    public static void addEnchantmentLore(List<Object> lore, NBTTagList enchantments)
    {
        for (int i = 0; i < enchantments.size(); ++i)
        {
            NBTTagCompound enchantmentCompound = enchantments.a(i);
            BuiltInRegistries.g
                    .b(EnchantmentManager.b(enchantmentCompound))
                    .ifPresent((enchantment) ->
                    {
                        lore.add(
                                ChatComponentUtils.a(
                                        (IChatMutableComponent) enchantment.d(EnchantmentManager.a(enchantmentCompound)),
                                        whiteStyle
                                )
                        );
                    });
        }
    }


    @Override
    public String getTranslationKey(Material material)
    {
        // Block materials take their key from the block's f(); all other materials use the item's
        // a().
        return material.isBlock() ?
                CraftMagicNumbers.getBlock(material).f() :
                CraftMagicNumbers.getItem(material).a();
    }

    @Override
    public List<Player> getViewers(Entity entity, boolean excludeSelf)
    {
        List<Player> players = new ArrayList<>();
        // Finds the entity's tracker by entity id in the world's chunk map. An untracked entity
        // gives an empty list before self is considered.
        PlayerChunkMap$EntityTracker trackedEntity =
                ((CraftWorld) entity.getWorld()).getHandle().k().a.K.get(entity.getEntityId());
        if (trackedEntity != null)
        {
            for (var playerConnection : trackedEntity.f)
            {
                players.add(playerConnection.f().getBukkitEntity());
            }
        }

        // The entity itself is appended only when excludeSelf is false and the entity is a player.
        if (!excludeSelf && entity instanceof Player player)
        {
            players.add(player);
        }

        return players;
    }

    @Override
    public float getBodyYaw(LivingEntity livingEntity)
    {
        return ((net.minecraft.world.entity.EntityLiving)
                ((CraftEntity) livingEntity).getHandle()).aV;
    }

    @Nullable
    @Override
    public Object asVanilla(Object componentAdvObj)
    {
        // Returns null for anything that is not an Adventure Component, including null.
        if (componentAdvObj instanceof net.kyori.adventure.text.Component component)
        {
            return PaperAdventure.asVanilla(component);
        }
        return null;
    }

    @Override
    public void sendPacketArray(Player p, Object[] packets)
    {
        // The argument must be a Packet[] at runtime. An Object[] that merely holds packets makes
        // this cast throw ClassCastException.
        sendPackets(p, (Packet[]) packets);
    }

    @Override
    public void sendPacketObject(Player p, Object packetObject)
    {
        sendPacket(p, (Packet) packetObject);
    }

    @Override
    public void sendSerializedObject(Player p, Object serialized)
    {
        // The object must be a PacketDataSerializer. It then takes sendRaw's encoder-context path,
        // not the connection's send call.
        sendRaw(p, (PacketDataSerializer) serialized);
    }
}
