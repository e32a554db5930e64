/*
 * Contract for objects that can be returned to a starting state when asked.
 */
package dev.lone.cosmeticscore.main;

public interface Resettable
{
    public void reset();

}
