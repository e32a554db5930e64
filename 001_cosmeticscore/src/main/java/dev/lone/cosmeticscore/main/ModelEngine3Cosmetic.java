/*
 * Backend registered for CosmeticEngine.MEG3 that shows a cosmetic as a ModelEngine model on a
 * dummy entity instead of a real one. spawn builds the model and the dummy, and it must run before
 * the other methods, which use those fields without null checks. If the modeled entity cannot be
 * created, spawn logs the failure and isSpawned stays false. findLeashBone chooses the bone that
 * getPosition reports, so it must run after spawn and before getPosition. Tint and enchant changes
 * reach every renderer bone, and viewers are handled through the modeled entity's range manager.
 */
package dev.lone.cosmeticscore.main;

import com.ticxo.modelengine.api.ModelEngineAPI;
import com.ticxo.modelengine.api.animation.state.ModelState;
import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;
import com.ticxo.modelengine.api.model.bone.ModelBone;
import com.ticxo.modelengine.model.bone.RendererBone;

import org.bukkit.Color;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.util.Vector;

@CosmeticType(CosmeticEngine.MEG3)
public class ModelEngine3Cosmetic extends CosmeticBackend
{

    /**
     * All four fields stay null until spawn runs, and leashBone stays null until findLeashBone
     * runs.
     */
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
        // Bones that are not a RendererBone have no renderer to tint, so they are skipped.
        activeModel.getBoneIndex().forEach((s, b) ->
        {
            if (!(b instanceof final RendererBone rendererBone))
                return;

            rendererBone.getRenderer().setColor(color);
        });
    }

    @Override
    public void setEnchanted(boolean enchanted)
    {
        activeModel.getBoneIndex().forEach((s, b) ->
        {
            if (!(b instanceof final RendererBone rendererBone))
                return;

            rendererBone.getRenderer().setEnchant(enchanted);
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
        // The blueprint is not checked here; hasBlueprint lets callers check it beforehand.
        activeModel = ModelEngineAPI.createActiveModel(ModelEngineAPI.getBlueprint(fileName));
        dummy = ModelEngineAPI.createDummy();
        dummy.setLocation(location);

        modeledEntity = ModelEngineAPI.createModeledEntity(dummy);
        if (modeledEntity == null)
        {
            // By this point activeModel and dummy are already set, but modeledEntity stays null,
            // so isSpawned reports false.
            Log.error("Failed to spawn custom entity '" + fileName + "'! megEntity is null.");
            return;
        }

        modeledEntity.addModel(activeModel, false);
        // Hides the dummy base so that only the model is visible.
        modeledEntity.setBaseEntityVisible(false);
        // View distance is counted in chunks, so times 16 gives blocks; for example, 10 chunks
        // gives a render distance of 160.
        modeledEntity.getRangeManager().setRenderDistance(location.getWorld().getViewDistance() * 16);

        modeledEntity.setState(ModelState.IDLE);
    }

    @Override
    public void findLeashBone()
    {
        // A bone named leash_pivot is kept only if it is a RendererBone. On an empty bone index
        // the fallback changes nothing, so leashBone keeps this lookup's result, which may be null
        // or a non-renderer bone.
        leashBone = activeModel.getBone("leash_pivot");
        if (leashBone != null && leashBone instanceof RendererBone)
            return;

        // Fall back to the last bone, or the first renderer bone if the last one isn't a renderer
        activeModel.getBoneIndex().entrySet().stream()
            .reduce((a, b) -> b).ifPresent(it ->
            {
                leashBone = it.getValue();
                if (leashBone instanceof RendererBone)
                    return;

                // If no bone is a renderer, the last bone stays selected even though it is not
                // one.
                for (var it2 : activeModel.getBoneIndex().entrySet())
                {
                    var v = it2.getValue();
                    if (v instanceof RendererBone)
                    {
                        leashBone = v;
                        break;
                    }
                }
            });
    }

    @Override
    public boolean hasLeashBone()
    {
        return leashBone != null;
    }

    @Override
    public void updateLocation(Location location)
    {
        // Pitch drives the head pitch, and yaw drives both body and head, so the model faces the
        // same way as the location.
        dummy.setLocation(location);
        dummy.setXHeadRot(location.getPitch());
        dummy.setYBodyRot(location.getYaw());
        dummy.setYHeadRot(location.getYaw());
    }

    @Override
    public void updateViewer(Player player)
    {
        // Asks the range manager to re-evaluate whether this player should see the model.
        modeledEntity.getRangeManager().updatePlayer(player);
    }

    @Override
    public void hideFrom(Player player)
    {
        modeledEntity.getRangeManager().removePlayer(player);
    }

    @Override
    public void forceShowTo(Player player)
    {
        modeledEntity.getRangeManager().forceSpawn(player);
    }

    @Override
    public Vector getPosition()
    {
        // Throws if findLeashBone selected nothing; hasLeashBone tells callers beforehand.
        return leashBone.getPosition();
    }

}
