/*
 * Exercises /credits: showing them, sending them to another player and exchanging them for dollars
 * at a configurable rate and minimum. It also checks the maximum balance guard and the switches
 * that turn exchange or credits off, including the Turkish subcommand words.
 */
package dev.zenvitro;

import org.junit.jupiter.api.Test;

class CreditsTest extends ServerTest {

    @Test
    void showSendAndExchange() {
        run("join alice", "join bob", "console /dyma give alice 10 credits");
        // alice holds 10 and sends 4, then exchanges 2 at the default 1 = 100.00 rate: 100 + 200 =
        // 300.00 dollars, leaving her 4 credits.
        has(run("alice /credits", "alice /credits send bob 4", "alice /credits exchange", "alice /credits exchange 2"),
                "[alice] Your credits: 10", "[alice] You sent 4 Credits to bob.", "[bob] You received 4 Credits from alice.",
                "[alice] Rate: 1 = 100.00. Usage: /credits exchange <amount>",
                "[alice] Exchanged 2 credits for 200.00. Balance: 300.00");
        has(run("alice /credits send bob 9", "alice /credits send alice 1", "alice /credits send zed 1", "alice /credits foo"),
                "[alice] Not enough Credits. Your balance: 4", "[alice] You cannot pay yourself.", "[alice] Player zed was not found.",
                "[alice] Unknown word: foo");
        has(run("bob /zenvitro language tr", "bob /credits", "bob /credits çevir 1", "bob /credits gönder alice 2"),
                "[bob] Kredilerin: 4", "[bob] 1 kredi 100.00 tutarına çevrildi. Bakiye: 200.00",
                "[bob] alice adlı oyuncuya 2 Credits gönderdin.");
    }

    @Test
    void exchangeMinimumRateRefundAndDisabled() throws Exception {
        configure("credits.exchange.minimum", 3);
        configure("credits.exchange.rate", 2.5);
        run("join alice", "console /dyma give alice 10 credits");
        // At rate 2.5, exchanging 4 credits gives 4 × 2.5 = 10.00, so 100 becomes 110.00; 2
        // credits is under the minimum of 3.
        has(run("alice /credits exchange 2", "alice /credits exchange 4"), "[alice] The minimum exchange is 3.",
                "[alice] Exchanged 4 credits for 10.00. Balance: 110.00");
        // With dollars already at the 1000000000.00 cap, 3 credits would add 7.50, so the exchange
        // is refused and the credit count stays at 6.
        has(run("console /dyma set alice 1000000000", "alice /credits exchange 3", "alice /credits"),
                "[alice] That would exceed the maximum balance of 1000000000.00 Dollars.", "[alice] Your credits: 6");
        has(run("alice /zenvitro language tr", "alice /credits çevir 1"), "[alice] En az 3 kredi çevirebilirsin.");
        configure("credits.exchange.enabled", false);
        has(run("alice /credits çevir 4"), "[alice] Kredi çevirme kapalı.");
        // With credits off, both the player and the console are refused, each in its own language.
        configure("credits.enabled", false);
        has(run("alice /credits", "console /credits"), "[alice] Krediler bu sunucuda kapalı.",
                "[console] Credits are disabled on this server.");
    }
}
