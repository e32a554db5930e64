// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.CraftServer): the running server. It loads and
// enables plug-ins (from a jar, or from a class loader that already holds one), keeps their commands, the worlds,
// the joined players and their connections (every packet is run through ProtocolLib's listeners, recorded and printed
// as one console line), the entity trackers (in a world every player tracks every other player), and runs the
// scheduler: by hand (tick(n), tests) or in a 20 TPS loop (startLoop(), the start class).
package org.bukkit.craftbukkit.v1_20_R3;

import com.comphenix.protocol.ProtocolLibrary;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketEvent;
import com.mojang.authlib.GameProfile;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.minecraft.network.protocol.Packet;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.EntityPlayer;
import net.minecraft.server.level.PlayerChunkMap;
import net.minecraft.server.level.WorldServer;
import net.minecraft.server.network.PlayerConnection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityLiving;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.v1_20_R3.command.CraftConsoleCommandSender;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftInventory;
import org.bukkit.craftbukkit.v1_20_R3.inventory.CraftItemStack;
import org.bukkit.craftbukkit.v1_20_R3.scheduler.CraftScheduler;
import org.bukkit.craftbukkit.v1_20_R3.scoreboard.CraftScoreboard;
import org.bukkit.craftbukkit.v1_20_R3.util.CraftMagicNumbers;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.world.WorldLoadEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.InvalidDescriptionException;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Unlike CraftBukkit, players come only from join and quit, their packets end in an in-memory sink
 * that prints one line each, and ticks run only through tick(n) or the loop that startLoop starts.
 */
public class CraftServer implements Server
{
    private final File serverDir;
    private final MinecraftServer console = new MinecraftServer();
    private final DedicatedPlayerList playerList = new DedicatedPlayerList(console);
    private final Logger logger = Logger.getLogger("Minecraft");
    private final CraftPluginManager pluginManager = new CraftPluginManager(this);
    private final CraftScheduler scheduler = new CraftScheduler(logger);
    private final CraftConsoleCommandSender consoleSender = new CraftConsoleCommandSender();
    private final CraftScoreboard scoreboard = new CraftScoreboard();
    private final List<CraftWorld> worlds = new CopyOnWriteArrayList<>();
    private final List<CraftPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final AtomicInteger errors = new AtomicInteger();
    private volatile boolean running = true;
    private Thread loop;

    /** Becomes Bukkit's server, with the world "world" and the ProtocolLib stand-in plug-in; ticks by hand until startLoop(). */
    public CraftServer(File serverDir)
    {
        this.serverDir = serverDir;
        installLogging();
        Bukkit.setServer(this);
        Entity.bukkitFactory = e -> e instanceof EntityPlayer p ? new CraftPlayer(this, p)
                : e instanceof EntityLiving l ? new CraftLivingEntity(this, l) : new CraftEntity(this, e);
        ProtocolManager.setServerHook(new PacketHook());
        createWorld("world");
        loadStandIn("ProtocolLib");
    }

