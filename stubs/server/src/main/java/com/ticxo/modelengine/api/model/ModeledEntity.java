// Stand-in for the ModelEngine 4 API (com.ticxo.modelengine.api.model.ModeledEntity): a base entity carrying models.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.entity.Dummy;

import java.util.ArrayList;
import java.util.List;

public class ModeledEntity
{
    private final Dummy base;
    private final List<ActiveModel> models = new ArrayList<>();
    private boolean baseEntityVisible = true;
    private boolean destroyed;

    public ModeledEntity(Dummy base)
    {
        this.base = base;
    }

    public Dummy getBase()
    {
        return base;
    }

    /** Adds the model; the flag is accepted and not used by this stand-in. */
    public void addModel(ActiveModel model, boolean overrideHitbox)
    {
        models.add(model);
    }

    /**
     * Only stored; ModelEngine shows or hides the base entity.
     */
    public void setBaseEntityVisible(boolean visible)
    {
        this.baseEntityVisible = visible;
    }

    public void destroy()
    {
        models.clear();
        destroyed = true;
    }
}
