// Stand-in for the Minecraft server (NMS, 1.20.4 names): chat colours, only the ones the plug-in and this stand-in use.
package net.minecraft;

public enum EnumChatFormat
{
    c("dark_green"),
    f("dark_purple"),
    h("gray"),
    j("blue"),
    m("red"),
    p("white");

    /** The colour's name in chat JSON. */
    public final String jsonName;

    EnumChatFormat(String jsonName)
    {
        this.jsonName = jsonName;
    }
}
