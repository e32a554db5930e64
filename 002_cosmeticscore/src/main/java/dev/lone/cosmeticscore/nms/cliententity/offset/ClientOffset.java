/*
 * Base for client-side offset entities that keep six parallel slots, each with an entity id, a
 * position and a packet container, plus a world and a viewer list. create builds the
 * version-specific subclass through Nms.newImplInstance, using a factory made once from null.
 * Subclasses supply the two attach methods, and moveToWorld does nothing here.
 */
package dev.lone.cosmeticscore.nms.cliententity.offset;

import com.comphenix.protocol.events.PacketContainer;

import dev.lone.cosmeticscore.ClientEntityFactory;
import dev.lone.cosmeticscore.Position;
import dev.lone.cosmeticscore.nms.IClientEntity;
import dev.lone.cosmeticscore.nms.Nms;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

public abstract class ClientOffset implements IClientEntity
{
    public static final int SLOT_COUNT = 6;
    public static final double HALF_BLOCK = 0.5;
    public static double offsetStep = 0.375;
    /**
     * Worked out once when the class loads: 0.375 × 6 = 2.25. Changing offsetStep later does not
     * change this value.
     */
    public static final double totalOffset = offsetStep * SLOT_COUNT;

    protected int[] entityIds = new int[SLOT_COUNT];
    protected Position[] positions = new Position[SLOT_COUNT];
    protected PacketContainer[] packets = new PacketContainer[SLOT_COUNT];
    protected World world;
    /**
     * The list allows duplicates, so a player added twice stays listed after one removeViewer
     * call, because remove drops only the first match.
     */
    protected List<Player> viewers = new ArrayList<>();

    static ClientEntityFactory factory = ClientEntityFactory.create(null);

    public static ClientOffset create(Location location)
    {
        return Nms.newImplInstance(ClientOffset.class, factory, location);
    }

    public double getTotalOffset()
    {
        return totalOffset;
    }

    @Override
    public void addViewer(Player player)
    {
        viewers.add(player);
    }

    @Override
    public void removeViewer(Player player)
    {
        viewers.remove(player);
    }

    public abstract void setAttachedEntityTop(Player receiver, Player offsettedPlayer, int color);

    public abstract void sendBottomBoneAttachedTo(Player receiver, Player offsettedPlayer, int color);
    @Override
    public void moveToWorld(World world){}
}
