/*
 * Backend registered for CosmeticEngine.MEG4 that shows a cosmetic as a ModelEngine model on a
 * dummy entity. spawn creates the active model and the dummy, and it must come before the other
 * methods, which use those fields unchecked. If the modeled entity cannot be created, the failure
 * is logged and isSpawned stays false. Tint and enchant changes reach the bones that report
 * isRenderer. Per-player visibility is set through force flags on the dummy, and getPosition
 * reports the base entity's location, not the leash bone's.
 */
package dev.lone.cosmeticscore.main;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.model.bone.ModelBone;

import java.util.Optional;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@CosmeticType(CosmeticEngine.MEG4)
public class ModelEngine4Cosmetic extends CosmeticBackend
{

    ModeledEntity modeledEntity;
    Dummy dummy;
    ActiveModel activeModel;
    ModelBone leashBone;

    @Override
    public boolean isSpawned()
    {
        return modeledEntity != null;
    }

    @Override
    public boolean hasBlueprint(String fileName)
    {
        return ModelEngineAPI.getBlueprint(fileName) != null;
    }

    @Override
    public void setColor2(Color color)
    {
        activeModel.getBones().forEach((s, b) ->
        {
            // Bones that are not renderers are skipped.
            if (!b.isRenderer())
                return;

            b.setDefaultTint(color);
        });
    }

    @Override
    public void setEnchanted(boolean enchanted)
    {
        activeModel.getBones().forEach((s, b) ->
        {
            if (!b.isRenderer())
                return;

            b.setEnchanted(enchanted);
        });
    }

    @Override
    public void destroy()
    {
        modeledEntity.destroy();
    }

    @Override
    public void spawn(String fileName, Location location)
    {
        activeModel = ModelEngineAPI.createActiveModel(ModelEngineAPI.getBlueprint(fileName));
        // The dummy is built with its constructor here, not through the factory call that the MEG3
        // backend uses.
        dummy = new Dummy();
        dummy.setLocation(location);

        modeledEntity = ModelEngineAPI.createModeledEntity(dummy);
        if (modeledEntity == null)
        {
            Log.error("Failed to spawn custom entity '" + fileName + "'! megEntity is null.");
            return;
        }

        modeledEntity.addModel(activeModel, false);
        modeledEntity.setBaseEntityVisible(false);
        // The radius takes the world view distance as it is, with no chunk-to-block scaling,
        // unlike the MEG3 backend.
        dummy.setRenderRadius(location.getWorld().getViewDistance());
    }

    @Override
    public void findLeashBone()
    {
        // leash_pivot is taken whenever it is present, renderer or not; the fallback runs only
        // when it is absent.
        Optional<ModelBone> x = activeModel.getBone("leash_pivot");
        if (x.isEmpty())
        {
            // Fall back to the last bone, or the first renderer bone if the last one isn't a renderer
            activeModel.getBones().entrySet().stream()
                .reduce((a, b) -> b).ifPresent(it ->
                {
                    // An empty bone map skips this block, so leashBone stays null unless an
                    // earlier call set it.
                    leashBone = it.getValue();
                    if (leashBone.isRenderer())
                        return;

                    // If no bone is a renderer, the last bone stays selected.
                    for (var it2 : activeModel.getBones().entrySet())
                    {
                        var v = it2.getValue();
                        if (v.isRenderer())
                        {
                            leashBone = v;
                            break;
                        }
                    }
                });
        }
        else
            leashBone = x.get();
    }

    @Override
    public boolean hasLeashBone()
    {
        return leashBone != null;
    }

    @Override
    public void updateLocation(Location location)
    {
        dummy.setLocation(location);
        dummy.setXHeadRot(location.getPitch());
        dummy.setYBodyRot(location.getYaw());
        dummy.setYHeadRot(location.getYaw());
    }

    @Override
    public void updateViewer(Player player)
    {
        // not implemented on meg4
    }

    @Override
    public void hideFrom(Player player)
    {
        // Sets a per-player flag on the dummy; forceShowTo sets a different flag and leaves this
        // one as it is.
        dummy.setForceHidden(player, true);
    }

    @Override
    public void forceShowTo(Player player)
    {
        dummy.setForceViewing(player, true);
    }

    @Override
    public Vector getPosition()
    {
        // Uses the base dummy's location, so the result does not depend on findLeashBone or on
        // which leash bone it chose.
        return modeledEntity.getBase().getLocation().toVector();
    }

}
