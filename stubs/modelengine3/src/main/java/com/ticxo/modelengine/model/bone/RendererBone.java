// Stand-in for ModelEngine 3's bone implementation (com.ticxo.modelengine.model.bone.RendererBone): a bone that
// carries a visible item, drawn by its renderer.
package com.ticxo.modelengine.model.bone;

import com.ticxo.modelengine.api.model.ActiveModel;
import com.ticxo.modelengine.api.model.bone.ModelBone;

public class RendererBone extends ModelBone
{
    private final BoneRenderer renderer = new BoneRenderer();

    public RendererBone(ActiveModel model)
    {
        super(model);
    }

    public BoneRenderer getRenderer()
    {
        return renderer;
    }
}
