package dev.lone.cosmeticscore.main;

enum WardrobeMode
{
    DEFAULT,
    /**
     * Cursor is near the centre.
     */
    SCROLL, // Cursor near the center
    POINTER, // Cursor away from the center
}
