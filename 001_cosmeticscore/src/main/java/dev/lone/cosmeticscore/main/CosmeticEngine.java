/*
 * Model engine choices, each paired with a short lowercase string value.
 */
package dev.lone.cosmeticscore.main;

public enum CosmeticEngine
{
    MEG3("meg3"), MEG4("meg4");

    public final String val;

    CosmeticEngine(String val)
    {
        this.val = val;
    }

}
