/*
 * Lists the supported languages; the lower-case enum name is both the code and the lang file name.
 */
package dev.zenvitro.lang;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** The languages the plug-in speaks; each has lang/<code>.yml. */
public enum Language {
    EN,
    TR;

    public String code() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static List<String> codes() {
        return Arrays.stream(values()).map(Language::code).toList();
    }

    /** The language of a code, English when the code is unknown. */
    public static Language of(String code) {
        // Case-insensitive, and null or any other text gives EN, so "TR" gives TR and "de" gives
        // EN.
        return "tr".equalsIgnoreCase(code) ? TR : EN;
    }
}
