// Stand-in for the Minecraft server (NMS, 1.20.4 names): an attribute modifier.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier
{
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation)
    {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    /** The id. */
    public UUID a()
    {
        return id;
    }

    /** The operation. */
    public Operation b()
    {
        return operation;
    }

    /** The amount. */
    public double c()
    {
        return amount;
    }

    public enum Operation
    {
        a, b, c;

        /** The id (0 add, 1 multiply base, 2 multiply total). */
        public int a()
        {
            return ordinal();
        }
    }
}
