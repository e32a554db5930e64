// Stand-in for Mojang authlib (com.mojang.authlib.GameProfile): a player's id, name and profile properties (skin).
package com.mojang.authlib;

import com.mojang.authlib.properties.PropertyMap;

import java.util.UUID;

public class GameProfile
{
    private final UUID id;
    private final String name;
    private final PropertyMap properties;

    public GameProfile(UUID id, String name)
    {
        this(id, name, new PropertyMap());
    }

    /**
     * Both constructors accept a null id and a null name here, while authlib rejects at least a
     * profile that has neither.
     */
    public GameProfile(UUID id, String name, PropertyMap properties)
    {
        this.id = id;
        this.name = name;
        this.properties = properties;
    }

    public UUID getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public PropertyMap getProperties()
    {
        return properties;
    }

    public PropertyMap properties()
    {
        return properties;
    }

    public UUID id()
    {
        return id;
    }
}
