/*
 * End-to-end tests of the admin economy commands, run through ServerTest's run helper, which joins
 * players, issues commands and returns their printed replies. Each test checks the English and the
 * Turkish command words and messages against starting balances of 100.00 Dollars and 0 Credits.
 * The tests cover give, take, set and reset, amount validation, transaction ids that apply only
 * once, Credits top-up bonuses, paged logs, forced rollbacks and merges. State carries over
 * between run calls within one test, so later expectations build on earlier balances.
 */
package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class AdminEconomyTest extends ServerTest {

    @Test
    void giveTakeSetInBothArgumentOrders() {
        // Currency and amount may come in either order. Dollars show two decimals and Credits
        // none. Example: 100 plus 50 gives 150.00, then minus 20 gives 130.00.
        has(run("join bob", "console /dyma give bob 50", "console /dyma give bob credits 5", "console /dyma take bob 20 money",
                "console /dyma set bob 7 credits", "console /dyma set bob money 0"),
                "[console] Gave 50.00 Dollars to bob. Balance: 150.00 (#", "[console] Gave 5 Credits to bob. Balance: 5 (#",
                "[console] Took 20.00 Dollars from bob. Balance: 130.00 (#", "[console] Set the Credits balance of bob to 7.",
                "[console] Set the Dollars balance of bob to 0.00.");
        // After setting Credits to 7, ver 2 gives 9 and al 1 gives 8, with the singular "Credit".
        // ayarla without a currency sets Dollars.
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma ver bob 2 credits", "ayse /dyma al bob credits 1",
                "ayse /dyma ayarla bob 3"), "[ayse] bob adlı oyuncuya 2 Credits verildi. Bakiye: 9 (#",
                "[ayse] bob adlı oyuncudan 1 Credit alındı. Bakiye: 8 (#", "[ayse] bob adlı oyuncunun Dollars bakiyesi 3.00 olarak ayarlandı.");
    }

    @Test
    void amountArgumentRules() {
        // Zero is accepted for set but rejected for give, while three decimals and negatives are
        // always invalid. A fourth word that is not a currency is read as a transaction id and
        // checked. Taking 500 from 100.00 fails for lack of funds, and giving 1000000000 on top of
        // 100 exceeds the cap. gold is neither an amount nor a currency, so set also prints its
        // usage line.
        has(run("join bob", "console /dyma give bob credits", "console /dyma give bob 0", "console /dyma set bob 0 credits",
                "console /dyma give bob 1.234", "console /dyma give bob -5", "console /dyma give bob 1 bad$id",
                "console /dyma take bob 500", "console /dyma give bob 1000000000", "console /dyma set bob gold 5"),
                "[console] Give an amount of Credits too.", "[console] Invalid amount: 0", "[console] Set the Credits balance of bob to 0.",
                "[console] Invalid amount: 1.234", "[console] Invalid amount: -5", "[console] Invalid transaction id: bad$id",
                "[console] Not enough Dollars. Your balance: 100.00", "[console] That would exceed the maximum balance of 1000000000.00",
                "[console] Invalid amount: gold", "[console] Usage: /dyma set <player> <amount> [currency]");
    }

    @Test
    void sameWordsUnderZenvitroAdminAndEconomy() {
        // The same admin words work under /zenvitro, /zenvitro admin and /eco. The unknown-command
        // hint names the prefix that was actually used.
        has(run("join bob", "console /zenvitro give bob 5", "console /zenvitro admin take bob 5 money", "console /eco set bob 2",
                "console /eco reload", "console /zenvitro admin foo", "console /zenvitro foo"),
                "Gave 5.00 Dollars to bob. Balance: 105.00", "Took 5.00 Dollars from bob. Balance: 100.00",
                "Set the Dollars balance of bob to 2.00.", "Unknown admin command. See /eco help",
                "Unknown admin command. See /zenvitro admin help", "Unknown command. Type /zenvitro help.");
        has(run("join alice", "alice /zenvitro give bob 5", "alice /zenvitro admin", "alice /zenvitro language tr",
                "alice /zenvitro admin ver bob 5"), "[alice] You do not have permission to do that.", "[alice] Bunu yapmak için yetkin yok.");
        // The balance is still the 2.00 that console set, which shows that the commands alice was
        // refused changed nothing.
        has(run("console /balance bob"), "Dollars: 2.00");
    }

    @Test
    void transactionIdAppliesOnceAndCreditsTopUpGetsBonus() throws Exception {
        // Repeating tx-1 with the arguments in a different order, or in Turkish, is still caught
        // as a duplicate, and the balance stays at 110.00.
        has(run("join alice", "join bob", "console /dyma give bob 10 money tx-1", "console /dyma give bob money 10 tx-1",
                "console /balance bob"), "Gave 10.00 Dollars to bob. Balance: 110.00",
                "[console] Transaction tx-1 was already applied. Nothing changed.", "Dollars: 110.00");
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma ver bob 10 tx-1"),
                "[ayse] tx-1 işlemi zaten uygulanmış. Hiçbir şey değişmedi.");
        // A Credits give that carries a transaction id counts as a top-up with a bonus: 100 earns
        // 10. The player is thanked privately, and other players hear nothing while announcements
        // are off.
        String quiet = run("bob /zenvitro language tr", "console /dyma give bob 100 credits order-7");
        has(quiet, "[console] Gave 100 Credits + bonus 10 to bob. Balance: 110 (#",
                "[bob] 100 Credits tutarındaki yüklemen hesabına geçti. Teşekkürler!", "[bob] Hediye: 10 Credits!");
        assertFalse(quiet.contains("[alice]"), quiet);
        configure("credits.announce-topups", true);
        // 15 earns a bonus of 1, so 110 plus 15 plus 1 gives 126. With announcements on, everyone
        // online is told, each in their own language.
        has(run("console /dyma give bob credits 15 order-8", "console /dyma give bob 15 credits order-8"),
                "[console] Gave 15 Credits + bonus 1 to bob. Balance: 126", "[alice] bob topped up 15 Credits. Thank you!",
                "[bob] bob 15 Credits yükleme yaptı. Teşekkürler!", "[console] Transaction order-8 was already applied.");
    }

    @Test
    void resetToStartingBalances() {
        // Reset returns a currency to its starting amount: 0 Credits, while Dollars stay at 150.00
        // because only Credits were reset. Reset with no currency resets both.
        has(run("join bob", "console /dyma give bob 5 credits", "console /dyma give bob 50", "console /dyma reset bob credits",
                "console /balance bob"), "[console] Reset the Credits balance of bob to 0.", "Dollars: 150.00", "Credits: 0");
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma sıfırla bob", "ayse /dyma reset bob gold"),
                "[ayse] bob adlı oyuncunun Dollars bakiyesi 100.00 değerine sıfırlandı.",
                "[ayse] bob adlı oyuncunun Credits bakiyesi 0 değerine sıfırlandı.", "[ayse] Bilinmeyen para birimi: gold");
    }

    @Test
    void logPagesTenAWithSignsAndCounterparts() {
        // bob ends with twelve transactions: two payments and, for each of the five top-ups, a
        // TOPUP and a TOPUP_BONUS row.
        run("join alice", "join bob", "join carol", "alice /pay bob 30", "bob /pay alice 5");
        for (int i = 0; i < 5; i++) {
            run("console /dyma give bob 10 credits t" + i);
        }
        String first = run("console /dyma log bob");
        has(first, "[console] Transactions of bob (page 1/2)", " TOPUP_BONUS +1 - top-up t4", " TOPUP +10 - top-up t0");
        // A header line plus ten entries. Page 1 runs from t4's bonus down to t0's top-up, page 2
        // holds the two payments, and page 3 is out of range.
        assertEquals(11, first.lines().count());
        has(run("console /dyma log bob 2", "console /dyma log bob 3", "console /dyma log carol"),
                " PAY -5.00 alice", " PAY +30.00 alice", "Pages: 1-2", "[console] carol has no transactions.");
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma kayıt alice"), "[ayse] alice işlemleri (sayfa 1/1)",
                " PAY -30.00 bob", " PAY +5.00 bob");
        // The server still knows who has joined, so names survive a restart.
        restart();
        has(run("console /dyma log bob 2"), " PAY +30.00 alice");
    }

    @Test
    void rollbackRefusesANegativeBalanceUnlessForced() {
        // bob has 150.00, then pays 120 and is left with 30.00. Reversing the 50.00 grant would
        // leave -20.00, so reversal is refused unless forced.
        String id = id(run("join alice", "join bob", "join carol", "console /dyma give bob 50"));
        run("bob /pay carol 120");
        has(run("console /dyma rollback " + id), "[console] Reversing #" + id + " would make a balance negative. Add force");
        String forced = run("console /dyma rollback " + id + " force");
        has(forced, "[console] Transaction #" + id + " was reversed (50.00 Dollars, reversal #");
        String reversal = forced.replaceAll("(?s).*reversal #(\\d+).*", "$1");
        has(run("console /balance bob", "console /dyma rollback " + id, "console /dyma rollback nope", "console /dyma log bob"),
                "Dollars: -20.00", "[console] Transaction #" + id + " has already been reversed.",
                "[console] Transaction #nope was not found.", "[reversed by #" + reversal + "]");
        // Reversing the reversal gives the 50.00 back: -20.00 plus 50 gives 30.00.
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma gerial " + reversal, "console /balance bob"),
                "[ayse] #" + reversal + " işlemi geri alındı (50.00 Dollars", "Dollars: 30.00");
    }

    @Test
    void mergeMovesEveryBalance() {
        // alice's 100.00 plus bob's 100.00 gives 200.00, and bob's 5 Credits move too. bob is left
        // with zero in both currencies, and two transactions are reported.
        has(run("join alice", "join bob", "console /dyma give bob 5 credits", "console /dyma merge bob alice", "console /balance alice",
                "console /balance bob"), "[console] Merged bob into alice (transactions: 2).", "Dollars: 200.00", "Credits: 5",
                "Dollars: 0.00", "Credits: 0");
        has(run("console /dyma merge bob bob", "console /dyma merge bob zed", "console /dyma merge bob"),
                "[console] The two accounts are the same.", "[console] Player zed was not found.", "Usage: /dyma merge <from> <to>");
        has(run("join ayse op", "ayse /zenvitro language tr", "ayse /dyma birleştir alice bob"),
                "[ayse] alice hesabı bob hesabıyla birleştirildi (işlem sayısı: 2).");
    }

    /**
     * Returns the digits of the first "(#n)" transaction marker in the output, and fails the test
     * when there is none.
     */
    static String id(String output) {
        Matcher matcher = Pattern.compile("\\(#(\\d+)\\)").matcher(output);
        assertTrue(matcher.find(), output);
        return matcher.group(1);
    }
}
