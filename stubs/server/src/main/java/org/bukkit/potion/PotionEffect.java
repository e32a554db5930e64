// Stand-in for the Bukkit API (org.bukkit.potion.PotionEffect): an effect type with duration, amplifier and looks.
package org.bukkit.potion;

import java.util.Objects;

public class PotionEffect
{
    private final PotionEffectType type;
    private final int duration;
    private final int amplifier;
    private final boolean ambient;
    private final boolean particles;

    public PotionEffect(PotionEffectType type, int duration, int amplifier)
    {
        // Makes an ambient effect, whereas Bukkit's three-argument constructor makes a non-ambient
        // one with particles.
        this(type, duration, amplifier, true, true);
    }

    public PotionEffect(PotionEffectType type, int duration, int amplifier, boolean ambient, boolean particles)
    {
        this.type = Objects.requireNonNull(type, "effect type");
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.particles = particles;
    }

    public PotionEffectType getType()
    {
        return type;
    }

    /** In ticks. */
    public int getDuration()
    {
        return duration;
    }

    public int getAmplifier()
    {
        return amplifier;
    }

    public boolean isAmbient()
    {
        return ambient;
    }

    public boolean hasParticles()
    {
        return particles;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof PotionEffect e && type.equals(e.type) && duration == e.duration && amplifier == e.amplifier
                && ambient == e.ambient && particles == e.particles;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(type, duration, amplifier, ambient, particles);
    }

    @Override
    public String toString()
    {
        return type.getKey().getKey() + (ambient ? ":(" : ":") + duration + "t-x" + amplifier + (ambient ? ")" : "");
    }
}
