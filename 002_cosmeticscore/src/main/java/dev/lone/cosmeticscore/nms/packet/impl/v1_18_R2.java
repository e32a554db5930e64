/*
 * Builds and sends client packets for one server version, and rebuilds an item's tooltip as plain
 * lore. The send methods that take `Object` cast their argument and hand it to the typed
 * overloads. Those reach the player's connection through `CraftPlayer.getHandle()`.
 * `addTooltipLore` works on an NMS copy of the item. It gathers tooltip components into a list,
 * serialises them into the copy's Lore tag and returns a new Bukkit copy. `sendBuffer` keeps a
 * per-player channel context in `encoderContexts`, which later calls reuse.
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
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.EnumMonsterType;
import net.minecraft.world.entity.ai.attributes.AttributeBase;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.GenericAttributes;
import net.minecraft.world.item.ItemStack.HideFlags;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.enchantment.EnchantmentManager;

import org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_18_R2.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_18_R2.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_18_R2 implements IPackets
{
    /**
     * Style merged into every lore line parsed from the item's stored lore entries, built from
     * `EnumChatFormat.f` with `b(false)`.
     */
    private static final ChatModifier loreStyle = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Compared with each attribute modifier's `a()` in `addTooltipLore`; a match adds the player's
     * own attribute value to the shown amount.
     */
    protected final static UUID damageModifierUuid = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    protected final static UUID speedModifierUuid = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");

    /**
     * Writes already-encoded bytes only while `connection.a` is non-null and `h()` returns true;
     * otherwise the buffer is silently dropped.
     */
    public void sendBuffer(Player player, PacketDataSerializer byteBuf) {
        PlayerConnection connection = ((CraftPlayer) player).getHandle().b;
        if (connection.a != null && connection.a.h()) {
            ChannelHandlerContext channelctx;
            // The context named "encoder" is looked up once per player and cached in
            // `encoderContexts`, so later sends skip the pipeline lookup.
            if (!encoderContexts.containsKey(player)) {
                channelctx = connection.a.m.pipeline().context("encoder");
                encoderContexts.put(player, channelctx);
            } else {
                channelctx = encoderContexts.get(player);
            }

            if (channelctx != null) {
                // In Netty, writing through a handler context starts at the outbound handler
                // before it, so these bytes bypass the "encoder" handler itself.
                channelctx.writeAndFlush(byteBuf);
            }
        }
    }

    /**
     * Does nothing when the player's connection field is null, e.g. before the connection is set.
     */
    public void sendPacket(Player player, Packet packet) {
        ServerPlayerConnection serverGamePacketListenerImpl = ((CraftPlayer) player).getHandle().b;
        if (serverGamePacketListenerImpl != null) {
            serverGamePacketListenerImpl.a(packet);
        }
    }

    /**
     * Sends the packets in argument order over one connection lookup; an empty array sends
     * nothing.
     */
    public void sendPackets(Player player, Packet... packet) {
        ServerPlayerConnection serverGamePacketListenerImpl = ((CraftPlayer) player).getHandle().b;
        if (serverGamePacketListenerImpl != null) {
            for (Packet p : packet) {
                serverGamePacketListenerImpl.a(p);
            }
        }
    }

    @Override
    public void resetInventory(Player player) {
        IPackets.super.resetInventory(player);
    }

    @Override
    public int getContainerId(Player player) {
        // Container: inventory id
        return ((CraftPlayer) player).getHandle().bV.j;
    }

    @Override
    public void replaceMainHandItem(PacketContainer packet, ItemStack item) {
        // Field index 1 of the packet is read as the list of slot/item pairs.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> originalSlots = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) packet.getModifier().read(1);
        // The list is copied before editing so the packet's own list object is left untouched
        // until the write below.
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> modifiedSlots = new ArrayList<>(originalSlots);
        // Only the first pair whose slot is `EnumItemSlot.f` is removed; the break is required
        // because removal shifts later indices.
        for(int i = 0; i < modifiedSlots.size(); i++) {
            if(modifiedSlots.get(i).getFirst() == EnumItemSlot.f) {
                modifiedSlots.remove(i);
                break;
            }
        }

        // The replacement pair is appended at the end, so for pairs A, f, B the result is A, B, f.
        // When no `f` pair existed, one is added.
        modifiedSlots.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(item)));

        packet.getModifier().write(1, modifiedSlots);
    }

    @Override
    public void openTitleWindow(Player player, Component titleComponent) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();
        // The open-window packet reuses the id and `a()` value of the player's current `bV`
        // container, with the Adventure title converted to NMS form.
        PacketPlayOutOpenWindow titleWindow = new PacketPlayOutOpenWindow(
                entityPlayer.bV.j,
                entityPlayer.bV.a(),
                (IChatBaseComponent) ComponentConverter.toNms(titleComponent)
        );

        entityPlayer.b.a(titleWindow);
        // Bukkit's `updateInventory` resends the inventory contents after the window packet.
        player.updateInventory();
    }

    @Override
    public void sendTitle(Player player, int i, int j, int k, Component titleComponen) {
        EntityPlayer entityPlayer = ((CraftPlayer) player).getHandle();

        // Without a connection no title packets are sent.
        if (entityPlayer.b == null)
            return;

        // The timing packet goes first with `i`, `j` and `k` passed unchanged, then the text
        // packet.
        entityPlayer.b.a(new ClientboundSetTitlesAnimationPacket(i, j, k));
        entityPlayer.b.a(new ClientboundSetTitleTextPacket(
                (IChatBaseComponent) ComponentConverter.toNms(titleComponen)));
    }

    @Override
    public int getNextContainerId(Player player) {
        return ((CraftPlayer) player).getHandle().bV.k();
    }

    /**
     * Works on an NMS copy, so the caller's stack is never modified. Each section is added only
     * when its bit is clear in the item's HideFlags value.
     */
    @Override
    public ItemStack addTooltipLore(Player player, ItemStack item) {
        // This flag value picks which of the two dye-colour lines is produced further down.
        TooltipFlag tooltipflag = TooltipFlag.a.a;

        EntityPlayer playerHandle = ((CraftPlayer)player).getHandle();
        net.minecraft.world.item.ItemStack item2 = CraftItemStack.asNMSCopy(item);

        ArrayList<IChatBaseComponent> list = Lists.<IChatBaseComponent>newArrayList();
        // The first tooltip entry is the component from `w()`, styled with `A().e`, with
        // `EnumChatFormat.u` added when `y()` holds.
        IChatMutableComponent ichatmutablecomponent = new ChatComponentText("").a(item2.w()).a(item2.A().e);
        if (item2.y()) {
            ichatmutablecomponent.a(EnumChatFormat.u);
        }
        list.add(ichatmutablecomponent);
        int hideFlags = this.getHideFlags(item2);

        if (isFlagVisible(hideFlags, HideFlags.f)) {
            // The item's own extra lines are appended; the `s` field is passed only when a player
            // handle exists, otherwise null.
            item2.c().a(item2, playerHandle==null?null:playerHandle.s, list, tooltipflag);
        }

        if (item2.s()) {
            if (isFlagVisible(hideFlags, HideFlags.a)) {
                net.minecraft.world.item.ItemStack.a(list, item2.v());
                item2.c("Enchantments");
            }

            // NBT type 10 is a compound, so this section runs only when "display" is a compound
            // tag.
            if (item2.t().b("display", 10)) {
                NBTTagCompound nbtTagCompound = item2.t().p("display");

                if (isFlagVisible(hideFlags, HideFlags.g)) {
                    // Type 99 accepts any numeric tag. The colour is formatted as six hex digits,
                    // e.g. 16711680 becomes "#FF0000".
                    if (nbtTagCompound.b("color", 99)) {
                        if (tooltipflag.a()) {
                            list.add(new ChatMessage("item.color", new Object[]{String.format("#%06X", Integer.valueOf(nbtTagCompound.h("color")))}).a(EnumChatFormat.h));
                        } else {
                            list.add(new ChatMessage("item.dyed").a(new EnumChatFormat[]{EnumChatFormat.h, EnumChatFormat.u}));
                        }
                    }
                }

                // Type 9 is a list and 8 a string; a stored VanillaLore list takes priority over
                // Lore.
                if (nbtTagCompound.d("VanillaLore") == 9) {
                    NBTTagList nbtTagList = nbtTagCompound.c("VanillaLore", 8);
                    for (int i = 0; i < nbtTagList.size(); ++i) {
                        String string = nbtTagList.j(i);

                        try {
                            IChatMutableComponent ichatmutablecomponent1 = IChatBaseComponent.ChatSerializer.a(string);
                            if (ichatmutablecomponent1 != null) {
                                // Each string is parsed as JSON text. Null results are skipped,
                                // and parsed lines get `loreStyle` merged in.
                                list.add(ChatComponentUtils.a(ichatmutablecomponent1, loreStyle));
                            }
                        } catch (Exception exception) {
                            nbtTagCompound.r("VanillaLore");
                        }
                    }
                } else if (nbtTagCompound.d("Lore") == 9) {
                    NBTTagList nbtTagList = nbtTagCompound.c("Lore", 8);
                    // The Lore list is saved as VanillaLore before Lore is overwritten at the end.
                    // A stack passed back in is then rebuilt from this saved copy, so generated
                    // lines do not pile up.
                    nbtTagCompound.a("VanillaLore", nbtTagList.d());
                    for (int i = 0; i < nbtTagList.size(); ++i) {
                        String string = nbtTagList.j(i);

                        try {
                            IChatMutableComponent ichatmutablecomponent1 = IChatBaseComponent.ChatSerializer.a(string);
                            if (ichatmutablecomponent1 != null) {
                                list.add(ChatComponentUtils.a(ichatmutablecomponent1, loreStyle));
                            }
                        } catch (Exception exception) {
                            nbtTagCompound.r("Lore");
                        }
                    }
                }
            }
        }

        // Each slot with a non-empty modifier map gets a `ChatComponentText.d` entry and a header
        // translated from "item.modifiers.<slot name>", followed by one line per modifier.
        if (isFlagVisible(hideFlags, HideFlags.b)) {
            for (EnumItemSlot aenumitemslot : EnumItemSlot.values()) {
                Multimap<AttributeBase, AttributeModifier> multimap = item2.a(aenumitemslot);
                if (!multimap.isEmpty()) {
                    list.add(ChatComponentText.d);
                    list.add((new ChatMessage("item.modifiers." + aenumitemslot.d())).a(EnumChatFormat.h));
                    for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries()) {
                        AttributeModifier attributeModifier = entry.getValue();
                        double amount = attributeModifier.d();
                        boolean toSkip = false;
                        // With a player handle, a modifier whose id matches one of the two UUIDs
                        // gets the player's attribute value added. For the damage id the
                        // enchantment bonus is added too, and the line uses the "equals" key.
                        // Example: 5 + 1 + 0 shows 6.
                        if(playerHandle != null) {
                            if (damageModifierUuid.equals(attributeModifier.a())) {
                                // Modifier amount plus the player's base attack damage and the enchantment bonus
                                amount += playerHandle.c(GenericAttributes.f) + EnchantmentManager.a(item2, EnumMonsterType.a);
                                toSkip = true;

                            } else if (speedModifierUuid.equals(attributeModifier.a())) {
                                amount += playerHandle.c(GenericAttributes.h);
                                toSkip = true;
                            }
                        }

                        double percentageAmount;
                        // For operations `b` and `c` the amount is shown as a percentage, e.g.
                        // 0.15 becomes 15. For other operations attribute `c` is scaled by 10, and
                        // the rest are shown as is.
                        if (attributeModifier.c() == AttributeModifier.Operation.b || attributeModifier.c() == AttributeModifier.Operation.c) {
                            percentageAmount = amount * 100D;
                        } else {
                            if (entry.getKey().equals(GenericAttributes.c)) {
                                percentageAmount = amount * 10D;
                            } else {
                                percentageAmount = amount;
                            }
                        }

                        if (toSkip) {
                            list.add((new ChatComponentText(" ")).a(new ChatMessage("attribute.modifier.equals." + attributeModifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(percentageAmount), new ChatMessage(entry.getKey().c())})).a(EnumChatFormat.c));
                        } else {
                            // Zero amounts produce no line. Negative ones are negated for the
                            // "take" key, e.g. -0.1 with operation `b` is shown as 10.
                            if (amount > 0D) {
                                list.add((new ChatMessage("attribute.modifier.plus." + attributeModifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(percentageAmount), new ChatMessage(entry.getKey().c())})).a(EnumChatFormat.j));
                            } else if (amount < 0D) {
                                list.add((new ChatMessage("attribute.modifier.take." + attributeModifier.c().a(), new Object[]{net.minecraft.world.item.ItemStack.c.format(percentageAmount * -1D), new ChatMessage(entry.getKey().c())})).a(EnumChatFormat.m));
                            }
                        }
                    }
                }
            }
        }

        // The unbreakable line needs a tag (`s()`), a visible `HideFlags.c` bit and a true
        // "Unbreakable" boolean.
        if (item2.s() && isFlagVisible(hideFlags, HideFlags.c) && item2.t().q("Unbreakable")) {
            list.add(new ChatMessage("item.unbreakable").a(EnumChatFormat.j));
        }

        NBTTagList nbtTagList = new NBTTagList();

        // Each collected component is serialised to a JSON string so the whole tooltip fits in a
        // string list.
        for (IChatBaseComponent s : list) {
            nbtTagList.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a(s)));
        }

        item2.a("display").a("Lore", nbtTagList);
        // 127 sets the seven lowest bits of HideFlags on the copy.
        item2.t().a("HideFlags", 127);

        ItemStack bukkitStack = CraftItemStack.asBukkitCopy(item2);
        if(item2.C()) {
            int waterWorkerLvl = bukkitStack.getEnchantmentLevel(Enchantment.WATER_WORKER);
            if(waterWorkerLvl > 0) {
                for(Enchantment ench : bukkitStack.getEnchantments().keySet()) {
                    bukkitStack.removeEnchantment(ench);
                }
                bukkitStack.addUnsafeEnchantment(Enchantment.WATER_WORKER, waterWorkerLvl);
            }
        }

        return CraftItemStack.asBukkitCopy(item2);
    }

    /**
     * A section is visible when its mask bit is clear; with hideflags 5 and a mask of 2, 5 & 2 =
     * 0, so it is visible.
     */
    private static boolean isFlagVisible(int hideflags, HideFlags hideitemslot$enumhideflags) {
        return (hideflags & hideitemslot$enumhideflags.a()) == 0;
    }

    /**
     * Returns 0, meaning every section shows, when the tag is null, `s()` is false, or there is no
     * numeric HideFlags entry.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack item) {
        if (item.t() != null) {
            return !item.s() || !item.t().b("HideFlags", 99) ? 0 : item.t().h("HideFlags");
        }
        return 0;
    }

    @Override
    public String getTranslationKey(org.bukkit.Material material) {
        if(material.isBlock()) {
            return CraftMagicNumbers.getBlock(material).h();
        } else {
            return CraftMagicNumbers.getItem(material).a();
        }

    }

    @Override
    public List getTrackingPlayers(Entity entity, boolean owner) {
        List<Player> viewers = new ArrayList<>();

        org.bukkit.craftbukkit.v1_18_R2.CraftWorld world = (org.bukkit.craftbukkit.v1_18_R2.CraftWorld)entity.getWorld();
        // The tracker is found by entity id. When the entity is not tracked, the result holds at
        // most the entity itself.
        PlayerChunkMap.EntityTracker tracker = world.getHandle().k().a.J.get(entity.getEntityId());
        if (tracker != null) {
            for (ServerPlayerConnection playerChunkMap : tracker.f) {
                viewers.add(playerChunkMap.e().getBukkitEntity());
            }
        }
        // With `owner` false, a player entity is added to its own viewer list; with `owner` true
        // it is left out.
        if(!owner && entity instanceof Player p) {
            viewers.add(p);
        }
        return viewers;
    }

    @Override
    public float getAbsorption(LivingEntity living) {
        net.minecraft.world.entity.EntityLiving handle = (net.minecraft.world.entity.EntityLiving)((org.bukkit.craftbukkit.v1_18_R2.entity.CraftEntity)living).getHandle();
        return handle.aX;
    }

    @Nullable
    @Override
    public Object asVanilla(Object componentAdvObj) {
        if(componentAdvObj instanceof Component advComponent) {
            return PaperAdventure.asVanilla(advComponent);
        }
        return null;
    }

    @Override
    public void sendPackets(Player player, Object[] packets) {
        // The cast succeeds only when the runtime array type is `Packet[]`; an `Object[]` of
        // packets throws `ClassCastException`.
        sendPackets(player, (Packet[])packets);
    }

    @Override
    public void sendPacket(Player player, Object packet) {
        sendPacket(player, (Packet)packet);
    }

    @Override
    public void sendBuffer(Player player, Object buffer) {
        // A buffer of any other type fails the cast with `ClassCastException`.
        sendBuffer(player, (PacketDataSerializer)buffer);
    }
}
