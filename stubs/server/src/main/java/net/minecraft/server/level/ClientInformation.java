// Stand-in for the Minecraft server (NMS, 1.20.4 names): the settings a client sends (language, view distance, shown skin parts).
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, int modelCustomisation)
{
}
