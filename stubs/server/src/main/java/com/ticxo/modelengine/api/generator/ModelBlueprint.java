// Stand-in for ModelEngine (a loaded model's blueprint): its name and its bones in order, each marked whether it
// renders (carries a visible item) or only groups others.
package com.ticxo.modelengine.api.generator;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class ModelBlueprint
{
    private final String name;
    private final Map<String, Boolean> bones;

    /** Bones by name, in order, each true if it renders. */
    public ModelBlueprint(String name, Map<String, Boolean> bones)
    {
        this.name = name;
        this.bones = Collections.unmodifiableMap(new LinkedHashMap<>(bones));
    }

    public String getName()
    {
        return name;
    }

    public Map<String, Boolean> getBones()
    {
        return bones;
    }
}
