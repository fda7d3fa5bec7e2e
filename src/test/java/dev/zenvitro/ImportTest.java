/*
 * Checks importing balances from Essentials userdata files and from another Vault economy. A valid
 * account is imported once, a player who already holds a balance keeps it, and unusable files are
 * counted as skipped. The summary line reports all three counts.
 */
package dev.zenvitro;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ImportTest extends ServerTest {

    @Test
    void essentialsImportsValidFilesKeepsHeldBalancesAndSkipsTheRest() throws Exception {
        File userdata = new File(dir, "plugins/Essentials/userdata");
        userdata.mkdirs();
        write(userdata, "11111111-1111-1111-1111-111111111111", "money: '250.5'\nlast-account-name: dave\n");
        // The UUID is built from "OfflinePlayer:bob" and names the bob who joins first, so his 999
        // is not used and he keeps his 100.00.
        write(userdata, UUID.nameUUIDFromBytes("OfflinePlayer:bob".getBytes(StandardCharsets.UTF_8)).toString(), "money: 999\n");
        write(userdata, "22222222-2222-2222-2222-222222222222", "money: -3\n");
        write(userdata, "33333333-3333-3333-3333-333333333333", "last-account-name: broke\n");
        write(userdata, "44444444-4444-4444-4444-444444444444", "money: '1e30'\n");
        write(userdata, "not-a-uuid", "money: 5\n");
        // Of six files, dave is imported and bob is kept; the negative, missing, 1e30 and non-UUID
        // entries make up the four skipped.
        has(run("join bob", "console /dyma import essentials"), "[console] Import started. This may take a while...",
                "[console] Import finished: 1 imported, 1 kept, 4 skipped.");
        has(run("console /balance dave", "console /balance bob"), "Balances of dave:", "Dollars: 250.50", "Dollars: 100.00");
        // A second run imports nothing: dave now holds a balance too, so two are kept.
        has(run("console /dyma language tr", "console /dyma aktar essentials"), "[console] Aktarma başladı.",
                "[console] Aktarma bitti: 0 aktarıldı, 2 korundu, 4 atlandı.");
    }

    @Test
    void vaultImportReadsTheOtherEconomy() {
        has(run("console /dyma import vault", "console /dyma import essentials", "console /dyma import"),
                "[console] No other Vault economy plug-in was found.", "[console] No Essentials userdata folder at",
                "[console] Usage: /dyma import <essentials|vault>");
        // erin has no balance yet and is imported at 75.25; bob has already joined, so his 500 is
        // kept out.
        has(run("join bob", "vault erin 75.25", "vault bob 500", "console /zenvitro import vault", "console /balance erin"),
                "[console] Import finished: 1 imported, 1 kept, 0 skipped.", "Balances of erin:", "Dollars: 75.25");
        has(run("join alice", "alice /dyma import vault"), "[alice] You do not have permission to do that.");
    }

    private static void write(File folder, String name, String text) throws Exception {
        Files.writeString(new File(folder, name + ".yml").toPath(), text);
    }
}
