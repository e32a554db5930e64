// Stand-in for the ModelEngine 3 API (com.ticxo.modelengine.api.ModelEngineAPI): blueprints by name, from an
// in-memory registry the stand-in ModelEngine plug-in fills, and the factories for dummies, models and modeled
// entities.
package com.ticxo.modelengine.api;

import com.ticxo.modelengine.api.entity.Dummy;
import com.ticxo.modelengine.api.generator.ModelBlueprint;
import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.ModeledEntity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModelEngineAPI
{
    private static final Map<String, ModelBlueprint> BLUEPRINTS = new ConcurrentHashMap<>();

    private ModelEngineAPI()
    {
    }

    /** Registers (or replaces) a blueprint under its name. */
    public static void registerBlueprint(ModelBlueprint blueprint)
    {
        BLUEPRINTS.put(blueprint.getName(), blueprint);
    }

    /** The blueprint with that name, or null. */
    public static ModelBlueprint getBlueprint(String name)
    {
        return BLUEPRINTS.get(name);
    }

    public static ActiveModel createActiveModel(ModelBlueprint blueprint)
    {
        return new ActiveModel(blueprint);
    }

    public static Dummy createDummy()
    {
        return new Dummy();
    }

    public static ModeledEntity createModeledEntity(Dummy base)
    {
        return new ModeledEntity(base);
    }
}
