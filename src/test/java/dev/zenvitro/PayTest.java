/*
 * Exercises /pay between players: amounts and currencies, the confirmation threshold, the minimum
 * amount and non-transferable currencies. It also covers the per-player cooldown, the per-minute
 * rate limit, and payees who are offline, unknown or the payer. Each side of a payment is told in
 * their own language.
 */
package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class PayTest extends ServerTest {

    @Test
    void paysAndThePayeeIsToldInTheirLanguage() {
        has(run("join alice", "join bob", "bob /zenvitro language tr", "alice /pay bob 12.5"),
                "[alice] You sent 12.50 Dollars to bob. Balance: 87.50", "[bob] alice sana 12.50 Dollars gönderdi.");
        // bob holds 100 + 12.50 = 112.50 dollars and no credits, so both of his payments are
        // refused; the console is not a player.
        has(run("bob /pay alice 500", "bob /pay alice 2 credits", "console /pay alice 1"), "[bob] Yeterli Dollars yok. Bakiyen: 112.50",
                "[bob] Yeterli Credits yok. Bakiyen: 0", "[console] Only players can use this command.");
    }

    @Test
    void asksForConfirmationAtOrAboveTheThreshold() {
        run("join alice", "join bob", "console /dyma give alice 30000");
        // 10000 is at the threshold, so nothing moves until the confirm form is typed, and bob
        // still shows 100.00.
        has(run("alice /pay bob 10000", "console /balance bob"),
                "[alice] Send 10000.00 Dollars to bob? Type /pay bob 10000 money confirm to confirm.", "Dollars: 100.00");
        // alice holds 100 + 30000 = 30100; after paying 10000 she has 20100.00, and 9999.99, just
        // under the threshold, goes through at once and leaves her 10100.01.
        has(run("alice /pay bob 10000 money confirm", "alice /pay bob 9999.99"),
                "[alice] You sent 10000.00 Dollars to bob. Balance: 20100.00", "[alice] You sent 9999.99 Dollars to bob.");
        // In Turkish the confirm word is onayla, and the confirmed 10000 leaves 10100.01 - 10000 =
        // 100.01.
        has(run("alice /zenvitro language tr", "alice /pay bob 10000", "alice /pay bob 10000 onayla"),
                "Onaylamak için /pay bob 10000 money onayla yaz.", "[alice] bob adlı oyuncuya 10000.00 Dollars gönderdin. Bakiye: 100.01");
    }

    @Test
    void minimumAndNonTransferableCurrencies() throws Exception {
        configure("pay.min-amount", 5);
        configure("currencies.credits.transferable", false);
        // The tab request is the last line, so its reply ends the output, and it offers only money
        // because credits cannot be transferred.
        String out = run("join alice", "join bob", "alice /pay bob 4.99", "alice /pay bob 5 credits", "alice /pay bob abc",
                "alice /pay bob 5 gold", "alice tab /pay bob 5 ");
        has(out, "[alice] The minimum payment is 5.00.", "[alice] Credits cannot be transferred.", "[alice] Invalid amount: abc",
                "[alice] Unknown currency: gold");
        assertTrue(out.endsWith("[alice] tab: money"), out);
        has(run("alice /zenvitro language tr", "alice /pay bob 1", "alice /pay bob 5 credits"),
                "[alice] En düşük ödeme tutarı 5.00.", "[alice] Credits başkasına aktarılamaz.");
    }

    @Test
    void cooldownAfterAPayment() throws Exception {
        configure("cooldowns.pay", 90);
        // With a 90 second cooldown, the second payment straight after the first is refused.
        has(run("join alice", "join bob", "alice /pay bob 2", "alice /pay bob 2"), "[alice] You sent 2.00",
                "[alice] Please wait 1 minute");
        // The operator pays twice in a row and both payments go through, so the cooldown does not
        // hold for op: 100 - 2 - 2 = 96.00.
        has(run("alice /zenvitro language tr", "alice /pay bob 2", "join op op", "op /pay bob 2", "op /pay bob 2"),
                "[alice] Bunu tekrar yapmadan önce 1 dakika", "[op] You sent 2.00 Dollars to bob. Balance: 96.00");
    }

    @Test
    void rateLimitPerMinute() throws Exception {
        configure("security.rate-limit.pay-per-minute", 2);
        // With a limit of two payments a minute, the third /pay gets the rate-limit message.
        has(run("join alice", "join bob", "alice /pay bob 1", "alice /pay bob 2", "alice /pay bob 3", "alice /credits send bob 1"),
                "[alice] You sent 2.00", "[alice] You are doing that too often. Try again in a minute.");
        has(run("bob /zenvitro language tr", "bob /pay alice 1", "bob /pay alice 1", "bob /pay alice 1"),
                "[bob] Bunu çok sık yapıyorsun.");
    }

    @Test
    void payeeOfflineUnknownOrSelf() {
        // bob has quit, yet the payment reaches him with no message shown; ALICE is still treated
        // as alice herself.
        String out = run("join alice", "join bob", "quit bob", "alice /pay bob 5", "alice /pay zed 5", "alice /pay ALICE 5");
        has(out, "[alice] You sent 5.00 Dollars to bob. Balance: 95.00", "[alice] Player zed was not found.",
                "[alice] You cannot pay yourself.");
        assertFalse(out.contains("[bob]"), out);
        // On rejoining, bob holds 100 + 5 = 105.00.
        has(run("join bob", "bob /balance", "alice /zenvitro language tr", "alice /pay zed 1", "alice /pay alice 1"),
                "[bob] Dollars: 105.00", "[alice] zed adlı oyuncu bulunamadı.", "[alice] Kendine ödeme yapamazsın.");
    }
}
