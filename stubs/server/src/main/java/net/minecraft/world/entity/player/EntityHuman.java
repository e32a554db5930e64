// Stand-in for the Minecraft server (NMS, 1.20.4 names): a player entity (profile, inventory, open menu); skin parts are its third synced value.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.IChatBaseComponent;
import net.minecraft.network.syncher.DataWatcher;
import net.minecraft.network.syncher.DataWatcherObject;
import net.minecraft.world.entity.EntityLiving;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.inventory.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.World;

public abstract class EntityHuman extends EntityLiving
{
    private static final DataWatcherObject<Float> DATA_PLAYER_ABSORPTION = new DataWatcherObject<>(15);
    private static final DataWatcherObject<Integer> DATA_SCORE = new DataWatcherObject<>(16);
    protected static final DataWatcherObject<Byte> DATA_PLAYER_MODE_CUSTOMISATION = new DataWatcherObject<>(17);
    protected static final DataWatcherObject<Byte> DATA_PLAYER_MAIN_HAND = new DataWatcherObject<>(18);

    private final GameProfile profile;
    private final PlayerInventory inventory = new PlayerInventory(this);
    /** The open menu (the player's own inventory, id 0, when none is open). */
    public Container bS = new Container(null, 0);

    protected EntityHuman(World level, GameProfile profile)
    {
        super(EntityTypes.PLAYER, level);
        this.profile = profile;
        // Takes the profile id as it is; the server makes an offline id from the name when the
        // profile has none.
        this.uuid = profile.getId();
    }

    @Override
    protected void defineSyncedData(DataWatcher data)
    {
        super.defineSyncedData(data);
        data.define(DATA_PLAYER_ABSORPTION, 0f);
        data.define(DATA_SCORE, 0);
        data.define(DATA_PLAYER_MODE_CUSTOMISATION, (byte) 0);
        data.define(DATA_PLAYER_MAIN_HAND, (byte) 1);
    }

    /** The profile. */
    public GameProfile fR()
    {
        return profile;
    }

    /** The inventory. */
    public PlayerInventory fS()
    {
        return inventory;
    }

    /** The item in the main hand. */
    public ItemStack eT()
    {
        // No hotbar check. The server gives the empty stack when selected is outside 0-8. Here,
        // 9-35 give main slots and other values throw.
        return inventory.items.get(inventory.selected);
    }

    /** The item in the off hand. */
    public ItemStack eU()
    {
        return inventory.offhand.get(0);
    }

    @Override
    public IChatBaseComponent Q_()
    {
        return IChatBaseComponent.b(profile.getName());
    }

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** The open menu (1.17.1, 1.18.2). */
    public Container bV;

    /** The open menu (1.19.2, 1.19.3). */
    public Container bU;

    /** The open menu (1.19.4). */
    public Container bP;

    /** The profile (1.17.1). */
    public GameProfile getProfile()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.17.1). */
    public PlayerInventory getInventory()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sends the abilities to the client (1.17.1). */
    public void updateAbilities()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.18.2). */
    public GameProfile fq()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.18.2). */
    public PlayerInventory fr()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.18.2). */
    public ItemStack es()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.18.2). */
    public ItemStack et()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sends the abilities to the client (1.18.2, 1.19.2). */
    public void w()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.19.2). */
    public GameProfile fy()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.19.2). */
    public PlayerInventory fA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.19.2). */
    public ItemStack ez()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.19.2). */
    public ItemStack eA()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.19.3). */
    public GameProfile fD()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.19.3). */
    public PlayerInventory fE()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.19.3). */
    public ItemStack eF()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.19.3). */
    public ItemStack eG()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** Sends the abilities to the client (1.19.3). */
    public void x()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.19.4). */
    public GameProfile fI()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.19.4). */
    public PlayerInventory fJ()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.19.4). */
    public ItemStack eK()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.19.4). */
    public ItemStack eL()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names.

    // Compile-only below: names of the newer servers (1.20.6-1.21.10) that only their adapters use; never called here.
    /** The open menu (1.20.6). */
    public Container cb;

    /** The open menu (1.21.1). */
    public Container cd;

    /** The profile (1.20.6). */
    public GameProfile gb()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.20.6). */
    public PlayerInventory gc()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.20.6). */
    public ItemStack eX()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.20.6). */
    public ItemStack eY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.21.1). */
    public GameProfile fX()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.21.1). */
    public PlayerInventory fY()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The profile (1.21.5). */
    public GameProfile gi()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The inventory (1.21.5). */
    public PlayerInventory gj()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the main hand (1.21.5). */
    public ItemStack fb()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }

    /** The item in the off hand (1.21.5). */
    public ItemStack fc()
    {
        throw new UnsupportedOperationException("stand-in: compile only");
    }
    // End of compile-only names (newer servers).
}
