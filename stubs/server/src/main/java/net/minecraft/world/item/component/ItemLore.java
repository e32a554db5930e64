// Stand-in for the Minecraft 1.20.6, 1.21.1, 1.21.3, 1.21.4, 1.21.6-1.21.8 and 1.21.10 servers (NMS, v1_20_R4,
// v1_21_R1, v1_21_R2, v1_21_R3, v1_21_R5, v1_21_R6): compile-only, an item's lore lines; only the members those
// versions' adapters use (the 1.20.4 server here has no such class).
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.IChatBaseComponent;

public record ItemLore(List<IChatBaseComponent> lines, List<IChatBaseComponent> styledLines)
{
}
