/*
 * Unchecked exception that carries only a message and no cause.
 */
package dev.lone.cosmeticscore.api.temporary;

public class MissingDependencyException extends RuntimeException
{
    public MissingDependencyException(String message)
    {
        super(message);
    }
}
