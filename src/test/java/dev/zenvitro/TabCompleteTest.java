/*
 * Checks tab completion for the main, admin and economy commands, and for pay, credits and
 * balance. Each tab line returns exactly one line of suggestions, and the lines are compared
 * exactly and in order, so any change in the words or their order must be reflected here. Admin
 * words appear only for operators and the console, and the words follow the sender's language.
 */
package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class TabCompleteTest extends ServerTest {

    @Test
    void completesTheMainAdminAndEconomyCommands() {
        run("join alice", "join bob", "join carol op");
        // /eco offers only the economy words, an argument with nothing to offer gives an empty
        // list, and alice, who has no admin rights, gets nothing for /eco or /dyma. A typed prefix
        // filters the suggestions: "b" leaves only bob and "a" only alice.
        assertEquals(List.of("[alice] tab: help, language", "[alice] tab: 1, 2, 3", "[carol] tab: help, language, admin",
                "[carol] tab: give", "[carol] tab: auto, en, tr",
                "[console] tab: help, give, take, set, reset, log, rollback, merge, import, ah, estate, language, reload",
                "[console] tab: bob", "[console] tab: money, credits", "[console] tab: 10, 100, 1000", "[console] tab: force",
                "[console] tab: essentials, vault", "[console] tab: alice", "[carol] tab: 1, 2",
                "[console] tab: help, give, take, set, reset, log, rollback, merge, import", "[console] tab:", "[alice] tab:",
                "[alice] tab:"),
                tab("alice tab /zenvitro ", "alice tab /zenvitro help ", "carol tab /zenvitro ", "carol tab /zenvitro admin g",
                        "carol tab /zenvitro language ", "console tab /dyma ", "console tab /dyma give b",
                        "console tab /dyma give bob 5 ", "console tab /zenvitro give bob credits ", "console tab /dyma rollback 5 ",
                        "console tab /dyma import ", "console tab /dyma merge bob a", "carol tab /dyma help ", "console tab /eco ",
                        "console tab /eco reload ", "alice tab /eco ", "alice tab /dyma "));
        run("carol /zenvitro language tr");
        // After carol switches to Turkish, the same positions offer the Turkish words.
        assertEquals(List.of("[carol] tab: yardım, ver, al, ayarla, sıfırla, kayıt, gerial, birleştir, aktar, ah, estate, dil, yenile",
                "[carol] tab: zorla"), tab("carol tab /dyma ", "carol tab /dyma gerial 1 "));
    }

    @Test
    void completesPayCreditsAndBalance() {
        run("join alice", "join bob");
        // The prefix "100" filters the amount suggestions 10, 100 and 1000 down to 100 and 1000.
        assertEquals(List.of("[alice] tab: bob", "[alice] tab: 10, 100, 1000", "[alice] tab: money, credits",
                "[alice] tab: send, exchange", "[alice] tab: alice, bob", "[alice] tab: 100, 1000", "[alice] tab: alice, bob",
                "[alice] tab: 1, 2, 3"),
                tab("alice tab /pay b", "alice tab /pay bob ", "alice tab /pay bob 10 ", "alice tab /credits ",
                        "alice tab /credits send ", "alice tab /credits exchange 100", "alice tab /bal ", "alice tab /baltop "));
        run("alice /zenvitro language tr");
        assertEquals(List.of("[alice] tab: gönder, çevir", "[alice] tab: yardım, dil"),
                tab("alice tab /credits ", "alice tab /zenvitro "));
    }

    private List<String> tab(String... lines) {
        // Each line runs on its own, so every list element holds exactly one reply.
        return Arrays.stream(lines).map(this::run).toList();
    }
}
