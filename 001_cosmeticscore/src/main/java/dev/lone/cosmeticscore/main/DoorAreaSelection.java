/*
 * Holds one player's door-area corners while they are being clicked; each stays null until its
 * click arrives.
 */
package dev.lone.cosmeticscore.main;

import org.bukkit.Location;

@SuppressWarnings("ALL")
class DoorAreaSelection {
    public Location firstCorner;
    public Location secondCorner;
}
