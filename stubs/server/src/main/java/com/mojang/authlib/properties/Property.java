// Stand-in for Mojang authlib (com.mojang.authlib.properties.Property): a named, optionally signed profile value.
package com.mojang.authlib.properties;

/**
 * No accessors here; authlib's Property exposes name, value and signature.
 */
public class Property
{
    private final String name;
    private final String value;
    private final String signature;

    public Property(String name, String value, String signature)
    {
        this.name = name;
        this.value = value;
        this.signature = signature;
    }
}
