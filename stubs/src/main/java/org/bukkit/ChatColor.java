// Stand-in for the server API (Bukkit).
package org.bukkit;

import java.util.regex.Pattern;

/** Colour codes: the section sign followed by one code character. */
public final class ChatColor {

    /**
     * Bukkit's ChatColor is an enum with constants such as RED; this stub keeps only the code
     * character and two static helpers.
     */
    public static final char COLOR_CHAR = '\u00a7';
    private static final Pattern CODE = Pattern.compile("(?i)" + COLOR_CHAR + "[0-9a-fk-orx]");
    private static final String CODES = "0123456789abcdefklmnorx";

    private ChatColor() {
    }

    public static String stripColor(String text) {
        return text == null ? null : CODE.matcher(text).replaceAll("");
    }

    /** Replaces {@code alt} followed by a code character with the section sign. */
    public static String translateAlternateColorCodes(char alt, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == alt && CODES.indexOf(Character.toLowerCase(chars[i + 1])) >= 0) {
                chars[i] = COLOR_CHAR;
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
