// Stand-in for CraftBukkit's start class (org.bukkit.craftbukkit.Main): starts the stand-in 1.20.4 server in a
// server folder, loads and enables one plug-in jar, and reads console lines from stdin until "stop" or EOF.
//   java -jar stubs-server-app.jar <plug-in jar> [server folder, default ./run] [stand-in plug-in names...]
// The named stand-in plug-ins (e.g. PlaceholderAPI ModelEngine) are loaded before the plug-in.
// A line is a console command (plug-in commands, tp, gamemode, op, stop), or one of these client actions:
//   join <name> | quit <name> | <name>: <chat line or /command> | look <name> <yaw> <pitch> | scroll <name> <slot>
//   sneak <name> | click <name> [<x> <y> <z>] (at air, or a block) | clickslot <name> <raw slot> | close <name>
// and these of the server and the stand-in plug-ins:
//   hit <damager> <victim> (a player's name, or "mob" for a new mob) | papi <name> <placeholder without %>
//   die <name> | respawn <name> | swim <name> on|off | glide <name> on|off | vanish <name> on|off (the "vanished"
//   metadata of vanish plug-ins) | riptide <name> (uses a riptide trident and launches) | land <name> (riptide ends)
//   ride <name> (mounts a new armour stand; "look" then turns without a move event) | steer <name> (forward key)
//   modelengine finished (ModelEngine has registered its models) | itemsadder load|reload (its items are (re)loaded)
//   itemsadder entity <namespace:id> <bone>... (ItemsAdder has a custom entity model with these bones, 1 block up)
//   emote <name> play|end | vulcan <name> (Vulcan flags the player's BadPacketsV) | waila <name> (Nova's WAILA state)
//   via <name> <protocol> (ViaVersion's protocol version of the player's client)
package org.bukkit.craftbukkit;

import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import com.viaversion.viaversion.api.Via;

import dev.lone.itemsadder.api.CustomEntity;
import dev.lone.itemsadder.api.Events.ItemsAdderLoadDataEvent;
import dev.lone.itemsadder.api.Events.PlayerEmoteEndEvent;
import dev.lone.itemsadder.api.Events.PlayerEmotePlayEvent;
import dev.lone.itemsadder.api.ItemsAdder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import me.frep.vulcan.api.check.Check;
import me.frep.vulcan.api.event.VulcanFlagEvent;

import net.minecraft.network.protocol.game.PacketPlayInBlockPlace;
import net.minecraft.network.protocol.game.PacketPlayInSteerVehicle;
import net.minecraft.world.EnumHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntitySlime;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.CraftWorld;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;
import org.bukkit.entity.Entity;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerRiptideEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.metadata.FixedMetadataValue;
import org.bukkit.util.Vector;

import xyz.xenondevs.nova.api.Nova;

