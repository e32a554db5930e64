// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer): the Bukkit side of a server
// player. A joined player has a connection (getHandle().c); a packet-only copy of a player has none. The client
// actions (look, scroll, sneak, click, clickSlot, chat) stand for what a client sends: the packet goes through
// ProtocolLib's receiving listeners first, and the server applies it unless they cancel it. die and respawn stand
// for what happens to the player in the game (their events).
package org.bukkit.craftbukkit.v1_20_R3.entity;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.events.PacketEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.PacketPlayInFlying;
import net.minecraft.network.protocol.game.PacketPlayInHeldItemSlot;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.network.protocol.game.PacketPlayOutEntityDestroy;
import net.minecraft.network.protocol.game.PacketPlayOutMount;
import net.minecraft.network.protocol.game.PacketPlayOutOpenWindow;
import net.minecraft.network.protocol.game.PacketPlayOutWindowItems;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.world.inventory.Container;
import net.minecraft.world.inventory.Containers;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.block.CraftBlock;
import org.bukkit.craftbukkit.v1_20_R3.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventoryPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventoryView;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerGameModeChangeEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scoreboard.Scoreboard;

public class CraftPlayer extends CraftLivingEntity implements Player
{
    /** Every message the player got (chat and action bar as text), colour codes removed. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();
    private final CraftInventoryPlayer inventory;
    /** The player's own inventory window (id 0). */
    private final Container inventoryMenu;
    private final CraftInventoryView ownView;
    private CraftInventoryView openView;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean sneaking;
    private boolean handRaised;
    private boolean allowFlight;
    private boolean flying;
    private volatile boolean dead;
    private int nextWindowId;
    /** The entity the client rides as far as the packets it got tell (mount packets), or -1. */
    private volatile int clientVehicle = -1;

    public CraftPlayer(CraftServer server, EntityPlayer entity)
    {
        super(server, entity);
        this.inventory = new CraftInventoryPlayer(this);
        this.inventoryMenu = entity.bS;
        this.ownView = new CraftInventoryView(this, new CraftInventory(this, InventoryType.CRAFTING, 5, "Crafting"));
        this.openView = ownView;
    }

    @Override
    public EntityPlayer getHandle()
    {
        return (EntityPlayer) entity;
    }

    public Container getInventoryMenu()
    {
        return inventoryMenu;
    }

    @Override
    public String getName()
    {
        return getHandle().fR().getName();
    }

    @Override
    public void sendMessage(String message)
    {
        String plain = CraftConsoleCommandSender.stripColor(message);
        messages.add(plain);
        System.out.println(getName() + " <- chat: " + plain);
    }

    @Override
    public boolean isOp()
    {
        return server.isOp(getUniqueId());
    }

    public void setOp(boolean op)
    {
        server.setOp(getUniqueId(), op);
    }

    /** Ops have every permission; others those added here. */
    @Override
    public boolean hasPermission(String name)
    {
        return isOp() || permissions.contains(name);
    }

    public void addPermission(String name)
    {
        permissions.add(name);
    }

    public void removePermission(String name)
    {
        permissions.remove(name);
    }

    @Override
    public boolean isOnline()
    {
        return server.getOnlinePlayers().contains(this);
    }