    /** Prints log records as console lines and counts the SEVERE ones. */
    private void installLogging()
    {
        Logger root = Logger.getLogger("");
        for (Handler h : root.getHandlers())
            root.removeHandler(h);
        root.addHandler(new Handler()
        {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record)
            {
                if (record.getLevel().intValue() >= Level.SEVERE.intValue())
                    errors.incrementAndGet();
                String name = record.getLoggerName();
                String prefix = name == null || name.isEmpty() || name.equals("Minecraft") ? "" : "[" + name + "] ";
                System.out.println("[" + record.getLevel() + "] " + prefix + CraftConsoleCommandSender.stripColor(formatter.formatMessage(record)));
                if (record.getThrown() != null)
                    record.getThrown().printStackTrace(System.out);
            }

            @Override
            public void flush()
            {
                System.out.flush();
            }

            @Override
            public void close()
            {
            }
        });
    }

    /** SEVERE log records since the start (failed enables, failing event handlers and tasks, plug-in errors). */
    public int getErrorCount()
    {
        return errors.get();
    }

    public DedicatedPlayerList getHandle()
    {
        return playerList;
    }

    @Override
    public String getName()
    {
        return "CraftBukkit";
    }

    @Override
    public String getVersion()
    {
        // This is a fixed string, where CraftBukkit reports the build it runs.
        return "stand-in (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion()
    {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public CraftPluginManager getPluginManager()
    {
        return pluginManager;
    }

    @Override
    public CraftScheduler getScheduler()
    {
        return scheduler;
    }

    @Override
    public CraftMagicNumbers getUnsafe()
    {
        return CraftMagicNumbers.INSTANCE;
    }

    // ---- plug-ins

    /** Loads and enables the plug-in jar (plugin.yml at its root); its class loader's parent is the server's. */
    public JavaPlugin loadPlugin(File jar)
    {
        try
        {
            URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader());
            return loadPlugin(loader, loader.findResource("plugin.yml"), jar);
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot load " + jar, e);
        }
    }

    /** Loads and enables the plug-in a class loader already holds (plugin.yml as its resource), e.g. a test's class path. */
    public JavaPlugin loadPlugin(ClassLoader loader)
    {
        return loadPlugin(loader, loader.getResource("plugin.yml"), null);
    }

    private JavaPlugin loadPlugin(ClassLoader loader, URL descriptionUrl, File file)
    {
        try
        {
            if (descriptionUrl == null)
                throw new InvalidDescriptionException("plugin.yml not found");
            PluginDescriptionFile description;
            try (InputStream in = descriptionUrl.openStream())
            {
                description = new PluginDescriptionFile(in);
            }
            // Only hard dependencies are checked, and any failure becomes an
            // IllegalStateException; Bukkit's loadPlugin throws UnknownDependencyException or
            // InvalidPluginException and leaves enabling to a separate enablePlugin call.
            for (String dependency : description.getDepend())
                if (pluginManager.getPlugin(dependency) == null)
                    throw new InvalidDescriptionException("Unknown dependency " + dependency + " of " + description.getName());
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            return enable(plugin, description, loader, file);
        }
        catch (IOException | InvalidDescriptionException | ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot load plug-in" + (file == null ? "" : " " + file), e);
        }
    }

    /** Loads an empty stand-in plug-in of that name, so the plug-in sees it as present (ItemsAdder, ModelEngine, Nova, Vulcan, ViaVersion, PlaceholderAPI, LoneLibs). */
    public JavaPlugin loadStandIn(String name)
    {
        // Vulcan's stand-in runs its BadPacketsV check.
        if (name.equals("Vulcan"))
            me.frep.vulcan.api.VulcanAPI.Factory.getApi().getEnabledChecks().putIfAbsent("BadPacketsV", new me.frep.vulcan.api.check.Check("badpackets", 'v'));
        return enable(new JavaPlugin()
        {
        }, new PluginDescriptionFile(name, "stand-in", JavaPlugin.class.getName()), getClass().getClassLoader(), null);
    }

    private JavaPlugin enable(JavaPlugin plugin, PluginDescriptionFile description, ClassLoader loader, File file)
    {
        plugin.init(this, description, new File(new File(serverDir, "plugins"), description.getName()), file, loader);
        pluginManager.addPlugin(plugin);
        // Only bare labels and aliases are registered, where CraftBukkit's command map also keys
        // each command under the plug-in-name:label form.
        description.getCommands().forEach((name, properties) ->
        {
            PluginCommand command = new PluginCommand(name, plugin);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            Object aliases = properties.get("aliases");
            for (Object alias : aliases instanceof List<?> list ? list : aliases == null ? List.of() : List.of(aliases))
                commands.putIfAbsent(alias.toString().toLowerCase(Locale.ROOT), command);
        });
        logger.info("Enabling " + description.getFullName());
        try
        {
            plugin.setEnabled(true);
        }
        catch (Throwable e)
        {
            logger.log(Level.SEVERE, "Error occurred while enabling " + description.getFullName(), e);
            // A throwing onEnable leaves the plug-in disabled and skips PluginEnableEvent;
            // Bukkit's loader logs the error, still fires PluginEnableEvent, and the plug-in stays
            // enabled.
            pluginManager.disablePlugin(plugin);
            return plugin;
        }
        pluginManager.callEvent(new PluginEnableEvent(plugin));
        return plugin;
    }

    @Override
    public PluginCommand getPluginCommand(String name)
    {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- commands

    @Override
    public CraftConsoleCommandSender getConsoleSender()
    {
        return consoleSender;
    }

    /** A plug-in command, else one of the vanilla commands tp, gamemode, op, stop (ops only). */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine)
    {
        String[] parts = commandLine.trim().split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(parts, 1, parts.length);
        PluginCommand command = commands.get(label);
        if (command != null)
        {
            try
            {
                if (!command.execute(sender, label, args))
                {
                    Object usage = command.getPlugin().getDescription().getCommands().get(command.getName()).get("usage");
                    if (usage != null)
                        sender.sendMessage(usage.toString().replace("<command>", label));
                }
            }
            catch (Throwable e)
            {
                // The throwable is logged and the command is reported as handled, where
                // CraftBukkit's command map wraps it in a CommandException and throws it to the
                // caller.
                logger.log(Level.SEVERE, "Unhandled exception executing command '" + commandLine + "' in plugin "
                        + command.getPlugin().getDescription().getFullName(), e);
            }
            return true;
        }
        // Only these four vanilla labels exist, with simplified arguments (tp takes a player, x y
        // z and an optional world name; op always uses the offline UUID), where CraftBukkit
        // reaches every vanilla command through Brigadier.
        if (!List.of("tp", "gamemode", "op", "stop").contains(label))
        {
            sender.sendMessage("Unknown command: " + label);
            return false;
        }
        if (!sender.hasPermission("minecraft.command." + label))
        {
            sender.sendMessage("You do not have permission to use this command");
            return false;
        }
        try
        {
            return vanillaCommand(sender, label, args);
        }
        catch (RuntimeException e)
        {
            sender.sendMessage("Incorrect arguments for " + label + ": " + e.getMessage());
            return false;
        }
    }

    private boolean vanillaCommand(CommandSender sender, String label, String[] args)
    {
        switch (label)
        {
            case "tp" ->
            {
                Player player = requirePlayer(args[0]);
                World world = args.length > 4 ? getWorld(args[4]) : player.getWorld();
                if (world == null)
                    throw new IllegalArgumentException("no world " + args[4]);
                Location at = new Location(world, Double.parseDouble(args[1]), Double.parseDouble(args[2]), Double.parseDouble(args[3]),
                        player.getLocation().getYaw(), player.getLocation().getPitch());
                if (player.teleport(at))
                    sender.sendMessage("Teleported " + player.getName() + " to " + args[1] + ", " + args[2] + ", " + args[3] + " in " + world.getName());
            }
            case "gamemode" ->
            {
                Player player = requirePlayer(args[1]);
                player.setGameMode(GameMode.valueOf(args[0].toUpperCase(Locale.ROOT)));
                sender.sendMessage("Game mode of " + player.getName() + ": " + player.getGameMode());
            }
            case "op" ->
            {
                setOp(offlineUuid(args[0]), true);
                sender.sendMessage("Made " + args[0] + " a server operator");
            }
            default ->
            {
                sender.sendMessage("Stopping the server");
                shutdown();
            }
        }
        return true;
    }

    private Player requirePlayer(String name)
    {
        Player player = getPlayer(name);
        if (player == null)
            throw new IllegalArgumentException("no player " + name);
        return player;
    }

    public boolean isOp(UUID player)
    {
        return ops.contains(player);
    }

    public void setOp(UUID player, boolean op)
    {
        if (op)
            ops.add(player);
        else
            ops.remove(player);
    }

    /** The UUID a player of that name has on this (offline mode) server. */
    public static UUID offlineUuid(String name)
    {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ---- worlds

    /** Loads a new empty world of that name (WorldLoadEvent); an already loaded one is returned as is. */
    public CraftWorld createWorld(String name)
    {
        CraftWorld world = getWorld(name);
        if (world != null)
            return world;
        world = new CraftWorld(this, name, new WorldServer(console));
        worlds.add(world);
        pluginManager.callEvent(new WorldLoadEvent(world));
        return world;
    }

    @Override
    public CraftWorld getWorld(String name)
    {
        // The match is exact and case-sensitive, where CraftBukkit keys worlds by lower-case name,
        // so its lookup ignores case.
        for (CraftWorld world : worlds)
            if (world.getName().equals(name))
                return world;
        return null;
    }

    /** The world over the server's level; null when it is none of the loaded worlds. */
    public CraftWorld getWorld(net.minecraft.world.level.World handle)
    {
        for (CraftWorld world : worlds)
            if (world.getHandle() == handle)
                return world;
        return null;
    }

    @Override
    public List<World> getWorlds()
    {
        // This returns an immutable copy, where CraftBukkit returns a new ArrayList that the
        // caller may change.
        return List.copyOf(worlds);
    }

    // ---- players

    /** A client connects: a player at the spawn of "world", with a connection, then PlayerJoinEvent. */
    public CraftPlayer join(String name)
    {
        if (getPlayer(name) != null)
            throw new IllegalArgumentException(name + " is already online");
        CraftWorld world = worlds.get(0);
        Location spawn = world.getSpawnLocation();
        EntityPlayer handle = new EntityPlayer(console, world.getHandle(), new GameProfile(offlineUuid(name), name),
                new ClientInformation("en_us", 10, 127));
        handle.a_(spawn.getX(), spawn.getY(), spawn.getZ());
        handle.valid = true;
        PlayerConnection connection = new PlayerConnection(handle);
        CraftPlayer player = (CraftPlayer) handle.getBukkitEntity();
        connection.filter = packet ->
        {
            PacketEvent event = ProtocolLibrary.getProtocolManager().onPacketSending(player, packet);
            return event.isCancelled() ? null : event.getPacket().getHandle();
        };
        connection.sink = packet ->
        {
            player.clientReceived(packet);
            System.out.println(name + " <- " + describe(packet));
        };
        players.add(player);
        updateTrackers();
        logger.info(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The client leaves: PlayerQuitEvent, then the player is gone and its connection closed. */
    public void quit(CraftPlayer player)
    {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.getHandle().c.disconnected = true;
        player.getHandle().valid = false;
        updateTrackers();
        logger.info(player.getName() + " left the game");
    }

    /** Sets every world's trackers: each online player in the world is tracked by the others there. */
    public void updateTrackers()
    {
        for (CraftWorld world : worlds)
        {
            Int2ObjectMap<PlayerChunkMap.EntityTracker> trackers = world.getHandle().l().a.K;
            List<CraftPlayer> here = players.stream().filter(p -> p.getWorld() == world).toList();
            synchronized (trackers)
            {
                trackers.values().removeIf(t -> t.entity instanceof EntityPlayer p && here.stream().noneMatch(h -> h.getHandle() == p));
                for (CraftPlayer player : here)
                {
                    PlayerChunkMap.EntityTracker tracker = trackers.get(player.getEntityId());
                    if (tracker == null)
                    {
                        tracker = new PlayerChunkMap.EntityTracker(player.getHandle());
                        trackers.put(player.getEntityId(), tracker);
                    }
                    tracker.f.clear();
                    for (CraftPlayer other : here)
                        if (other != player)
                            tracker.f.add(other.getHandle().c);
                }
            }
        }
    }

    @Override
    public List<CraftPlayer> getOnlinePlayers()
    {
        return Collections.unmodifiableList(players);
    }

    @Override
    public CraftPlayer getPlayer(String name)
    {
        // Only a whole name matches, ignoring case; Bukkit's getPlayer also falls back to the
        // online player whose name starts with the given text and is closest to it in length.
        for (CraftPlayer player : players)
            if (player.getName().equalsIgnoreCase(name))
                return player;
        return null;
    }

    public CraftScoreboard getScoreboard()
    {
        return scoreboard;
    }

    @Override
    public Inventory createInventory(InventoryHolder owner, int size, String title)
    {
        return new CraftInventory(owner, InventoryType.CHEST, size, title);
    }

    // ---- ticks and stop

    /** Runs n ticks on the calling thread (the main thread while it does). */
    public void tick(int n)
    {
        for (int i = 0; i < n; i++)
            scheduler.tick();
    }

    /** Runs the job on the main thread at the next tick. */
    public void execute(Runnable job)
    {
        scheduler.execute(job);
    }

    public boolean isPrimaryThread()
    {
        return scheduler.isPrimaryThread();
    }

    /** Starts the main thread: a tick every 50 ms until shutdown. */
    public void startLoop()
    {
        loop = new Thread(() ->
        {
            while (running)
            {
                long next = System.nanoTime() + 50_000_000L;
                scheduler.tick();
                long wait = next - System.nanoTime();
                if (wait > 0)
                {
                    try
                    {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    }
                    catch (InterruptedException e)
                    {
                        return;
                    }
                }
            }
        }, "Server thread");
        loop.start();
    }

    /** Waits until the loop has ended. */
    public void awaitStop() throws InterruptedException
    {
        loop.join();
    }

    public boolean isRunning()
    {
        return running;
    }

    /** Disables the plug-ins (last loaded first), drops the players, stops the scheduler and leaves Bukkit's server unset. */
    @Override
    public void shutdown()
    {
        if (!running)
            return;
        running = false;
        logger.info("Stopping server");
        List<JavaPlugin> loaded = pluginManager.getPlugins();
        Collections.reverse(loaded);
        for (JavaPlugin plugin : loaded)
            pluginManager.disablePlugin(plugin);
        for (CraftPlayer player : players)
            player.getHandle().c.disconnected = true;
        players.clear();
        scheduler.shutdown();
        Entity.bukkitFactory = null;
        Bukkit.setServer(null);
    }

    // ---- packets

    /** One short console line for a packet: its class's simple name and its fields (name=value). */
    public static String describe(Object packet)
    {
        StringBuilder line = new StringBuilder(packet.getClass().getSimpleName());
        if (!(packet instanceof Packet<?>))
            line.append(' ').append(shorten(packet));
        for (Class<?> c = packet.getClass(); packet instanceof Packet<?> && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()))
                    continue;
                try
                {
                    field.setAccessible(true);
                    line.append(' ').append(field.getName()).append('=').append(shorten(field.get(packet)));
                }
                catch (ReflectiveOperationException | RuntimeException e)
                {
                    line.append(' ').append(field.getName()).append("=?");
                }
            }
        }
        return line.length() > 200 ? line.substring(0, 197) + "..." : line.toString();
    }

    private static String shorten(Object value)
    {
        String text = value instanceof int[] ints ? Arrays.toString(ints) : String.valueOf(value);
        return text.length() > 48 ? text.substring(0, 45) + "..." : text;
    }

    /** ProtocolLib's view of the server: sends packets as they are and converts items. */
    private static final class PacketHook implements ProtocolManager.ServerHook
    {
        @Override
        public void sendPacket(Player player, Object packet)
        {
            PlayerConnection connection = ((CraftPlayer) player).getHandle().c;
            if (connection != null)
                connection.deliverUnfiltered(packet);
        }

        @Override
        public Object toNmsItem(ItemStack item)
        {
            return CraftItemStack.asNMSCopy(item);
        }

        @Override
        public ItemStack toBukkitItem(Object nmsItem)
        {
            return CraftItemStack.asBukkitCopy((net.minecraft.world.item.ItemStack) nmsItem);
        }
    }
}
