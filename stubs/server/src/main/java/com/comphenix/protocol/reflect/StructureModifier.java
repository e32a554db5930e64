// Stand-in for ProtocolLib (com.comphenix.protocol.reflect.StructureModifier): reads and writes the fields of a
// packet object that match a filter, by index. Fields are the object's class's own non-static, non-synthetic fields
// in declaration order, then its superclasses' fields. A converter turns field values into the type the caller works
// with and back.
package com.comphenix.protocol.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class StructureModifier<T>
{
    /** Turns a field value into the caller's type and back; the field's class is given for the way back. */
    public interface Converter<T>
    {
        T toGeneric(Object fieldValue);

        Object toField(Class<?> fieldType, T value);
    }

    private final Object target;
    private final List<Field> fields = new ArrayList<>();
    private final Converter<T> converter;

    public StructureModifier(Object target, Predicate<Field> filter, Converter<T> converter)
    {
        this.target = target;
        this.converter = converter;
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Field field : c.getDeclaredFields())
            {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic() || !filter.test(field))
                    continue;
                field.setAccessible(true);
                fields.add(field);
            }
        }
    }

    /** The fields whose type is the given type or a subtype of it, unconverted. */
    public static <T> StructureModifier<T> ofType(Object target, Class<?> type)
    {
        return new StructureModifier<>(target, field -> type.isAssignableFrom(field.getType()), null);
    }

    @SuppressWarnings("unchecked")
    public T read(int index)
    {
        try
        {
            Object value = field(index).get(target);
            return converter == null ? (T) value : (value == null ? null : converter.toGeneric(value));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public StructureModifier<T> write(int index, T value)
    {
        Field field = field(index);
        try
        {
            field.set(target, converter == null || value == null ? value : converter.toField(field.getType(), value));
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** The fields, of all this object's fields, whose type is the given type or a subtype of it. */
    public <R> StructureModifier<R> withType(Class<?> type)
    {
        return ofType(target, type);
    }

    public List<T> getValues()
    {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++)
            values.add(read(i));
        return values;
    }

    public int size()
    {
        return fields.size();
    }

    private Field field(int index)
    {
        if (index < 0 || index >= fields.size())
            throw new IndexOutOfBoundsException("No field " + index + " of the kind asked in " + target.getClass().getName()
                    + " (" + fields.size() + " found)");
        return fields.get(index);
    }
}