    /** Fires PlayerTeleportEvent (and PlayerChangedWorldEvent when the world changes), prints where it went; false when cancelled. */
    @Override
    public boolean teleport(Location location)
    {
        Location from = getLocation();
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, from, location.clone());
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return false;
        // This stub keeps the vehicle set by setVehicle; CraftBukkit dismounts a riding player
        // before teleporting it.
        moveTo(event.getTo());
        World to = getWorld();
        System.out.println(getName() + " teleported to " + getLocation().getX() + ", " + getLocation().getY() + ", " + getLocation().getZ() + " in " + to.getName());
        if (to != from.getWorld())
        {
            server.updateTrackers();
            server.getPluginManager().callEvent(new PlayerChangedWorldEvent(this, from.getWorld()));
        }
        return true;
    }

    @Override
    protected double getEyeHeight()
    {
        return sneaking ? 1.27 : 1.62;
    }

    /** Over the player's inventory. */
    @Override
    public EntityEquipment getEquipment()
    {
        return new EntityEquipment()
        {
            @Override
            public ItemStack getItem(EquipmentSlot slot)
            {
                ItemStack item = inventory.getItem(index(slot));
                return item == null ? CraftItemStack.asBukkitCopy(null) : item;
            }

            @Override
            public void setItem(EquipmentSlot slot, ItemStack item)
            {
                inventory.setItem(index(slot), item);
            }
        };
    }

    private int index(EquipmentSlot slot)
    {
        return switch (slot)
        {
            case HAND -> inventory.getHeldItemSlot();
            case OFF_HAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    @Override
    public CraftInventoryPlayer getInventory()
    {
        return inventory;
    }

    @Override
    public CraftInventoryView getOpenInventory()
    {
        return openView;
    }

    /** Opens the inventory in a new window (open-window and window-items packets). */
    @Override
    public CraftInventoryView openInventory(Inventory inventory)
    {
        CraftInventory top = (CraftInventory) inventory;
        nextWindowId = nextWindowId % 100 + 1;
        // Every inventory opens as a chest-shaped generic_9xN window here (27 slots give
        // generic_9x3); CraftBukkit picks the menu type from the inventory type.
        Containers<?> type = new Containers<>("minecraft:generic_9x" + top.getSize() / 9);
        getHandle().bS = new Container(type, nextWindowId);
        openView = new CraftInventoryView(this, top);
        if (getHandle().c != null)
        {
            getHandle().c.b(new PacketPlayOutOpenWindow(nextWindowId, type, IChatBaseComponent.b(top.getTitle())));
            updateInventory();
        }
        return openView;
    }

    /** The client closes the open window; the player's own inventory is open again. */
    public void closeInventory()
    {
        // This stub fires no InventoryCloseEvent and sends no close packet; CraftBukkit's
        // closeInventory does both.
        getHandle().bS = inventoryMenu;
        openView = ownView;
    }

    /** Sends the open window's whole content (window-items packet). */
    @Override
    public void updateInventory()
    {
        List<net.minecraft.world.item.ItemStack> items = new ArrayList<>();
        for (ItemStack item : openView.getItems())
            items.add(CraftItemStack.asNMSCopy(item));
        getHandle().c.b(new PacketPlayOutWindowItems(getHandle().bS.j, getHandle().bS.k(), items, CraftItemStack.asNMSCopy(openView.getCursor())));
    }

    @Override
    public GameMode getGameMode()
    {
        return gameMode;
    }

    /** Fires PlayerGameModeChangeEvent; the mode changes unless it is cancelled. */
    @Override
    public void setGameMode(GameMode mode)
    {
        if (mode == gameMode)
            return;
        PlayerGameModeChangeEvent event = new PlayerGameModeChangeEvent(this, mode);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled())
            return;
        // A spectator is invisible; leaving spectator mode keeps the flag only under an invisibility effect.
        if (mode == GameMode.SPECTATOR || gameMode == GameMode.SPECTATOR)
            getHandle().j(mode == GameMode.SPECTATOR || hasPotionEffect(PotionEffectType.INVISIBILITY));
        gameMode = mode;
    }

    @Override
    public boolean isHandRaised()
    {
        return handRaised;
    }

    /** Raises or lowers the item in hand, as a client charging a trident does. */
    public void setHandRaised(boolean handRaised)
    {
        this.handRaised = handRaised;
    }

    @Override
    public boolean isSneaking()
    {
        return sneaking;
    }

    /** The stand-in has no way to hide players from each other. */
    @Override
    public boolean canSee(Player player)
    {
        return true;
    }

    @Override
    public boolean canSee(Entity entity)
    {
        return true;
    }

    @Override
    public boolean getAllowFlight()
    {
        return allowFlight;
    }

    @Override
    public void setAllowFlight(boolean flight)
    {
        allowFlight = flight;
        if (!flight)
            flying = false;
    }

    public boolean isFlying()
    {
        return flying;
    }

    @Override
    public void setFlying(boolean value)
    {
        flying = value;
    }

    @Override
    public Scoreboard getScoreboard()
    {
        return server.getScoreboard();
    }

    @Override
    public Spigot spigot()
    {
        return (position, components) ->
        {
            String text = BaseComponent.toLegacyText(components);
            if (position == ChatMessageType.ACTION_BAR)
                getHandle().c.b(new ClientboundSetActionBarTextPacket(IChatBaseComponent.b(text)));
            else
                sendMessage(text);
        };
    }

    /** Runs ProtocolLib's receiving listeners on a client packet; the packet to apply, or null when cancelled. */
    public Object receive(Object packet)
    {
        PacketEvent event = ProtocolLibrary.getProtocolManager().onPacketReceiving(this, packet);
        return event.isCancelled() ? null : event.getPacket().getHandle();
    }

    /** The client types a chat line; one starting with "/" is a command (PlayerCommandPreprocessEvent first). */
    public void chat(String message)
    {
        if (!message.startsWith("/"))
        {
            // Plain chat fires no AsyncPlayerChatEvent here, unlike CraftBukkit, and reaches no
            // other player.
            server.getLogger().info("<" + getName() + "> " + message);
            return;
        }
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(this, message);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            server.dispatchCommand(this, event.getMessage().substring(1));
    }

    /**
     * The client turns its head: a look packet, then PlayerMoveEvent; the rotation changes unless cancelled. A player
     * riding an entity (on the server) turns without PlayerMoveEvent.
     */
    public void look(float yaw, float pitch)
    {
        if (!(receive(new PacketPlayInFlying.PacketPlayInLook(yaw, pitch, true)) instanceof PacketPlayInFlying look))
            return;
        Location from = getLocation();
        Location to = from.clone();
        to.setYaw(look.yRot);
        to.setPitch(look.xRot);
        if (getVehicle() != null)
        {
            moveTo(to);
            return;
        }
        PlayerMoveEvent event = new PlayerMoveEvent(this, from, to);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            moveTo(event.getTo());
    }

    /** The client selects a hotbar slot (0-8). */
    public void scroll(int slot)
    {
        if (receive(new PacketPlayInHeldItemSlot(slot)) instanceof PacketPlayInHeldItemSlot held)
            inventory.setHeldItemSlot(held.slot);
    }

    /** Follows what the client was told about its own vehicle (the server calls this for each packet delivered). */
    public void clientReceived(Object packet)
    {
        if (packet instanceof PacketPlayOutMount mount)
        {
            if (IntStream.of(mount.passengers).anyMatch(id -> id == getEntityId()))
                clientVehicle = mount.vehicle;
            else if (mount.vehicle == clientVehicle)
                clientVehicle = -1;
        }
        else if (packet instanceof PacketPlayOutEntityDestroy destroy && destroy.entityIds.contains(clientVehicle))
            clientVehicle = -1;
    }

    /**
     * The client presses or releases shift: PlayerToggleSneakEvent, and, when it rides an entity (on the server or
     * as its packets told it), a steer packet.
     */
    public void sneak()
    {
        boolean now = !sneaking;
        PlayerToggleSneakEvent event = new PlayerToggleSneakEvent(this, now);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled())
            sneaking = now;
        if (getVehicle() != null || clientVehicle != -1)
            receive(new PacketPlayInSteerVehicle(0f, 0f, false, now));
    }

    /** The player dies: PlayerDeathEvent; it stays dead (isDead, not valid) until respawn(). */
    public void die()
    {
        dead = true;
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
    }

    /** The dead player respawns: PlayerRespawnEvent, then it is alive at the respawn location (its world's spawn). */
    public void respawn()
    {
        PlayerRespawnEvent event = new PlayerRespawnEvent(this, getWorld().getSpawnLocation());
        server.getPluginManager().callEvent(event);
        moveTo(event.getRespawnLocation());
        dead = false;
    }

    @Override
    public boolean isDead()
    {
        return dead || super.isDead();
    }

    /** The client left-clicks at air with the main hand. */
    public void click()
    {
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.LEFT_CLICK_AIR, hand, null, EquipmentSlot.HAND));
    }

    /** The client left-clicks the block at x y z of its world with the main hand. */
    public void click(int x, int y, int z)
    {
        ItemStack hand = inventory.getItem(inventory.getHeldItemSlot());
        server.getPluginManager().callEvent(new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, hand, new CraftBlock(getWorld(), x, y, z), EquipmentSlot.HAND));
    }

    /** The client clicks a raw slot of the open window (-999: outside); unless cancelled, slot and cursor swap. */
    public void clickSlot(int rawSlot)
    {
        CraftInventoryView view = openView;
        InventoryType.SlotType type = rawSlot < 0 ? InventoryType.SlotType.OUTSIDE
                : rawSlot < view.getTopInventory().getSize() ? InventoryType.SlotType.CONTAINER
                : view.convertSlot(rawSlot) < 9 ? InventoryType.SlotType.QUICKBAR : InventoryType.SlotType.CONTAINER;
        InventoryAction action = view.getCursor() == null ? InventoryAction.PICKUP_ALL : InventoryAction.SWAP_WITH_CURSOR;
        InventoryClickEvent event = new InventoryClickEvent(view, type, rawSlot, action);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled() || type == InventoryType.SlotType.OUTSIDE)
            return;
        ItemStack current = view.getItem(rawSlot);
        view.setItem(rawSlot, view.getCursor());
        view.setCursor(current);
    }
}
