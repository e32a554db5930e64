/*
 * Holds ANSI SGR escape sequences for colouring terminal output: each constant is ESC and '[',
 * then semicolon-separated codes, then 'm', and RESET (code 0) returns the terminal to its default
 * style.
 */
package dev.lone.cosmeticscore.main;

public class AnsiColors {
    /**
     * Append RESET after coloured text, otherwise the style carries on into whatever the terminal
     * prints next.
     */
    public static final String RESET = "\u001B[0m";

    // Regular colors
    public static final String BLACK = "\u001B[0;30m";
    /**
     * In this group the leading 0 clears any earlier style, then 30 to 37 pick the foreground in
     * the order black, red, green, yellow, blue, purple, cyan, white; e.g. RED is 0 followed by
     * 31.
     */
    public static final String RED = "\u001B[0;31m";
    public static final String GREEN = "\u001B[0;32m";
    public static final String YELLOW = "\u001B[0;33m";
    public static final String BLUE = "\u001B[0;34m";
    public static final String PURPLE = "\u001B[0;35m";
    public static final String CYAN = "\u001B[0;36m";
    public static final String WHITE = "\u001B[0;37m";

    // Bold colors
    public static final String BOLD_BLACK = "\u001B[1;30m";
    /**
     * Code 1 turns on bold together with the same 30 to 37 foreground; there is no leading 0, so
     * styles already set stay on.
     */
    public static final String BOLD_RED = "\u001B[1;31m";
    public static final String BOLD_GREEN = "\u001B[1;32m";
    public static final String BOLD_YELLOW = "\u001B[1;33m";
    public static final String BOLD_BLUE = "\u001B[1;34m";
    public static final String BOLD_PURPLE = "\u001B[1;35m";
    public static final String BOLD_CYAN = "\u001B[1;36m";
    public static final String BOLD_WHITE = "\u001B[1;37m";

    // Underline colors
    public static final String UNDERLINE_BLACK = "\u001B[4;30m";
    /**
     * Code 4 adds underline to the 30 to 37 foreground; like the bold group, it does not reset
     * first.
     */
    public static final String UNDERLINE_RED = "\u001B[4;31m";
    public static final String UNDERLINE_GREEN = "\u001B[4;32m";
    public static final String UNDERLINE_YELLOW = "\u001B[4;33m";
    public static final String UNDERLINE_BLUE = "\u001B[4;34m";
    public static final String UNDERLINE_PURPLE = "\u001B[4;35m";
    public static final String UNDERLINE_CYAN = "\u001B[4;36m";
    public static final String UNDERLINE_WHITE = "\u001B[4;37m";

    // Background colors
    public static final String BACKGROUND_BLACK = "\u001B[40m";
    /**
     * Codes 40 to 47 set only the background. The regular foreground constants start with 0, so
     * put them before a background, not after: RED then BACKGROUND_WHITE gives red on white, but
     * the reverse order clears the white.
     */
    public static final String BACKGROUND_RED = "\u001B[41m";
    public static final String BACKGROUND_GREEN = "\u001B[42m";
    public static final String BACKGROUND_YELLOW = "\u001B[43m";
    public static final String BACKGROUND_BLUE = "\u001B[44m";
    public static final String BACKGROUND_PURPLE = "\u001B[45m";
    public static final String BACKGROUND_CYAN = "\u001B[46m";
    public static final String BACKGROUND_WHITE = "\u001B[47m";

    // Bright colors
    public static final String BRIGHT_BLACK = "\u001B[0;90m";
    /**
     * Codes 90 to 97 are the high-intensity forms of 30 to 37, again after a reset.
     */
    public static final String BRIGHT_RED = "\u001B[0;91m";
    public static final String BRIGHT_GREEN = "\u001B[0;92m";
    public static final String BRIGHT_YELLOW = "\u001B[0;93m";
    public static final String BRIGHT_BLUE = "\u001B[0;94m";
    public static final String BRIGHT_PURPLE = "\u001B[0;95m";
    public static final String BRIGHT_CYAN = "\u001B[0;96m";
    public static final String BRIGHT_WHITE = "\u001B[0;97m";

    // Bold bright colors
    public static final String BOLD_BRIGHT_BLACK = "\u001B[1;90m";
    /**
     * Bold plus the 90 to 97 bright foreground, without a reset.
     */
    public static final String BOLD_BRIGHT_RED = "\u001B[1;91m";
    public static final String BOLD_BRIGHT_GREEN = "\u001B[1;92m";
    public static final String BOLD_BRIGHT_YELLOW = "\u001B[1;93m";
    public static final String BOLD_BRIGHT_BLUE = "\u001B[1;94m";
    public static final String BOLD_BRIGHT_PURPLE = "\u001B[1;95m";
    public static final String BOLD_BRIGHT_CYAN = "\u001B[1;96m";
    public static final String BOLD_BRIGHT_WHITE = "\u001B[1;97m";

    // Bright background colors
    public static final String BACKGROUND_BRIGHT_BLACK = "\u001B[0;100m";
    /**
     * Codes 100 to 107 are bright backgrounds, but these start with 0, so using one clears any
     * foreground or bold set before it.
     */
    public static final String BACKGROUND_BRIGHT_RED = "\u001B[0;101m";
    public static final String BACKGROUND_BRIGHT_GREEN = "\u001B[0;102m";
    public static final String BACKGROUND_BRIGHT_YELLOW = "\u001B[0;103m";
    public static final String BACKGROUND_BRIGHT_BLUE = "\u001B[0;104m";
    public static final String BACKGROUND_BRIGHT_PURPLE = "\u001B[0;105m";
    public static final String BACKGROUND_BRIGHT_CYAN = "\u001B[0;106m";
    public static final String BACKGROUND_BRIGHT_WHITE = "\u001B[0;107m";
}
