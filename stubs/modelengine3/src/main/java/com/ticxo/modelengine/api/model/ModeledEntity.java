// Stand-in for the ModelEngine 3 API (com.ticxo.modelengine.api.model.ModeledEntity): a base entity carrying models,
// with the range manager that decides who sees it and an animation state.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.animation.state.ModelState;
import com.ticxo.modelengine.api.entity.Dummy;

import java.util.ArrayList;
import java.util.List;

public class ModeledEntity
{
    private final Dummy base;
    private final List<ActiveModel> models = new ArrayList<>();
    private final RangeManager rangeManager;
    private boolean baseEntityVisible = true;
    private ModelState state;

    public ModeledEntity(Dummy base)
    {
        this.base = base;
        this.rangeManager = new RangeManager(base);
    }

    public Dummy getBase()
    {
        return base;
    }

    /** Adds the model; the flag is accepted and not used by this stand-in. */
    public void addModel(ActiveModel model, boolean overrideHitbox)
    {
        model.modeledEntity = this;
        models.add(model);
    }

    /**
     * Only stored here; ModelEngine itself hides or shows the base entity.
     */
    public void setBaseEntityVisible(boolean visible)
    {
        this.baseEntityVisible = visible;
    }

    public RangeManager getRangeManager()
    {
        return rangeManager;
    }

    public void setState(ModelState state)
    {
        this.state = state;
    }

    public void destroy()
    {
        for (ActiveModel model : models)
            model.modeledEntity = null;
        models.clear();
        rangeManager.clear();
    }
}
