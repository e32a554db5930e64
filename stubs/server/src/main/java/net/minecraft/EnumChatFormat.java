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

    // Compile-only below: names of the older servers (1.17.1-1.20.2) that only their adapters use; never called here.
    /** Italic (1.17.1, 1.18.2). */
    public static EnumChatFormat u;
    // End of compile-only names.
}
