/*
 * Maps command words typed in English or Turkish to one English canonical form, and maps back for
 * display. TR pairs each English word with its Turkish form, and EXTRA maps extra aliases to a
 * target word. canonical folds input through plain, then tries English keys, Turkish values and
 * aliases in that order. The other methods build on canonical or TR.
 */
package dev.zenvitro.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Bilingual command words: English is canonical; Turkish forms are accepted and can be displayed. */
public final class CommandWords {

    private static final Map<String, String> TR = new LinkedHashMap<>();
    /**
     * Unlike TR, keys here are the aliases and values are their targets.
     */
    private static final Map<String, String> EXTRA = new LinkedHashMap<>();

    static {
        String[][] pairs = {
                {"help", "yardım"}, {"reload", "yenile"}, {"language", "dil"}, {"give", "ver"},
                {"take", "al"}, {"set", "ayarla"}, {"log", "kayıt"}, {"rollback", "gerial"},
                {"merge", "birleştir"}, {"import", "aktar"}, {"sell", "sat"}, {"rent", "kirala"},
                {"unlist", "kaldır"}, {"list", "liste"}, {"info", "bilgi"}, {"buy", "satınal"},
                {"collect", "topla"}, {"cancel", "iptal"}, {"search", "ara"}, {"mine", "benim"},
                {"send", "gönder"}, {"exchange", "çevir"}, {"autorenew", "otoyenile"}, {"leave", "ayrıl"},
                {"evict", "tahliye"}, {"remove", "sil"}, {"purge", "temizle"}, {"lease", "tut"},
                {"confirm", "onayla"}, {"force", "zorla"}, {"auto", "oto"}, {"here", "burası"},
                {"reset", "sıfırla"}, {"price", "fiyat"}};
        // LinkedHashMap keeps this table order for iteration over TR and the turkish() view.
        for (String[] pair : pairs) TR.put(pair[0], pair[1]);
        EXTRA.put("lang", "language");
        EXTRA.put("yonetici", "admin");
        EXTRA.put("otomatik", "auto");
        EXTRA.put("logs", "log");
        EXTRA.put("history", "log");
        EXTRA.put("gecmis", "log");
    }

    private CommandWords() {}

    /** Lowercase, Turkish-accent-insensitive, folding both I/ı and İ/i forms to i. */
    public static String plain(String text) {
        if (text == null) return "";
        return text.replace('İ', 'i').replace('I', 'i').toLowerCase(Locale.ROOT)
                .replace('ı', 'i').replace('ş', 's').replace('ç', 'c')
                .replace('ğ', 'g').replace('ö', 'o').replace('ü', 'u');
    }

    /** English canonical form of any typed word (identity when already English). */
    public static String canonical(String typed) {
        String plain = plain(typed);
        if (TR.containsKey(plain)) return plain;
        for (Map.Entry<String, String> entry : TR.entrySet()) {
            // Turkish values are folded on every call, so typed "Yardım" (plain "yardim") matches
            // "yardım" and returns "help".
            if (plain(entry.getValue()).equals(plain)) return entry.getKey();
        }
        String extra = EXTRA.get(plain);
        // Unknown words come back in folded lowercase form, not as typed.
        return extra != null ? extra : plain;
    }

    public static boolean is(String typed, String english) {
        // english is compared exactly, so it must already be the lowercase canonical word; null
        // typed gives false.
        return typed != null && canonical(typed).equals(english);
    }

    /** Display form: Turkish when requested, English otherwise. */
    public static String display(String english, boolean turkish) {
        // Words without a Turkish form display in English.
        return turkish ? TR.getOrDefault(english, english) : english;
    }

    public static List<String> choices(boolean turkish, String... words) {
        return Arrays.stream(words).map(word -> display(word, turkish)).toList();
    }

    public static List<String> choices(boolean turkish, Collection<String> words) {
        return words.stream().map(word -> display(word, turkish)).toList();
    }

    /** English canonical → Turkish display map. */
    public static Map<String, String> turkish() {
        // A read-only view of TR itself, not a copy.
        return Collections.unmodifiableMap(TR);
    }
}