public final class Main
{
    private Main()
    {
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: java -jar stubs-server-app.jar <plug-in jar> [server folder]");
            System.exit(2);
        }
        File jar = new File(args[0]);
        CraftServer server = new CraftServer(new File(args.length > 1 ? args[1] : "run"));
        server.startLoop();
        server.execute(() ->
        {
            for (int i = 2; i < args.length; i++)
                server.loadStandIn(args[i]);
            server.loadPlugin(jar);
        });
        Thread console = new Thread(() ->
        {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)))
            {
                for (String line; (line = in.readLine()) != null; )
                {
                    String command = line.trim();
                    if (!command.isEmpty())
                        server.execute(() -> handle(server, command));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            server.execute(server::shutdown);
        }, "Console reader");
        console.setDaemon(true);
        console.start();
        server.awaitStop();
        System.exit(0);
    }

    /** Runs one console line on the main thread. */
    static void handle(CraftServer server, String line)
    {
        String[] words = line.split(" +");
        try
        {
            int colon = line.indexOf(": ");
            if (colon > 0 && !line.substring(0, colon).contains(" "))
                player(server, line.substring(0, colon)).chat(line.substring(colon + 2).trim());
            else if (words[0].equals("join") && words.length == 2)
                server.join(words[1]);
            else if (words[0].equals("quit") && words.length == 2)
                server.quit(player(server, words[1]));
            else if (words[0].equals("look") && words.length == 4)
                player(server, words[1]).look(Float.parseFloat(words[2]), Float.parseFloat(words[3]));
            else if (words[0].equals("scroll") && words.length == 3)
                player(server, words[1]).scroll(Integer.parseInt(words[2]));
            else if (words[0].equals("sneak") && words.length == 2)
                player(server, words[1]).sneak();
            else if (words[0].equals("click") && words.length == 2)
                player(server, words[1]).click();
            else if (words[0].equals("click") && words.length == 5)
                player(server, words[1]).click(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            else if (words[0].equals("clickslot") && words.length == 3)
                player(server, words[1]).clickSlot(Integer.parseInt(words[2]));
            else if (words[0].equals("close") && words.length == 2)
                player(server, words[1]).closeInventory();
            else if (words[0].equals("hit") && words.length == 3)
                server.getPluginManager().callEvent(new EntityDamageByEntityEvent(entity(server, words[1]), entity(server, words[2])));
            else if (words[0].equals("die") && words.length == 2)
                player(server, words[1]).die();
            else if (words[0].equals("respawn") && words.length == 2)
                player(server, words[1]).respawn();
            else if (words[0].equals("swim") && words.length == 3)
                player(server, words[1]).setSwimming(words[2].equals("on"));
            else if (words[0].equals("glide") && words.length == 3)
                player(server, words[1]).setGliding(words[2].equals("on"));
            else if (words[0].equals("vanish") && words.length == 3)
                player(server, words[1]).setMetadata("vanished", new FixedMetadataValue(server.getPluginManager().getPlugin("ProtocolLib"), words[2].equals("on")));
            else if (words[0].equals("riptide") && words.length == 2)
            {
                CraftPlayer player = player(server, words[1]);
                ItemStack trident = new ItemStack(Material.TRIDENT);
                trident.addEnchantment(Enchantment.RIPTIDE, 3);
                player.getInventory().setItem(player.getInventory().getHeldItemSlot(), trident);
                player.receive(new PacketPlayInBlockPlace(EnumHand.a, 0));
                server.getPluginManager().callEvent(new PlayerRiptideEvent(player, trident));
                player.setRiptiding(true);
            }
            else if (words[0].equals("land") && words.length == 2)
                player(server, words[1]).setRiptiding(false);
            else if (words[0].equals("ride") && words.length == 2)
            {
                CraftPlayer player = player(server, words[1]);
                Location at = player.getLocation();
                player.setVehicle(new EntityArmorStand(((CraftWorld) at.getWorld()).getHandle(), at.getX(), at.getY(), at.getZ()).getBukkitEntity());
            }
            else if (words[0].equals("steer") && words.length == 2)
                player(server, words[1]).receive(new PacketPlayInSteerVehicle(0f, 1f, false, false));
            else if (words[0].equals("papi") && words.length == 3)
                System.out.println(words[2] + " = " + placeholder(player(server, words[1]), words[2]));
            else if (line.equals("modelengine finished"))
                server.getPluginManager().callEvent(new ModelRegistrationEvent(ModelGenerator.Phase.FINISHED));
            else if (words[0].equals("itemsadder") && words.length >= 4 && words[1].equals("entity"))
            {
                Map<String, Vector> bones = new LinkedHashMap<>();
                for (int i = 3; i < words.length; i++)
                    bones.put(words[i], new Vector(0, 1, 0));
                CustomEntity.register(words[2], bones);
            }
            else if (words[0].equals("itemsadder") && words.length == 2)
            {
                ItemsAdder.setItemsLoaded(true);
                server.getPluginManager().callEvent(new ItemsAdderLoadDataEvent(words[1].equals("reload") ? ItemsAdderLoadDataEvent.Cause.RELOAD
                        : ItemsAdderLoadDataEvent.Cause.FIRST_LOAD));
            }
            else if (words[0].equals("emote") && words.length == 3)
                server.getPluginManager().callEvent(words[2].equals("end") ? new PlayerEmoteEndEvent(player(server, words[1]))
                        : new PlayerEmotePlayEvent(player(server, words[1])));
            else if (words[0].equals("vulcan") && words.length == 2)
            {
                VulcanFlagEvent flag = new VulcanFlagEvent(player(server, words[1]), new Check("badpackets", 'v'));
                server.getPluginManager().callEvent(flag);
                System.out.println("Vulcan BadPacketsV flag of " + words[1] + (flag.isCancelled() ? " cancelled" : " kept"));
            }
            else if (words[0].equals("waila") && words.length == 2)
                System.out.println("waila " + words[1] + " = " + Nova.getNova().getWailaManager().getState(player(server, words[1])));
            else if (words[0].equals("via") && words.length == 3)
                Via.getAPI().setPlayerVersion(player(server, words[1]).getUniqueId(), Integer.parseInt(words[2]));
            else
                server.dispatchCommand(server.getConsoleSender(), line);
        }
        catch (RuntimeException e)
        {
            System.out.println("Cannot run '" + line + "': " + e);
        }
    }

    /** A player, or for "mob" a new mob at the first world's spawn. */
    private static Entity entity(CraftServer server, String name)
    {
        if (!name.equals("mob"))
            return player(server, name);
        return new EntitySlime(EntityTypes.aM, ((CraftWorld) server.getWorlds().get(0)).getHandle()).getBukkitEntity();
    }

    /** As PlaceholderAPI answers "%<identifier>_<params>%": the registered expansion of that identifier is asked. */
    private static String placeholder(CraftPlayer player, String placeholder)
    {
        int split = placeholder.indexOf('_');
        PlaceholderExpansion expansion = split < 0 ? null : PlaceholderExpansion.getRegistered(placeholder.substring(0, split));
        return expansion == null ? "%" + placeholder + "%" : expansion.onPlaceholderRequest(player, placeholder.substring(split + 1));
    }

    private static CraftPlayer player(CraftServer server, String name)
    {
        CraftPlayer player = server.getPlayer(name);
        if (player == null)
            throw new IllegalArgumentException("no player " + name);
        return player;
    }
}
