// Stand-in for the ModelEngine 3 API (com.ticxo.modelengine.api.animation.state.ModelState): the animation state of
// a modeled entity.
package com.ticxo.modelengine.api.animation.state;

public enum ModelState
{
    IDLE
}
