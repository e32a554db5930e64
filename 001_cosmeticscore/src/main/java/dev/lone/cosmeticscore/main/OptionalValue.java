/*
 * Wraps a value that may be null; isPresent reports whether it is non-null, and value stays public
 * and can be reassigned.
 */
package dev.lone.cosmeticscore.main;

public class OptionalValue
{
    public Object value;

    OptionalValue(Object value)
    {
        this.value = value;
    }

    public static OptionalValue of(Object value)
    {
        return new OptionalValue(value);
    }

    public boolean isPresent()
    {
    	return value != null;
    }
}
