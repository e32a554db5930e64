// Stand-in for ProtocolLib (com.comphenix.protocol.wrappers.WrappedEnumEntityUseAction): wraps the action object of
// an entity-use packet. The action is the object itself when it is an enum, else the enum returned by its no-argument
// method; either way its ordinal gives the EntityUseAction (interact, attack, interact at).
package com.comphenix.protocol.wrappers;

import java.lang.reflect.Method;

public class WrappedEnumEntityUseAction
{
    private final Object handle;

    public WrappedEnumEntityUseAction(Object handle)
    {
        this.handle = handle;
    }

    public Object getHandle()
    {
        return handle;
    }

    public EnumWrappers.EntityUseAction getAction()
    {
        if (handle instanceof Enum<?> e)
            return EnumWrappers.EntityUseAction.values()[e.ordinal()];
        for (Method method : handle.getClass().getMethods())
        {
            if (method.getParameterCount() == 0 && method.getReturnType().isEnum() && method.getDeclaringClass() != Object.class)
            {
                try
                {
                    method.setAccessible(true);
                    return EnumWrappers.EntityUseAction.values()[((Enum<?>) method.invoke(handle)).ordinal()];
                }
                catch (ReflectiveOperationException e)
                {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No action in " + handle.getClass().getName());
    }
}
