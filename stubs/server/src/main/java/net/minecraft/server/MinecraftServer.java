// Stand-in for the Minecraft server (NMS, 1.20.4 names): the server; a plain object the stand-in host makes once and hands to worlds and players.
package net.minecraft.server;

public class MinecraftServer
{
}
