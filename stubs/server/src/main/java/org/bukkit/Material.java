// Stand-in for the Bukkit API (org.bukkit.Material): the item and block types the plug-in, its configs and tests name.
package org.bukkit;

public enum Material
{
    AIR(true),
    CAVE_AIR(true),
    VOID_AIR(true),
    STONE(true),
    DIRT(true),
    GRASS_BLOCK(true),
    GLASS(true),
    BARRIER(true),
    BLUE_ICE(true),
    CARVED_PUMPKIN(true),
    PLAYER_HEAD(true),
    TRIDENT(false),
    PAPER(false),
    STICK(false),
    FEATHER(false),
    POTION(false),
    ARMOR_STAND(false),
    SHIELD(false),
    ELYTRA(false),
    LEATHER_HORSE_ARMOR(false),
    LEATHER_HELMET(false),
    LEATHER_CHESTPLATE(false),
    LEATHER_LEGGINGS(false),
    LEATHER_BOOTS(false),
    CHAINMAIL_HELMET(false),
    IRON_HELMET(false),
    GOLDEN_HELMET(false),
    DIAMOND_HELMET(false),
    NETHERITE_HELMET(false),
    TURTLE_HELMET(false),
    DIAMOND_SWORD(false),
    NETHERITE_PICKAXE(false);

    private final boolean block;

    Material(boolean block)
    {
        this.block = block;
    }

    /** True for types that can be placed as a block. */
    public boolean isBlock()
    {
        return block;
    }
}
