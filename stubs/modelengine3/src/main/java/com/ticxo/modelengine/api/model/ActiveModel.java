// Stand-in for the ModelEngine 3 API (com.ticxo.modelengine.api.model.ActiveModel): one instance of a blueprint, with
// its bones by name (renderer bones as RendererBone), placed on the entity it is added to.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.generator.ModelBlueprint;
import com.ticxo.modelengine.api.model.bone.ModelBone;
import com.ticxo.modelengine.model.bone.RendererBone;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ActiveModel
{
    private final Map<String, ModelBone> bones = new LinkedHashMap<>();
    ModeledEntity modeledEntity;

    public ActiveModel(ModelBlueprint blueprint)
    {
        blueprint.getBones().forEach((name, renderer) -> bones.put(name, renderer ? new RendererBone(this) : new ModelBone(this)));
    }

    /** Bones by name, in blueprint order. */
    public Map<String, ModelBone> getBoneIndex()
    {
        return Collections.unmodifiableMap(bones);
    }

    /** The bone with that name, or null. */
    public ModelBone getBone(String name)
    {
        return bones.get(name);
    }

    /** The entity this model was added to, or null. */
    public ModeledEntity getModeledEntity()
    {
        return modeledEntity;
    }
}
