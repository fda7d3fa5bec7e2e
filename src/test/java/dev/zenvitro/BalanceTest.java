/*
 * Checks the balance commands end to end through lines typed into a freshly started server. It
 * covers viewing your own and others' balances under a permission, and baltop ranking ten a page
 * after an Essentials import seeds twelve accounts. It also checks that balances, the transaction
 * log, the language choice and a used transaction id are all read back after a restart.
 */
package dev.zenvitro;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class BalanceTest extends ServerTest {

    @Test
    void ownAndOtherBalances() {
        // The console holds no balance, so a bare /balance from it only prints usage; /bal works
        // as a short form.
        has(run("join alice", "join bob", "alice /balance", "alice /bal bob", "console /balance", "alice /balance zed"),
                "[alice] Your balances:", "[alice] Dollars: 100.00", "[alice] Credits: 0", "[alice] Balances of bob:",
                "[console] Usage: /balance [player]", "[alice] Player zed was not found.");
        has(run("perm alice zenvitro.balance.others false", "alice /balance bob"), "[alice] You do not have permission to do that.");
        has(run("bob /zenvitro language tr", "bob /balance alice"), "[bob] alice bakiyeleri:", "[bob] Dollars: 100.00");
    }

    @Test
    void baltopPagesTenARow() throws Exception {
        has(run("console /baltop"), "[console] No balances yet.");
        File userdata = new File(dir, "plugins/Essentials/userdata");
        userdata.mkdirs();
        // Writes p1 to p12 holding 100 to 1200 dollars; with alice's starting 100 that makes 13
        // ranked rows, so two pages of ten.
        for (int i = 1; i <= 12; i++) {
            Files.writeString(new File(userdata, String.format("00000000-0000-0000-0000-%012d.yml", i)).toPath(),
                    "money: " + i * 100 + "\nlast-account-name: p" + i + "\n");
        }
        run("console /dyma import essentials");
        has(run("join alice", "alice /baltop"), "[alice] Richest players - Dollars (page 1/2)",
                "[alice] 1. p12 - 1200.00 Dollars", "[alice] 10. p3 - 300.00 Dollars");
        // Page 2 holds rows 11 to 13, where alice and p1 tie at 100; page 3 is refused and the
        // valid range is named.
        has(run("alice /baltop 2", "alice /baltop 3"), "[alice] 11. p2 - 200.00 Dollars", "[alice] 12. alice - 100.00 Dollars",
                "[alice] 13. p1 - 100.00 Dollars",
                "[alice] That page does not exist. Pages: 1-2");
        has(run("alice /zenvitro language tr", "alice /baltop 2"), "[alice] En zenginler - Dollars (sayfa 2/2)");
    }

    @Test
    void balancesLogAndLanguageSurviveARestart() {
        // The credits grant carries the id t1, which is remembered, so replaying it after the
        // restart is refused instead of adding 3 more.
        run("join alice", "join bob", "alice /pay bob 12.5", "alice /zenvitro language tr", "console /dyma give bob 3 credits t1");
        restart();
        has(run("join alice", "join bob", "alice /balance", "bob /balance", "console /dyma log alice", "console /dyma give bob 3 credits t1"),
                "[alice] Bakiyelerin:", "[alice] Dollars: 87.50", "[bob] Dollars: 112.50", "[bob] Credits: 3",
                " PAY -12.50 bob", "[console] Transaction t1 was already applied.");
    }
}
