/*
 * Pairs each cosmetic category with two classes, stored as instantiated and properties.
 * EntityCosmetics uses these constants as keys when it counts equipped cosmetics by category.
 */
package dev.lone.cosmeticscore.main;

public enum CosmeticType2
{
    BODY_ITEM(ItemsAdderCosmetic.class, ItemsAdderEntityCosmetic.class),
    BODY_ENTITY(ItemsAdderCosmetic.class, ItemsAdderEntityCosmetic.class),
    HAT(HeadCosmetic.class, ItemCosmetic.class),
    BALLOON_ENTITY(ItemsAdderLeashCosmetic.class, ItemsAdderMobCosmetic.class),
    MEG_BALLOON_ENTITY(MegLeashCosmetic.class, ModelEngineMobCosmetic.class);

    public final Class instantiated;
    public final Class properties;

    CosmeticType2(Class instantiated, Class properties)
    {
        this.instantiated = instantiated;
        this.properties = properties;
    }
}
