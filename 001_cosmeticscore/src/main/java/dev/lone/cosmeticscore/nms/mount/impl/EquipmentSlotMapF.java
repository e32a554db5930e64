/*
 * Maps each EquipmentSlot ordinal to a case number: HAND 1, OFF_HAND 2, FEET 3, LEGS 4, CHEST 5,
 * HEAD 6, and any other slot 0. The table is filled once, at class initialisation.
 */
package dev.lone.cosmeticscore.nms.mount.impl;

import org.bukkit.inventory.EquipmentSlot;

class EquipmentSlotMapF
{
    // Lookup table for switches over EquipmentSlot
    static final int[] $SwitchMap$org$bukkit$inventory$EquipmentSlot = new int[EquipmentSlot.values().length];

    static
    {
        // Each entry has its own try, so a slot constant absent at runtime throws
        // NoSuchFieldError, leaves only its entry at 0, and the rest still load.
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.HAND.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.OFF_HAND.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.FEET.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.LEGS.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.CHEST.ordinal()] = 5;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$org$bukkit$inventory$EquipmentSlot[EquipmentSlot.HEAD.ordinal()] = 6;
        }
        catch (NoSuchFieldError e) {}
    }
}
