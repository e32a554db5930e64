// Stand-in for the Bukkit API (org.bukkit.entity.Player): a connected player, implemented by the running server.
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.scoreboard.Scoreboard;

public interface Player extends HumanEntity
{
    boolean isOnline();

    boolean isSneaking();

    boolean canSee(Player player);

    boolean canSee(Entity entity);

    void updateInventory();

    boolean getAllowFlight();

    void setAllowFlight(boolean flight);

    void setFlying(boolean value);

    Scoreboard getScoreboard();

    Spigot spigot();

    /** Spigot's extra player members. */
    interface Spigot
    {
        void sendMessage(ChatMessageType position, BaseComponent... components);
    }
}
