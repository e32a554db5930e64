package fr.mrmicky.fastinv;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.inventory.InventoryClickEvent;

/**
 * A menu that notes the raw slot of every click handed to it (in this package to see the menu's click handler).
 */
public class RecordingFastInv extends FastInv
{
    public final List<Integer> clicks = new ArrayList<>();

    /**
     * Builds the fake from the real player's current profile, location, rotation values and skin
     * parts. Nothing is sent here; viewers see it only after show.
     */
    public RecordingFastInv()
    {
        super(9, "Menu");
    }

    @Override
    void handleClick(InventoryClickEvent event)
    {
        // The slot is recorded before delegating, so it is kept even if the menu's handler throws.
        clicks.add(event.getRawSlot());
        super.handleClick(event);
    }
}
