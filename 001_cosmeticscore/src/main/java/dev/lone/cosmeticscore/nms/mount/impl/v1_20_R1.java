/*
 * Implements NmsPacketHandler for the v1_20_R1 CraftBukkit classes. It builds attach, mount,
 * equipment, slot, spawn, metadata and destroy packets and sends them through PacketHelper, except
 * mount packets, which are returned to the caller. Mount state is shared with PacketManager:
 * mountEntity merges and stores each vehicle's passenger array and registers its packet in
 * ignoredPackets, and sendIntPacket clears the vehicle's entry. sendMove computes a target angle
 * and passes it to smoothBodyYaw, which adjusts the player's aV field in place. A static block
 * prepares reflected watchers and a shared all-air equipment list when the class loads.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import com.mojang.datafixers.util.Pair;

import dev.lone.cosmeticscore.main.IntArrays;
import dev.lone.cosmeticscore.main.Log;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.nms.mount.NmsPacketHandler;
import dev.lone.cosmeticscore.nms.mount.PacketManager;
import dev.lone.cosmeticscore.nms.packet.PacketHelper;

import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.PacketDataSerializer;
import net.minecraft.network.protocol.game.PacketPlayOutAttachEntity;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutEntityEquipment;
import net.minecraft.network.protocol.game.PacketPlayOutEntityMetadata;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutNamedEntitySpawn;
import net.minecraft.network.protocol.game.PacketPlayOutSetSlot;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.util.MathHelper;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EnumItemSlot;
import net.minecraft.world.entity.monster.EntityPhantom;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.world.entity.player.EntityHuman;

import org.apache.commons.lang.ArrayUtils;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R1.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R1.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R1.inventory.CraftItemStack;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class v1_20_R1 implements NmsPacketHandler {
	/**
	 * Set by reflection in the static block; these remain null when the lookup fails, because the
	 * exception is only logged.
	 */
	static DataWatcherObject slimeSizeWatcher = null;
	static DataWatcherObject phantomSizeWatcher = null;
	static net.minecraft.world.item.ItemStack emptyItem;
	/**
	 * Six pairs of slot and the single shared air stack, reused unchanged by every resetPlayer
	 * call.
	 */
	static List emptyEquipment;

	static {
		try {
			@SuppressWarnings("rawtypes")
			Field entitySlimeSizeField = ReflectionUtils.getFieldByType(EntitySlime.class, DataWatcherObject.class);
			if (entitySlimeSizeField == null) {
				throw new NullPointerException();
			}
			slimeSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(entitySlimeSizeField, null);//null, this works as static
		} catch (Exception e) {
			Log.error("Error getting SIZE field of Slime entity.");
			e.printStackTrace();
		}
		try {
			@SuppressWarnings("rawtypes")
			Field entityPhantomSizeField = ReflectionUtils.getFieldByType(EntityPhantom.class, DataWatcherObject.class);
			if (entityPhantomSizeField == null) {
				throw new NullPointerException();
			}
			phantomSizeWatcher = (DataWatcherObject) ReflectionUtils.getFieldValue(entityPhantomSizeField, null);//null, this works as static
		} catch (Exception e) {
			Log.error("Error getting SIZE field of Phantom entity.");
			e.printStackTrace();
		}
		emptyItem = CraftItemStack.asNMSCopy(new org.bukkit.inventory.ItemStack(org.bukkit.Material.AIR));
		emptyEquipment = new ArrayList();

		// Slot order f, e, d, c, a, b matches buildEquipmentPacket, and sendEquipment maps these
		// constants from HEAD, CHEST, LEGS, FEET, HAND and OFF_HAND.
		emptyEquipment.add(new Pair(EnumItemSlot.f, emptyItem));
		emptyEquipment.add(new Pair(EnumItemSlot.e, emptyItem));
		emptyEquipment.add(new Pair(EnumItemSlot.d, emptyItem));
		emptyEquipment.add(new Pair(EnumItemSlot.c, emptyItem));
		emptyEquipment.add(new Pair(EnumItemSlot.a, emptyItem));
		emptyEquipment.add(new Pair(EnumItemSlot.b, emptyItem));
	}

	// Turns the player's body toward the direction of movement
	@Override
	public void sendMove(Player p, Location from, Location to) {
		EntityPlayer ep = ((CraftPlayer) p).getHandle();

		double dx = to.getX() - from.getX();
		double dz = to.getZ() - from.getZ();
		// Squared horizontal distance. For example, dx 0.03 and dz 0 give 0.0009, under
		// 0.0025000002, so the current aV value is passed on and no angle is computed.
		float f2 = (float) (dx * dx + dz * dz);
		float whatever = ep.aV;
		if (f2 > 0.0025000002F) {
			// 57.295776 is 180/π, which turns MathHelper.d's result into degrees before the -90
			// shift.
			whatever = (float) MathHelper.d(dz, dx) * 57.295776F - 90.0F;
			float f5 = MathHelper.e(MathHelper.g(ep.dy()) - whatever);
			// Differences strictly between 95 and 265 flip the target by 180; at exactly 95 or 265
			// the target is kept.
			if (95.0F < f5 && f5 < 265.0F) {
				whatever -= 180.0F;
			}
		}

		smoothBodyYaw(ep, whatever);
	}

	@Override
	public void sendAttachToWorld(World w, int entityId, int targetPlayerEntityId) {
		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		// Writes the target id first and then entityId for the buffer constructor; the packet is
		// wrapped in a one-element array for sendToWorld.
		serializer.writeInt(targetPlayerEntityId);
		serializer.writeInt(entityId);
		PacketHelper.sendToWorld(w, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(serializer)});
	}

	@Override
	public void sendAttach(Player p, int entityId, int targetPlayerEntityId) {
		// Same two ints as sendAttachToWorld, but delivered to p alone.
		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		serializer.writeInt(targetPlayerEntityId);
		serializer.writeInt(entityId);
		PacketHelper.sendRawPacket(p, new PacketPlayOutAttachEntity(serializer));
	}

	@Override
	public void clearEffectFor(Player p, int targetPlayerEntityId) {
		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		// 0 is written where sendAttach writes entityId; clearEffectInWorld sends the same bytes
		// to the whole world.
		serializer.writeInt(targetPlayerEntityId);
		serializer.writeInt(0);
		PacketHelper.sendRawPacket(p, new PacketPlayOutAttachEntity(serializer));
	}

	@Override
	public void clearEffectInWorld(World w, int targetPlayerEntityId) {
		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		serializer.writeInt(targetPlayerEntityId);
		serializer.writeInt(0);
		PacketHelper.sendToWorld(w, new PacketPlayOutAttachEntity[]{new PacketPlayOutAttachEntity(serializer)});
	}

	@Override
	public PacketPlayOutMount sendIntPacket(int vehicle, int passenger) {
		// Returns a single-passenger packet unsent. Removing the vehicle's cached entry keeps a
		// later mountEntity from merging old passengers into its list.
		int[] passengers = new int[]{passenger};
		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		serializer.d(vehicle);
		serializer.a(passengers);
		PacketManager.entityPassengers.remove(vehicle);
		return new PacketPlayOutMount(serializer);
	}

	public PacketPlayOutMount mountEntity(Entity vehicle, int... passengerIds) {
		// Takes the cached ids for this vehicle plus passengerIds; a null lookup makes addAll
		// return a copy of passengerIds alone. For example, cached {3, 4} and new {4, 9}
		// concatenate to {3, 4, 4, 9} before distinct.
		int[] previousPassengers = (int[]) PacketManager.entityPassengers.get(vehicle.af());
		int[] newPassengers = (int[]) ArrayUtils.addAll(previousPassengers, passengerIds);
		newPassengers = IntArrays.distinct(newPassengers);

		PacketDataSerializer serializer = new PacketDataSerializer(Unpooled.buffer());
		serializer.d(vehicle.af());
		serializer.a(newPassengers);

		var passet = new PacketPlayOutMount(serializer);
		// The packet is registered in ignoredPackets, and the merged array replaces the cache, so
		// the next call extends it.
		PacketManager.ignoredPackets.add(passet);
		PacketManager.entityPassengers.put(vehicle.af(), newPassengers);
		return passet;
	}

	@Override
	public void sendEquipment(Player p, org.bukkit.entity.Entity anyEntity, ItemStack item, EquipmentSlot slot) {
		// Any slot value without a case leaves nmsSlot null.
		EnumItemSlot nmsSlot = null;
		switch (slot) {
			case HAND -> nmsSlot = EnumItemSlot.a;
			case OFF_HAND -> nmsSlot = EnumItemSlot.b;
			case FEET -> nmsSlot = EnumItemSlot.c;
			case LEGS -> nmsSlot = EnumItemSlot.d;
			case CHEST -> nmsSlot = EnumItemSlot.e;
			case HEAD -> nmsSlot = EnumItemSlot.f;
		}
		// A one-entry equipment packet for anyEntity's id, sent to p only.
		var packet = new PacketPlayOutEntityEquipment(anyEntity.getEntityId(), List.of(new Pair(nmsSlot, CraftItemStack.asNMSCopy(item))));
		PacketHelper.sendRawPacket(p, packet);
	}

	@Override
	public void sendItemSlot(Player p, ItemStack item, int slot) {
		// The slot index is used as given, and the container id is looked up for p on each call.
		var packet = new PacketPlayOutSetSlot(PacketHelper.getHandler().getContainerId(p), 0, slot, CraftItemStack.asNMSCopy(item));
		PacketHelper.sendRawPacket(p, packet);
	}

	private void smoothBodyYaw(EntityPlayer entity, float yaw) {
		// Eases aV 30% toward yaw; a difference of 20 moves it by 6.
		float bodyYawDiff = MathHelper.g(yaw - entity.aV);
		entity.aV += bodyYawDiff * 0.3F;
		// The offset from dy() is clamped to -75..75, and aV is rebuilt from dy(), so aV ends
		// within 75 of dy().
		float headYawDiff = MathHelper.g(entity.dy() - entity.aV);
		if (headYawDiff < -75.0F) {
			headYawDiff = -75.0F;
		}

		if (headYawDiff >= 75.0F) {
			headYawDiff = 75.0F;
		}

		entity.aV = entity.dy() - headYawDiff;
		// 2500 is 50 squared, so offsets beyond 50 pull aV back by a fifth; an offset of 60 gives
		// dy() - 60 + 12 = dy() - 48.
		if (headYawDiff * headYawDiff > 2500.0F) {
			entity.aV += headYawDiff * 0.2F;
		}
	}

	@Override
	public void setPreviewMode(org.bukkit.entity.Entity entity, boolean showToSelf) {
		Entity nmsEntity = ((CraftEntity) entity).getHandle();
		// Destroy packet for the entity's own id; showToSelf goes unchanged to sendPacketTo.
		var packet = new PacketPlayOutEntityDestroy(entity.getEntityId());
		PacketHelper.sendPacketTo(nmsEntity, packet, showToSelf);
	}

	@Override
	public void setFlag(Player p, boolean showToSelf) {
		EntityHuman pc = (EntityHuman) ((CraftEntity) p).getHandle();
		// The spawn packet is sent before metadata and equipment, so the receiver has the entity
		// those packets target.
		var packet1 = new PacketPlayOutNamedEntitySpawn(pc);
		var packet2 = new PacketPlayOutEntityMetadata(pc.af(), ((CraftEntity) p).getHandle().aj().c());
		PacketHelper.sendPacketTo(pc, packet1, showToSelf);
		PacketHelper.sendPacketTo(pc, packet2, showToSelf);
		PacketHelper.sendPacketTo(pc, buildEquipmentPacket(p, pc), showToSelf);
	}

	@Override
	public int getTrackingRange(World world) {
		var x = ((CraftWorld) world).getHandle();
		// Returns the smaller of the world's Spigot player and monster tracking ranges; 64 and 48
		// give 48.
		return Math.min(x.spigotConfig.playerTrackingRange, x.spigotConfig.monsterTrackingRange);
	}

	/**
	 * Calls j(true) on the handle; showEntity passes false to the same call.
	 */
	@Override
	public void hideEntity(org.bukkit.entity.Entity anyEntity) {
		((CraftEntity) anyEntity).getHandle().j(true);
	}

	@Override
	public void resetPlayer(Player p) {
		((EntityHuman) ((CraftEntity) p).getHandle()).j(true);//this is setInvisible
		// After j(true), the shared air list is sent to p under p's own id.
		var packet1 = new PacketPlayOutEntityEquipment(p.getEntityId(), emptyEquipment);
		PacketHelper.sendRawPacket(p, packet1);
	}

	@Override
	public void showEntity(org.bukkit.entity.Entity anyEntity) {
		((CraftEntity) anyEntity).getHandle().j(false);
	}

	@Override
	public void refreshPlayer(Player p) {
		// Calls j(true) then j(false) on the same handle, then sends p the real equipment for the
		// slots resetPlayer filled with air.
		EntityHuman pc = (EntityHuman) ((CraftEntity) p).getHandle();
		pc.j(true);//this is setInvisible
		pc.j(false);
		PacketHelper.sendRawPacket(p, buildEquipmentPacket(p, pc));
	}

	private PacketPlayOutEntityEquipment buildEquipmentPacket(Player p, EntityHuman pc) {
		// A fresh list on each call: armor is read through fN().e(3) down to e(0) beside constants
		// f, e, d, c, and the hand items through fN().m.
		List<Pair<EnumItemSlot, net.minecraft.world.item.ItemStack>> list = new ArrayList<>();

		list.add(new Pair(EnumItemSlot.f, pc.fN().e(3)));
		list.add(new Pair(EnumItemSlot.e, pc.fN().e(2)));
		list.add(new Pair(EnumItemSlot.d, pc.fN().e(1)));
		list.add(new Pair(EnumItemSlot.c, pc.fN().e(0)));
		list.add(new Pair(EnumItemSlot.a, pc.fN().m.eO()));
		list.add(new Pair(EnumItemSlot.b, pc.fN().m.eP()));

		return new PacketPlayOutEntityEquipment(p.getEntityId(), list);
	}

	@Override
	public Object createMountPacket(Object target, int[] ints) {
		// Interface bridge: target must be a server Entity, or the cast throws ClassCastException.
		return mountEntity((Entity) target, ints);
	}
}
