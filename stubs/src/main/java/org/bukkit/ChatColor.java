// Stand-in for the Bukkit server, not its real code: see README.md.
package org.bukkit;

import java.util.regex.Pattern;

/**
 * Stand-in for the server's ChatColor: only the colour code translation that the plug-in calls.
 */
public final class ChatColor
{
    private static final char COLOR_CHAR = '\u00A7';

    private ChatColor()
    {
    }

    /**
     * Turns each altColorChar that is followed by a colour or format code into the server's colour
     * character; the code itself is written in lower case.
     */
    public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
    {
        return Pattern.compile(Pattern.quote(String.valueOf(altColorChar)) + "(?i)([0-9a-fk-orx])")
                .matcher(textToTranslate)
                .replaceAll(match -> COLOR_CHAR + match.group(1).toLowerCase());
    }
}
