// Stand-in for the Vulcan anticheat API (me.frep.vulcan.api.check.Check): a check, named e.g. "badpackets", of a type
// letter e.g. 'v'.
package me.frep.vulcan.api.check;

public class Check
{
    private final String name;
    private final char type;

    public Check(String name, char type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public char getType()
    {
        return type;
    }
}
