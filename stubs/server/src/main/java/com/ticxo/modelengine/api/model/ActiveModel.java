// Stand-in for the ModelEngine 4 API (com.ticxo.modelengine.api.model.ActiveModel): one instance of a blueprint,
// with its bones by name.
package com.ticxo.modelengine.api.model;

import com.ticxo.modelengine.api.generator.ModelBlueprint;
import com.ticxo.modelengine.api.model.bone.ModelBone;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public class ActiveModel
{
    private final Map<String, ModelBone> bones = new LinkedHashMap<>();

    public ActiveModel(ModelBlueprint blueprint)
    {
        blueprint.getBones().forEach((name, renderer) -> bones.put(name, new ModelBone(name, renderer)));
    }

    /** Bones by name, in blueprint order. */
    public Map<String, ModelBone> getBones()
    {
        return Collections.unmodifiableMap(bones);
    }

    public Optional<ModelBone> getBone(String name)
    {
        return Optional.ofNullable(bones.get(name));
    }
}
