/*
 * Unchecked, message-only exception that the accessor throws when its entity or cosmetic instance
 * is unusable.
 */
package dev.lone.cosmeticscore.api.temporary.exceptions;

public class CosmeticException extends RuntimeException
{
    public CosmeticException(String message)
    {
        super(message);
    }
}
