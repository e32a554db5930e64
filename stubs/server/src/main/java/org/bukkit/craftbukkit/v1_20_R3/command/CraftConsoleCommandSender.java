// Stand-in for CraftBukkit 1.20.4 (org.bukkit.craftbukkit.v1_20_R3.command.CraftConsoleCommandSender): the server
// console; messages are printed to stdout (colour codes removed) and kept for tests.
package org.bukkit.craftbukkit.v1_20_R3.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.command.ConsoleCommandSender;

public class CraftConsoleCommandSender implements ConsoleCommandSender
{
    /** Every message sent to the console, colour codes removed. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void sendMessage(String message)
    {
        String plain = stripColor(message);
        messages.add(plain);
        System.out.println(plain);
    }

    @Override
    public String getName()
    {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name)
    {
        return true;
    }

    @Override
    public boolean isOp()
    {
        return true;
    }

    /** The text without section-sign colour and format codes. */
    public static String stripColor(String text)
    {
        return text == null ? null : text.replaceAll("(?i)\u00A7[0-9A-FK-ORX]", "");
    }
}
