/*
 * Holds a color as hue in degrees and saturation and brightness as percentages, and converts it to
 * java.awt.Color. The fields are public and mutable, so copy() gives an independent instance.
 */
package dev.lone.cosmeticscore.main;

import java.awt.Color;

public class HsbColor
{
    public float hue;
    public float saturation;
    public float brightness;
    
    public HsbColor(float hue, float saturation, float brightness)
    {
        this.hue = hue;
        this.saturation = saturation;
        this.brightness = brightness;
    }
    
    public HsbColor copy()
    {
        return new HsbColor(hue, saturation, brightness);
    }
    
    /**
     * @return awt AWT color
     */
    public Color toAwtColor()
    {
        // Each value is scaled to the 0..1 range that getHSBColor expects. For example, hue 180,
        // saturation 50 and brightness 100 become 0.5, 0.5 and 1.0.
        return Color.getHSBColor(hue / 360, saturation / 100, brightness / 100);
    }
    
}
