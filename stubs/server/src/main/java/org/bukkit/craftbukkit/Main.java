// Stand-in for CraftBukkit's start class (org.bukkit.craftbukkit.Main): starts the stand-in 1.20.4 server in a
// server folder, loads and enables one plug-in jar, and reads console lines from stdin until "stop" or EOF.
//   java -jar stubs-server-app.jar <plug-in jar> [server folder, default ./run]
// A line is a console command (plug-in commands, tp, gamemode, op, stop), or one of these client actions:
//   join <name> | quit <name> | <name>: <chat line or /command> | look <name> <yaw> <pitch> | scroll <name> <slot>
//   sneak <name> | click <name> [<x> <y> <z> | slot <raw slot>] (at air, on a block, or on a slot of the open window)
//   close <name> (the client closes its open window)
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.craftbukkit.v1_20_R3.CraftServer;
import org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer;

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
        server.execute(() -> server.loadPlugin(jar));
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
            // This is checked before any command, so unlike CraftBukkit's console, a line whose
            // text before ": " has no space is sent as chat and never reaches dispatchCommand.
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
            else if (words[0].equals("close") && words.length == 2)
                player(server, words[1]).closeInventory();
            else if (words[0].equals("click") && words.length == 2)
                player(server, words[1]).click();
            else if (words[0].equals("click") && words.length == 5)
                player(server, words[1]).click(Integer.parseInt(words[2]), Integer.parseInt(words[3]), Integer.parseInt(words[4]));
            else if (words[0].equals("click") && words.length == 4 && words[2].equals("slot"))
                player(server, words[1]).clickSlot(Integer.parseInt(words[3]));
            else
                server.dispatchCommand(server.getConsoleSender(), line);
        }
        catch (RuntimeException e)
        {
            System.out.println("Cannot run '" + line + "': " + e);
        }
    }

    private static CraftPlayer player(CraftServer server, String name)
    {
        CraftPlayer player = server.getPlayer(name);
        if (player == null)
            throw new IllegalArgumentException("no player " + name);
        return player;
    }
}
