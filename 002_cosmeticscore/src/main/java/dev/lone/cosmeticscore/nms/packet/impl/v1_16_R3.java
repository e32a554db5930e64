/*
 * Implements the IPackets operations against the v1_16_R3 server internals by casting Bukkit
 * objects to their NMS handles and sending packets through each player's connection. It has three
 * send paths: NMS packets go through PlayerConnection, pre-serialized buffers are written straight
 * at the Netty encoder, and the Object-typed overloads cast and forward to the typed ones. The
 * other methods edit equipment packets, resend window and title packets, and read tracker and
 * entity data. addTooltipLore rebuilds an item's tooltip as lore text using the shared static
 * styles and helpers. Encoder contexts are cached per player in encoderContexts, so later raw
 * sends reuse the first lookup.
 */
package dev.lone.cosmeticscore.nms.packet.impl;

import com.comphenix.protocol.events.PacketContainer;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.ComponentConverter;
import dev.lone.cosmeticscore.nms.packet.IPackets;
import dev.lone.cosmeticscore.shaded.org.jetbrains.annotations.Nullable;

import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.minecraft.server.v1_16_R3.AttributeBase;
import net.minecraft.server.v1_16_R3.AttributeModifier;
import net.minecraft.server.v1_16_R3.ChatComponentText;
import net.minecraft.server.v1_16_R3.ChatComponentUtils;
import net.minecraft.server.v1_16_R3.ChatMessage;
import net.minecraft.server.v1_16_R3.ChatModifier;
import net.minecraft.server.v1_16_R3.ChunkProviderServer;
import net.minecraft.server.v1_16_R3.EnchantmentManager;
import net.minecraft.server.v1_16_R3.EntityLiving;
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
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_16_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_16_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_16_R3.util.CraftMagicNumbers;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public class v1_16_R3
	implements IPackets
{
	/**
	 * Modifiers whose UUID matches one of these two get the player's own attribute values added to
	 * them in addTooltipLore, and are shown as an "equals" line.
	 */
	protected static final UUID attackDamageUuid = UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
	protected static final UUID attackSpeedUuid = UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
	/**
	 * JSON of an empty text component, added as a blank separator line before each slot's modifier
	 * section.
	 */
	static String blankLoreJson = ComponentConverter.componentToJson(ComponentConverter.textOf(""));
	static IChatMutableComponent unbreakableText = new ChatMessage("item.unbreakable").a(EnumChatFormat.BLUE);
	/**
	 * Merged into every generated tooltip line through ChatComponentUtils.a, giving dark purple,
	 * non-italic text.
	 */
	private static final ChatModifier tooltipStyle = ChatModifier.a.setColor(EnumChatFormat.DARK_PURPLE).setItalic(false);

	/**
	 * Returns without writing when the network manager is missing or disconnected. Writing through
	 * the encoder's own context starts the write at that handler and moves toward the socket, so
	 * the encoder itself does not process the buffer.
	 */
	public void sendRawPacket(Player player, PacketDataSerializer packetDataSerializer)
	{
		PlayerConnection conn = ((CraftPlayer) player).getHandle().playerConnection;
		if (conn.networkManager == null || !conn.networkManager.isConnected()) return;

		ChannelHandlerContext ctx;
		if (!encoderContexts.containsKey(player))
		{
			ctx = conn.networkManager.channel.pipeline().context("encoder");
			//What if it's null and then the player object is gc'ed?
			encoderContexts.put(player, ctx);
		}
		else
		{
			ctx = encoderContexts.get(player);
		}
		// The pipeline lookup can yield null, and that null is cached too, so the write is skipped
		// for that player.
		if (ctx != null)
		{
			ctx.writeAndFlush(packetDataSerializer);
		}
	}

	/**
	 * Does nothing when the player has no connection; otherwise the packet goes through the normal
	 * NMS send path.
	 */
	public void sendPacket(Player player, Packet packet)
	{
		PlayerConnection conn = ((CraftPlayer) player).getHandle().playerConnection;
		if (conn != null)
		{
			conn.sendPacket(packet);
		}
	}

	public void sendPackets(Player player, Packet... packet)
	{
		PlayerConnection conn = ((CraftPlayer) player).getHandle().playerConnection;
		if (conn != null)
		{
			for (Packet packet2 : packet)
			{
				conn.sendPacket(packet2);
			}
		}
	}

	/**
	 * Delegates to the interface's default behaviour; no version-specific handling is added.
	 */
	@Override
	public void refreshInventory(Player player)
	{
		IPackets.super.refreshInventory(player);
	}

	@Override
	public int getWindowId(Player player)
	{
		return ((CraftPlayer) player).getHandle().activeContainer.windowId;
	}

	/**
	 * Field index 1 of the equipment packet holds the list of slot/item pairs. Building a new list
	 * leaves the packet's original list unmodified. Only the first HEAD entry is removed, and the
	 * new head item is appended at the end as an NMS copy of the Bukkit stack.
	 */
	@Override
	public void setEquipmentHead(PacketContainer packetContainer, ItemStack itemStack)
	{

		List packetEquipment = (List) packetContainer.getModifier().read(1);

		List<Pair<EnumItemSlot, net.minecraft.server.v1_16_R3.ItemStack>> newEquipment = new ArrayList<>(packetEquipment);

		for (int i = 0; i < newEquipment.size(); i++)
		{
			if (newEquipment.get(i).getFirst() == EnumItemSlot.HEAD)
			{
				newEquipment.remove(i);
				break;
			}
		}
		newEquipment.add(new Pair<>(EnumItemSlot.HEAD, CraftItemStack.asNMSCopy(itemStack)));

		packetContainer.getModifier().write(1, newEquipment);
	}

	/**
	 * Resends the open-window packet with the current container's window id and type but the new
	 * title. It then asks Bukkit to resend the inventory contents.
	 */
	@Override
	public void openTitleWindow(Player player, Component title)
	{
		EntityPlayer ply = ((CraftPlayer) player).getHandle();

		PacketPlayOutOpenWindow packet = new PacketPlayOutOpenWindow(ply.activeContainer.windowId, ply.activeContainer.getType(), (IChatBaseComponent) ComponentConverter.toVanilla(title));

		ply.playerConnection.sendPacket(packet);
		player.updateInventory();
	}

	/**
	 * The timing packet is sent before the title text packet. Nothing is sent when the player has
	 * no connection.
	 */
	@Override
	public void sendTitle(Player player, int fadeinTicks, int dwellTicks, int fadeoutTicks, Component title)
	{
		final EntityPlayer ply = ((CraftPlayer) player).getHandle();

		if (ply.playerConnection == null)
		{
			return;
		}

		ply.playerConnection.sendPacket(new PacketPlayOutTitle(fadeinTicks, dwellTicks, fadeoutTicks));
		ply.playerConnection.sendPacket(new PacketPlayOutTitle(PacketPlayOutTitle.EnumTitleAction.TITLE, (IChatBaseComponent) ComponentConverter.toVanilla(title)));
	}

	/**
	 * This version always reports zero extra slots.
	 */
	@Override
	public int getExtraSlots(Player player)
	{
		return 0;
	}


	/**
	 * Writes the vanilla tooltip lines (name, enchantments, lore, attribute modifiers, unbreakable)
	 * into the item's lore and hides the original tooltip parts.
	 */
	@Override
	public ItemStack addTooltipLore(Player player, final ItemStack material)
	{
		// ply is used below to add the player's attack values to matching modifiers.
		EntityPlayer ply = ((CraftPlayer) player).getHandle();

		net.minecraft.server.v1_16_R3.ItemStack itemStack = CraftItemStack.asNMSCopy(material);

		// Holds a mix of components and raw JSON strings. Each kind is serialized differently when
		// the lore list is written.
		List<Object> lines = new ArrayList<>();
		// The first lore line is a mutable copy of the item name, styled with v().e and then
		// merged with tooltipStyle.
		lines.add(ChatComponentUtils.a(itemStack.getName().mutableCopy().a(itemStack.v().e), tooltipStyle));
		int hideFlags = getHideFlags(itemStack);
		if (itemStack.hasTag())
		{
			// A flag counts as shown when its bit is clear in hideFlags.
			if (isFlagShown(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.ENCHANTMENTS))
			{
				addEnchantmentLore(lines, itemStack.getEnchantments());
				// After its lines are added, the enchantment list is removed from the NMS copy.
				itemStack.removeTag("Enchantments");
			}

			// Type 10 is the NBT compound id. Existing lore entries are read as type 8 strings and
			// kept as raw JSON strings, so they go back into the new lore unchanged.
			if (itemStack.getTag().hasKeyOfType("display", 10))
			{
				NBTTagCompound compoundTag = itemStack.getTag().getCompound("display");
				if (compoundTag.d("Lore") == 9)
				{
					NBTTagList tagList1 = compoundTag.getList("Lore", 8);
					for (int j = 0; j < tagList1.size(); ++j)
					{
						String string = tagList1.getString(j);
						lines.add(string);
					}
				}
			}
		}

		if (isFlagShown(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.MODIFIERS))
		{
			// Each slot with a non-empty modifier map adds a blank line, then a gray slot header,
			// then one line per modifier. Empty slots add nothing.
			for (EnumItemSlot equipmentSlot : EnumItemSlot.values())
			{
				Multimap<AttributeBase, AttributeModifier> multimap = itemStack.a(equipmentSlot);
				if (!multimap.isEmpty())
				{
					lines.add(blankLoreJson);
					lines.add(ChatComponentUtils.a(new ChatMessage("item.modifiers." + equipmentSlot.getSlotName()).a(EnumChatFormat.GRAY), tooltipStyle));

					for (final Map.Entry<AttributeBase, AttributeModifier> attributeModifierEntry : multimap.entries())
					{
						AttributeModifier attributeModifier2 = attributeModifierEntry.getValue();
						double baseValue = attributeModifier2.getAmount();
						boolean bl = false;
						if (ply != null)
						{
							// For the two known UUIDs, the amount is offset by player values and
							// bl is set so the line renders as "equals" instead of plus or take.
							if (attackDamageUuid.equals(attributeModifier2.getUniqueId()))
							{
								baseValue += ply.c(GenericAttributes.ATTACK_DAMAGE) + EnchantmentManager.a(itemStack, EnumMonsterType.UNDEFINED);
								bl = true;
							}
							else if (attackSpeedUuid.equals(attributeModifier2.getUniqueId()))
							{
								baseValue += ply.c(GenericAttributes.ATTACK_SPEED);
								bl = true;
							}
						}

						double k;
						// Additive operations show the raw amount, except knockback resistance,
						// which is multiplied by 10 (0.1 shows as 1). Multiply operations become
						// percentages, so 0.15 shows as 15.
						if (attributeModifier2.getOperation() != AttributeModifier.Operation.MULTIPLY_BASE && attributeModifier2.getOperation() != AttributeModifier.Operation.MULTIPLY_TOTAL)
						{
							if (attributeModifierEntry.getKey().equals(GenericAttributes.KNOCKBACK_RESISTANCE))
							{
								k = baseValue * 10.0D;
							}
							else
							{
								k = baseValue;
							}
						}
						else
						{
							k = baseValue * 100.0D;
						}

						IChatMutableComponent chatbasecomponent = null;

						// With bl set, a dark green "equals" line with a leading space is always
						// built. Otherwise a positive amount gives a blue plus line and a negative
						// one gives a red take line with k negated (-2 shows as 2). An amount of
						// exactly zero adds no line.
						if (bl)
						{
							chatbasecomponent = ChatComponentUtils.a(new ChatComponentText(" ").addSibling(
								new ChatMessage("attribute.modifier.equals." + attributeModifier2.getOperation().a(),
									net.minecraft.server.v1_16_R3.ItemStack.c.format(k),
									new ChatMessage(attributeModifierEntry.getKey().getName())
								)
							).a(EnumChatFormat.DARK_GREEN), tooltipStyle);
						}
						else if (baseValue > 0.0D)
						{
							chatbasecomponent = ChatComponentUtils.a(new ChatMessage("attribute.modifier.plus." + attributeModifier2.getOperation().a(),
									net.minecraft.server.v1_16_R3.ItemStack.c.format(k),
									new ChatMessage(attributeModifierEntry.getKey().getName())
								).a(EnumChatFormat.BLUE), tooltipStyle);
						}
						else if (baseValue < 0.0D)
						{
							chatbasecomponent = ChatComponentUtils.a(new ChatMessage("attribute.modifier.take." + attributeModifier2.getOperation().a(),
									net.minecraft.server.v1_16_R3.ItemStack.c.format(k * -1D),
									new ChatMessage(attributeModifierEntry.getKey().getName())
								).a(EnumChatFormat.RED),
								tooltipStyle);
						}

						if (chatbasecomponent != null)
						{
							lines.add(chatbasecomponent);
						}
					}
				}
			}
		}

		// Unbreakable text is added only when the tag exists, the unbreakable flag is shown and
		// the Unbreakable boolean is true.
		if (itemStack.hasTag() && isFlagShown(hideFlags, net.minecraft.server.v1_16_R3.ItemStack.HideFlags.UNBREAKABLE) && itemStack.getTag().getBoolean("Unbreakable"))
		{
			lines.add(unbreakableText);
		}

		// Components are serialized to JSON by ChatSerializer, while String entries are already
		// JSON and are stored as they are.
		NBTTagList displayLoreNBT = new NBTTagList();
		for (Object line : lines)
		{
			if (line instanceof IChatBaseComponent)
			{
				displayLoreNBT.add(NBTTagString.a(IChatBaseComponent.ChatSerializer.a((IChatBaseComponent) line)));
			}
			else if (line instanceof String)
			{
				displayLoreNBT.add(NBTTagString.a((String) line));
			}
		}
		// The built list replaces any Lore under the display compound, including the original lore
		// already copied into lines.
		itemStack.a("display").set("Lore", displayLoreNBT);

		// Hide all the original tooltip parts
		itemStack.getTag().setInt("HideFlags", 127);
		ItemStack newItemStack = CraftItemStack.asBukkitCopy(itemStack);
		if (itemStack.hasEnchantments())
		{
			int fortune = newItemStack.getEnchantmentLevel(Enchantment.WATER_WORKER);
			if (fortune > 0)
			{
				for (Enchantment next : newItemStack.getEnchantments().keySet())
				{
					newItemStack.removeEnchantment(next);
				}
				newItemStack.addUnsafeEnchantment(Enchantment.WATER_WORKER, fortune);
			}
		}

		// The result is a fresh Bukkit copy of the modified NMS stack.
		return CraftItemStack.asBukkitCopy(itemStack);
	}

	/**
	 * Example: with nbtInt 1 and a flag whose bit is 1, the AND is nonzero, so that part counts as
	 * hidden. A value of 0 shows every part.
	 */
	private static boolean isFlagShown(int nbtInt, net.minecraft.server.v1_16_R3.ItemStack.HideFlags flag)
	{
		return (nbtInt & flag.a()) == 0;
	}


	/**
	 * Returns 0 when there is no tag or no numeric HideFlags value. Type 99 matches any numeric
	 * NBT type.
	 */
	private int getHideFlags(net.minecraft.server.v1_16_R3.ItemStack stack)
	{
		return stack.getTag() != null ? (stack.hasTag() && stack.getTag().hasKeyOfType("HideFlags", 99) ? stack.getTag().getInt("HideFlags") : 0) : 0;
	}

	/**
	 * Entries whose id is not in the enchantment registry are skipped. Levels are clamped to
	 * 0..255 before enchantment.d builds the text.
	 */
	public static void addEnchantmentLore(List lines, NBTTagList enchantmentTagList)
	{
		for (int i = 0; i < enchantmentTagList.size(); ++i)
		{
			NBTTagCompound compoundTag = enchantmentTagList.getCompound(i);
			IRegistry.ENCHANTMENT.getOptional(MinecraftKey.a(compoundTag.getString("id")))
				.ifPresent((enchantment) -> {
					lines.add(ChatComponentUtils.a((IChatMutableComponent) enchantment.d(MathHelper.clamp(compoundTag.getInt("lvl"), 0, 255)), tooltipStyle));
				});
		}

	}

	/**
	 * Blocks take the block's description id, and everything else takes the item's.
	 */
	@Override
	public String getDescriptionId2(Material material){
		if(material.isBlock()){
			return CraftMagicNumbers.getBlock(material).getDescriptionId();
		}
		else{
			return CraftMagicNumbers.getItem(material).getOrCreateDescriptionId();
		}
	}

	/**
	 * Looks the entity up by id in its world's chunk map trackers and returns the players tracking
	 * it. The list is empty when there is no tracker. The entity itself is appended, when it is a
	 * player, only if includeEntityAsWell is false.
	 */
	@Override
	public List getViewers(final Entity entity, final boolean includeEntityAsWell)
	{
		List<Player> list = new ArrayList<>();
		final PlayerChunkMap nmsChunkMap = ((ChunkProviderServer) ((World) ((CraftWorld) entity.getWorld()).getHandle()).getChunkProvider()).playerChunkMap;

		PlayerChunkMap.EntityTracker tracker = nmsChunkMap.trackedEntities.get(entity.getEntityId());
		if (tracker != null)
		{
			for (EntityPlayer ep : tracker.trackedPlayers)
			{
				list.add(ep.getBukkitEntity());
			}
		}
		if (!includeEntityAsWell)
		{
			if (entity instanceof Player)
			{
				list.add((Player) entity);
			}
		}
		return list;
	}

	/**
	 * Reads field aA from the NMS living-entity handle.
	 */
	@Override
	public float getHeadYaw(final LivingEntity entity)
	{
		final EntityLiving e = (EntityLiving) ((CraftEntity) entity).getHandle();
		return e.aA;
	}

	/**
	 * Always returns null for this version.
	 */
	@Nullable
	@Override
	public Object asVanilla(final Object componentAdv)
	{
		return null;
	}

	/**
	 * objects must really be a Packet[] at runtime. A plain Object[] holding packets fails the
	 * array cast with ClassCastException.
	 */
	@Override
	public void sendObjectPackets(final Player player, final Object[] objects)
	{
		sendPackets(player, (Packet[]) objects);
	}

	@Override
	public void sendObjectPacket(final Player player, final Object object)
	{
		sendPacket(player, (Packet) object);
	}

	/**
	 * object must be a PacketDataSerializer; it is forwarded to sendRawPacket and its
	 * encoder-context path.
	 */
	@Override
	public void sendRawObject(final Player player, final Object object)
	{
		sendRawPacket(player, (PacketDataSerializer) object);
	}
}
