// Stand-in for the ModelEngine 4 API (com.ticxo.modelengine.api.model.bone.ModelBone): one bone of a model; a
// renderer bone carries a visible item that can be tinted and enchanted.
package com.ticxo.modelengine.api.model.bone;

import org.bukkit.Color;

public class ModelBone
{
    private final String name;
    private final boolean renderer;
    private Color defaultTint = Color.WHITE;
    private boolean enchanted;

    public ModelBone(String name, boolean renderer)
    {
        this.name = name;
        this.renderer = renderer;
    }

    public boolean isRenderer()
    {
        return renderer;
    }

    public void setDefaultTint(Color color)
    {
        this.defaultTint = color;
    }

    public void setEnchanted(boolean enchanted)
    {
        this.enchanted = enchanted;
    }
}
