/*
 * Implements IPackets against the server's internal classes, turning Bukkit players, items,
 * entities and Adventure components into internal objects and handing packets to each player's
 * PlayerConnection. Buffers that are already serialized skip that path and are written to the
 * channel's "encoder" handler context, which is found by reflection once per player and then
 * cached in encoderContexts. addTooltipLore rebuilds an item's tooltip sections as plain lore on a
 * copy of the item and sets HideFlags on it. The Object-typed overloads at the end cast their
 * argument and delegate to the typed senders.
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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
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
import net.minecraft.network.protocol.game.ClientboundBundlePacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.server.level.EntityPlayer;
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
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

public class v1_20_4 implements IPackets {
    /**
     * Resolved once at class load by searching PlayerConnection for a field of type
     * NetworkManager. sendSerializedPacket reads it reflectively.
     */
    static Field connectionField = Nms.findFieldOfType(PlayerConnection.class, NetworkManager.class);

    /**
     * Compared with each attribute modifier's id in addTooltipLore. A match adds the player's own
     * attribute value to the shown amount.
     */
    protected static final UUID ATTACK_DAMAGE_UUID;
    protected static final UUID ATTACK_SPEED_UUID;
    static {

        ATTACK_DAMAGE_UUID = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
        ATTACK_SPEED_UUID = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    }

    /**
     * Writing at the context named "encoder" sends the buffer toward the head of the Netty
     * pipeline, so the encoder handler itself is passed over and the bytes go out as they are.
     * Nothing is sent while the connection reports it is disconnected.
     */
    public void sendSerializedPacket(Player player, PacketDataSerializer payload)
    {
        PlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;

        if (!playerConnection.isDisconnected()) {
            ChannelHandlerContext handlerContext = null;
            // The lookup runs only on a player's first call. If the reflective read throws,
            // nothing is cached, the error is logged, and the next call tries again.
            if (!encoderContexts.containsKey(player)) {
                try {
                    NetworkManager networkManager = (NetworkManager) connectionField.get(playerConnection);
                    handlerContext = networkManager.n.pipeline().context("encoder");
                    encoderContexts.put(player, handlerContext);
                } catch (IllegalAccessException e) {
                    Log.error("Failed to read player connection field. Some features might not work correctly!", e);
                }
            } else {
                handlerContext = encoderContexts.get(player);
            }

            // The context is null after a failed read, or when the pipeline has no handler named
            // encoder. In both cases the payload is dropped without an error.
            if (handlerContext != null) {
                handlerContext.writeAndFlush(payload);
            }
        }
    }

    /**
     * A bundle is unpacked and its sub-packets are handed to the connection one at a time instead
     * of as one bundle. Any other packet is passed through unchanged.
     */
    public void sendPacket(Player player, Packet<?> packet) {
        if(packet instanceof ClientboundBundlePacket bundlePacket)
        {
            for(Packet<?> sub : bundlePacket.a())
            {
                ((CraftPlayer) player).getHandle().c.b(sub);
            }
            return;
        }

        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    /**
     * Hands each packet to the connection in array order, without the bundle unpacking that
     * sendPacket does. An empty array does nothing.
     */
    public void sendPackets(Player player, Packet<?>... packets) {
        ServerPlayerConnection playerConnection = ((CraftPlayer) player).getHandle().c;

        for(Packet<?> packet : packets)
            playerConnection.b(packet);
    }

    @Override
    public void closeWindow(Player player) {
        IPackets.super.closeWindow(player);
    }

    @Override
    public int getContainerId(Player player) {
        return ((CraftPlayer) player).getHandle().bS.j;
    }

    /**
     * Works on a copy of the packet's slot list at modifier index 1, so the list read from the
     * packet is not edited in place. Only the first pair whose slot is EnumItemSlot.f is removed.
     * The new pair is then appended at the end, so it is added even when no such pair existed.
     */
    @Override
    public void setOffhandItem(PacketContainer newPacket, org.bukkit.inventory.ItemStack cosmeticItem) {
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> oldSlots = (List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>>) newPacket.getModifier().read(1);
        List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> newSlots = new ArrayList<>(oldSlots);

        for(int i = 0 ; i < newSlots.size() ; i++)
        {
            if(newSlots.get(i).getFirst() == EnumItemSlot.f)
            {
                newSlots.remove(i);
                break;
            }
        }

        newSlots.add(new Pair<>(EnumItemSlot.f, CraftItemStack.asNMSCopy(cosmeticItem)));
        newPacket.getModifier().write(1, newSlots);
    }

    /**
     * The packet uses the values j and a() from the player's bS and carries the converted title.
     * updateInventory runs after it so the window contents are sent again.
     */
    @Override
    public void openTitledWindow(Player player, Component component)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        PacketPlayOutOpenWindow windowPacket = new PacketPlayOutOpenWindow(nmsPlayer.bS.j, nmsPlayer.bS.a(), (IChatBaseComponent) ComponentConverter.toVanilla(component));
        nmsPlayer.c.b(windowPacket);

        player.updateInventory();
    }

    @Override
    public void sendTitle(Player player, int fadeIn, int stay, int fadeOut, Component title)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        // The timing packet is passed on before the text packet, with fadeIn, stay and fadeOut
        // unchanged.
        nmsPlayer.c.b(new ClientboundSetTitlesAnimationPacket(fadeIn, stay, fadeOut));
        nmsPlayer.c.b(new ClientboundSetTitleTextPacket((IChatBaseComponent) ComponentConverter.toVanilla(title)));
    }

    @Override
    public int getNextContainerId(Player player) {
        return ((CraftPlayer) player).getHandle().bS.k();
    }

    /**
     * Shared static components. EMPTY_LINE may be added to one lore list several times, which is
     * harmless because each entry is only serialized.
     */
    static IChatMutableComponent EMPTY_LINE = IChatBaseComponent.i();
    static IChatMutableComponent UNBREAKABLE_LINE = IChatBaseComponent.c("item.unbreakable").a(EnumChatFormat.j);
    private static final ChatModifier TOOLTIP_STYLE = ChatModifier.a.a(EnumChatFormat.f).b(false);

    /**
     * Collects tooltip lines in a mixed list of components and strings, in this order: name,
     * enchantments, existing lore, attribute blocks, unbreakable. It then writes them as the lore
     * of an internal copy, so the caller's item is not changed.
     */
    @Override
    public org.bukkit.inventory.ItemStack addTooltipLore(Player player, org.bukkit.inventory.ItemStack bukkitItem)
    {
        EntityPlayer nmsPlayer = ((CraftPlayer) player).getHandle();
        var nmsItem = CraftItemStack.asNMSCopy(bukkitItem);

        List<Object> lines = new ArrayList<>();

        //display name
        lines.add(ChatComponentUtils.a(nmsItem.y().f().a(nmsItem.C().e), TOOLTIP_STYLE));

        //real item info
        int hide = this.getHideFlags(nmsItem);
        // Enchantment lines and existing lore are read only when u() is true.
        if (nmsItem.u()) {
            if (isFlagShown(hide, HideFlags.a)) {
                addEnchantmentLore(lines, nmsItem.x());

            }

            if (nmsItem.v().b("display", 10)) {
                NBTTagCompound compoundTag = nmsItem.v().p("display");
                if (compoundTag.d("Lore") == 9) {
                    // Existing lore entries are added as the values j(i) returns. The final loop
                    // writes String entries back unchanged.
                    NBTTagList listTag = compoundTag.c("Lore", 8);

                    for (int i = 0; i < listTag.size(); ++i) {
                        lines.add(listTag.j(i));
                    }
                }
            }
        }

        // Every slot whose modifier map is not empty gets a blank line, a heading keyed
        // "item.modifiers." plus the slot's e() name, and then one line per modifier.
        if (isFlagShown(hide, HideFlags.b)) {
            EnumItemSlot[] slots = EnumItemSlot.values();
            int slotCount = slots.length;

            for (int slotIndex = 0; slotIndex < slotCount; ++slotIndex) {
                EnumItemSlot equipmentslot = slots[slotIndex];
                Multimap<AttributeBase, AttributeModifier> multimap = nmsItem.a(equipmentslot);
                if (!multimap.isEmpty()) {
                    lines.add(EMPTY_LINE);
                    lines.add(ChatComponentUtils.a(IChatBaseComponent.c("item.modifiers." + equipmentslot.e()).a(EnumChatFormat.h), TOOLTIP_STYLE));

                    for (Map.Entry<AttributeBase, AttributeModifier> entry : multimap.entries()) {
                        AttributeModifier attributemodifier = entry.getValue();
                        double d0 = attributemodifier.c();
                        boolean flag = false;
                        if (nmsPlayer != null) {
                            // For the two known ids the player's attribute value is added, plus
                            // the EnchantmentManager bonus for damage, and the line is shown as a
                            // total. Example: a modifier of 3 with a player value of 1 gives d0 =
                            // 4, rendered with the "equals" key.
                            if (ATTACK_DAMAGE_UUID.equals(attributemodifier.a())) {
                                d0 += nmsPlayer.c(GenericAttributes.c);
                                d0 += (double) EnchantmentManager.a(nmsItem, EnumMonsterType.a);
                                flag = true;
                            } else if (ATTACK_SPEED_UUID.equals(attributemodifier.a())) {
                                d0 += nmsPlayer.c(GenericAttributes.e);
                                flag = true;
                            }
                        }

                        //real attribute lines
                        double d1;
                        // Operations b and c are scaled by 100, and GenericAttributes.i by 10.
                        // Example: d0 = 0.15 with operation b is shown as 15.
                        if (attributemodifier.b() == AttributeModifier.Operation.b || attributemodifier.b() == AttributeModifier.Operation.c) {
                            d1 = d0 * 100.0D;
                        } else if (entry.getKey().equals(GenericAttributes.i)) {
                            d1 = d0 * 10.0D;
                        } else {
                            d1 = d0;
                        }

                        IChatMutableComponent attributeLineComponent = null;

                        // A total uses the "equals" key with a leading space. A positive value
                        // uses "plus". A negative value uses "take" with the sign flipped, so -2
                        // is shown as 2. A zero that is not a total adds no line.
                        if (flag) {
                            attributeLineComponent = ChatComponentUtils.a(IChatBaseComponent.b(" ").b(IChatBaseComponent.a("attribute.modifier.equals." + attributemodifier.b().a(), new Object[]{net.minecraft.world.item.ItemStack.g.format(d1), IChatBaseComponent.c(entry.getKey().c())})).a(EnumChatFormat.c),TOOLTIP_STYLE);
                        } else if (d0 > 0.0D) {
                            attributeLineComponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.plus." + attributemodifier.b().a(), new Object[]{net.minecraft.world.item.ItemStack.g.format(d1), IChatBaseComponent.c(entry.getKey().c())}).a(EnumChatFormat.j),TOOLTIP_STYLE);

                        } else if (d0 < 0.0D) {
                            attributeLineComponent = ChatComponentUtils.a(IChatBaseComponent.a("attribute.modifier.take." + attributemodifier.b().a(), new Object[]{net.minecraft.world.item.ItemStack.g.format(d1 * -1.0D), IChatBaseComponent.c(entry.getKey().c())}).a(EnumChatFormat.m),TOOLTIP_STYLE);
                        }

                        if (attributeLineComponent != null) {
                            lines.add(attributeLineComponent);
                        }
                    }
                }
            }
        }

        // Like the earlier tag sections, this checks u() before reading v().
        if (nmsItem.u() && isFlagShown(hide, HideFlags.c) && nmsItem.v().q("Unbreakable")) {
            lines.add(UNBREAKABLE_LINE);
        }

        // Components are serialized to JSON strings through ChatSerializer, strings are stored as
        // they are, and any other type is skipped.
        NBTTagList loreList = new NBTTagList();

        for(Object line : lines)
        {
            if(line instanceof IChatBaseComponent advLine)
                loreList.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a(advLine)));
            else if(line instanceof String strLine)
                loreList.add(NBTTagString.a(strLine));
        }

        // The old lore was already copied into lines, so replacing the Lore entry keeps it.
        // HideFlags is then set to 63+64 on the copy.
        nmsItem.a("display").a("Lore", loreList);
        nmsItem.v().a("HideFlags", 63+64);

        var bukkit = CraftItemStack.asBukkitCopy(nmsItem);

        // When E() is true and WATER_WORKER is present, every enchantment is stripped from the
        // Bukkit copy and only WATER_WORKER is restored at its previous level. The enchantment
        // names are still in the lore.
        if (nmsItem.E())
        {
            int enchLevel = bukkit.getEnchantmentLevel(Enchantment.WATER_WORKER);
            if(enchLevel>0)
            {
                bukkit.removeEnchantments();
                bukkit.addUnsafeEnchantment(Enchantment.WATER_WORKER, enchLevel);
            }
        }

        return bukkit;
    }

    /**
     * A flag counts as shown when its mask bit is clear. Example: with hide = 5, a mask of 4 gives
     * 5 & 4 = 4, so the section is hidden, while a mask of 2 gives 0, so it is shown. When hide is
     * 0, every section is shown.
     */
    private static boolean isFlagShown(int i, HideFlags itemFlag) {
        return (i & itemFlag.a()) == 0;
    }

    /**
     * Returns 0 when v() is null or has no HideFlags entry that passes the b check, so by default
     * every section is shown.
     */
    private int getHideFlags(net.minecraft.world.item.ItemStack nmsItem) {
        return nmsItem.v() != null ? nmsItem.v().b("HideFlags", 99) ? nmsItem.v().h("HideFlags") : 0 : 0;
    }

    /**
     * Looks up each compound's enchantment in BuiltInRegistries.f by the id from
     * EnchantmentManager.b. Ids that are not registered add no line, and the level comes from
     * EnchantmentManager.a.
     */
    public static void addEnchantmentLore(List<Object> lines, NBTTagList enchantmentTags) {
        for (int i = 0; i < enchantmentTags.size(); ++i) {
            NBTTagCompound compoundtag = enchantmentTags.a(i);
            BuiltInRegistries.f.b(EnchantmentManager.b(compoundtag)).ifPresent((enchant) -> {
                lines.add(ChatComponentUtils.a((IChatMutableComponent) enchant.d(EnchantmentManager.a(compoundtag)),TOOLTIP_STYLE));
            });
        }

    }

    @Override
    public String getTranslationKey(Material material)
    {
        // Block materials are resolved through their block and all other materials through their
        // item, so each kind gets its own key.
        if(material.isBlock())
            return CraftMagicNumbers.getBlock(material).h();

        return CraftMagicNumbers.getItem(material).a();
    }

    @Override
    public List<Player> getTrackingPlayers(org.bukkit.entity.Entity bukkitEntity, boolean excludeSelf)
    {
        List<Player> list = new ArrayList<>();
        // Looks up the world's tracker entry by entity id. With no entry, the list holds at most
        // the entity itself.
        var track = ((CraftWorld)bukkitEntity.getWorld()).getHandle().l().a.K.get(bukkitEntity.getEntityId());

        if(track!=null)
        {
            for(ServerPlayerConnection pl : track.f)
                list.add(pl.p().getBukkitEntity());
        }

        // The entity itself is appended at the end only when excludeSelf is false and it is a
        // player. There is no check for it already being in the list.
        if(!excludeSelf && bukkitEntity instanceof Player)
            list.add((Player) bukkitEntity);

        return list;
    }

    @Override
    public void sendDebugMarker(Player player, Location location, int color, int duration, String label)
    {
        // The marker position is truncated to block coordinates, and colour, label and duration
        // are passed unchanged.
        var packet = new ClientboundCustomPayloadPacket(new GameTestAddMarkerDebugPayload(new BlockPosition(location.getBlockX(), location.getBlockY(), location.getBlockZ()), color, label, duration));
        ((CraftPlayer) player).getHandle().c.b(packet);
    }

    @Override
    public void clearDebugMarkers(Player player)
    {
        ((CraftPlayer) player).getHandle().c.b(new ClientboundCustomPayloadPacket(new GameTestClearMarkersDebugPayload()));
    }

    @Override
    public float getHeadRotation(LivingEntity entity)
    {
        return ((EntityLiving) ((CraftEntity) entity).getHandle()).aU;
    }

    @Override
    public @Nullable Object asVanilla(Object componentAdvObj)
    {
        // Any argument that is not an Adventure Component, including null, gives null.
        if(componentAdvObj instanceof Component comp) {
            return PaperAdventure.asVanilla(comp);
        }

        return null;
    }

    @Override
    public void sendPackets(Player player, Object[] os) {
        // The array itself must be a Packet array at runtime. An Object[] holding packets fails
        // this cast with ClassCastException.
        sendPackets(player, (Packet<?>[]) os);
    }

    @Override
    public void sendPacketObject(Player player, Object o) {
        // The object must be a Packet, otherwise the cast throws before sendPacket runs.
        sendPacket(player, (Packet<?>) o);
    }

    @Override
    public void sendSerializedObject(Player player, Object o) {
        // The object must be a PacketDataSerializer, which then goes through the cached encoder
        // context like any serialized packet.
        sendSerializedPacket(player, (PacketDataSerializer) o);
    }
}
