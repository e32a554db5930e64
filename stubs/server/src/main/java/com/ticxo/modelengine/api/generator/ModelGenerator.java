// Stand-in for ModelEngine (com.ticxo.modelengine.api.generator.ModelGenerator): the model generation phases.
package com.ticxo.modelengine.api.generator;

public final class ModelGenerator
{
    private ModelGenerator()
    {
    }

    /**
     * ModelEngine's Phase has more values than FINISHED.
     */
    public enum Phase
    {
        FINISHED
    }
}
