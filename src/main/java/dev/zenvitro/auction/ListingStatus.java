/*
 * Lifecycle state of a listing, parsed from free text by parse: " sold " gives SOLD, and any
 * unknown text gives null.
 */
package dev.zenvitro.auction;

import java.util.Locale;

/** Where a listing stands; stored by name in the status column. */
public enum ListingStatus {
    ACTIVE,
    SOLD,
    CANCELLED,
    EXPIRED,
    REMOVED;

    /** The status named by the text, ignoring case; null when the text names none. */
    public static ListingStatus parse(String text) {
        if (text == null) {
            return null;
        }
        try {
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }
}
