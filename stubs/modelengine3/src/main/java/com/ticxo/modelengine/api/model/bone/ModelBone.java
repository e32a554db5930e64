// Stand-in for the ModelEngine 3 API (com.ticxo.modelengine.api.model.bone.ModelBone): one bone of a model; it sits
// at the position of the entity carrying the model.
package com.ticxo.modelengine.api.model.bone;

import com.ticxo.modelengine.api.model.ActiveModel;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public class ModelBone
{
    private final ActiveModel model;

    public ModelBone(ActiveModel model)
    {
        this.model = model;
    }

    /** The carrying entity's position; fails if the model is on no entity. */
    public Vector getPosition()
    {
        Location location = model.getModeledEntity().getBase().getLocation();
        return location.toVector();
    }
}
