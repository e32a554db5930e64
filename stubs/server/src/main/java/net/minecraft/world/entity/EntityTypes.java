// Stand-in for the Minecraft server (NMS, 1.20.4 names): entity types (the id sent in spawn packets, and the size).
package net.minecraft.world.entity;

import net.minecraft.world.entity.decoration.EntityArmorStand;
import net.minecraft.world.entity.monster.EntityPhantom;
import net.minecraft.world.entity.monster.EntitySlime;
import net.minecraft.server.level.EntityPlayer;

public class EntityTypes<T extends Entity>
{
    /**
     * Only these five types exist in this stub; the server defines one for every entity.
     */
    public static final EntityTypes<EntityAreaEffectCloud> c = new EntityTypes<>("minecraft:area_effect_cloud", 6.0f, 0.5f);
    public static final EntityTypes<EntitySlime> aM = new EntityTypes<>("minecraft:slime", 2.04f, 2.04f);
    public static final EntityTypes<EntityArmorStand> ARMOR_STAND = new EntityTypes<>("minecraft:armor_stand", 0.5f, 1.975f);
    public static final EntityTypes<EntityPhantom> PHANTOM = new EntityTypes<>("minecraft:phantom", 0.9f, 0.5f);
    public static final EntityTypes<EntityPlayer> PLAYER = new EntityTypes<>("minecraft:player", 0.6f, 1.8f);

    public final String key;
    public final EntitySize size;

    public EntityTypes(String key, float width, float height)
    {
        this.key = key;
        this.size = new EntitySize(width, height);
    }

    /** The translation key of the type's name. */
    public String descriptionId()
    {
        return "entity." + key.replace(':', '.');
    }

    @Override
    public String toString()
    {
        return key;
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The slime type (1.17.1, 1.18.2). */
    public static EntityTypes<EntitySlime> aD;

    /** The area effect cloud type (1.17.1, 1.18.2). */
    public static EntityTypes<EntityAreaEffectCloud> b;

    /** The slime type (1.19.2). */
    public static EntityTypes<EntitySlime> aG;

    /** The slime type (1.19.3). */
    public static EntityTypes<EntitySlime> aH;

    /** The slime type (1.19.4, 1.20.1, 1.20.2). */
    public static EntityTypes<EntitySlime> aL;
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The slime type (1.20.6). */
    public static EntityTypes<EntitySlime> aP;

    /** The slime type (1.21.4). */
    public static EntityTypes<EntitySlime> bg;

    /** The slime type (1.21.5). */
    public static EntityTypes<EntitySlime> bi;

    /** The slime type (1.21.6-1.21.8). */
    public static EntityTypes<EntitySlime> bj;
    // End of compile-only names (newer servers).
}
