/*
 * Looks up an enum constant by exact name without throwing. Any exception from Enum.valueOf, such
 * as for an unknown name, a null name or a non-enum class, becomes false or the given default.
 */
package dev.lone.cosmeticscore.main;

public class EnumUtils
{
    public static boolean isEnumConstant(String valueName, Class enumType)
    {
        try
        {
            Enum.valueOf(enumType, valueName);
        }
        catch (Exception ex)
        {
            return false;
        }
        return true;
    }

    public static Enum enumValueOrDefault(String valueName, Class enumType, Enum defaultValue)
    {
        try
        {
            Enum out = Enum.valueOf(enumType, valueName);
            return out;
        }
        catch (Exception ex)
        {
            return defaultValue;
        }
    }
}
