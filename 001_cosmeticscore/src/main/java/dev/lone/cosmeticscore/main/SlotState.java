package dev.lone.cosmeticscore.main;

/**
 * Per-player hotbar scroll state; one instance is kept per player in the owner's weak map.
 */
class SlotState
{
    /**
     * Current slot
     */
    public int slot;
    /**
     * Last time the slot has been updated
     */
    public long lastChangeTime;
    /**
     * Last rotation direction
     */
    public boolean forward;
    
    /**
     * Also stamps the time, which the 70ms wrap check compares against.
     */
    public void setSlot(int slot)
    {
        this.slot = slot;
        this.lastChangeTime = System.currentTimeMillis();
    }
}
