/*
 * Contract for objects that do their work each time tick is called.
 */
package dev.lone.cosmeticscore.main;

public interface Tickable
{

    void tick();

}
