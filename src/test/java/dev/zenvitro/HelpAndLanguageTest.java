/*
 * Covers the paged help lists for players, admins and the economy command, and how language is
 * chosen. A player's own language, the automatic client language and the server default decide
 * which texts a reply uses. Player help holds eight command rows a page, while the console gets
 * one list with no page footer. The server default is written to config.yml, which defaultLanguage
 * reads back, and reload reads the language files again from disk.
 */
package dev.zenvitro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class HelpAndLanguageTest extends ServerTest {

    @Test
    void playerHelpShowsEightRowsAPageWithNextHint() {
        String first = run("join alice", "alice /zenvitro help");
        has(first, "[alice] ZenviTro - commands", "[alice] /balance - your balances", "[alice] /ah - open the auction house",
                "[alice] Page 1/3 - next: /zenvitro help 2");
        // Counting the lines that begin with "[alice] /" pins the page size at eight command rows.
        assertEquals(8, first.lines().filter(line -> line.startsWith("[alice] /")).count());
        // Page 9 is past the end, so the reply is page 3, the last one, which carries the short
        // forms and no next hint.
        String last = run("alice /zenvitro help 9");
        has(last, "Short forms: /bal, /ah, /eco", "[alice] Page 3/3");
        assertFalse(last.contains("next:") || last.contains("/balance"), last);
        has(run("alice /zenvitro language tr", "alice /zenvitro yardım 2"), "[alice] Dilin artık Türkçe.",
                "[alice] /estate benim - arsaların ve kiraların", "[alice] Sayfa 2/3 - sonraki: /zenvitro yardım 3");
    }

    @Test
    void consoleHelpIsOnePageAndAdminHelpPages() {
        String console = run("console /zenvitro help");
        has(console, "[console] /baltop [page]", "[console] Short forms", "[console] /zenvitro admin - admin commands");
        // The console list has no page footer and does not include /pay.
        assertFalse(console.contains("Page ") || console.contains("/pay <player>"), console);
        String admin = run("console /dyma help");
        has(admin, "[console] /dyma give <player>", "[console] /dyma reload", "[console] /economy (/eco)");
        assertFalse(admin.contains("Page "), admin);
        // For an operator player the same admin list is paged, and the next hint repeats whichever
        // command form was typed.
        has(run("join carol op", "carol /dyma help", "carol /zenvitro admin help"), "[carol] ZenviTro - admin commands",
                "Page 1/2 - next: /dyma help 2", "Page 1/2 - next: /zenvitro admin help 2");
        has(run("carol /zenvitro language tr", "carol /dyma yardım 2"), "[carol] /dyma yenile - ayarları", "[carol] Sayfa 2/2");
        has(run("join bob", "bob /dyma help"), "[bob] You do not have permission to do that.");
    }

    @Test
    void economyHelpShowsTheLabelUsed() {
        has(run("console /economy help"), "[console] ZenviTro - economy admin", "[console] /economy give <player>",
                "[console] /economy import <essentials|vault>");
        String eco = run("console /eco");
        // A bare /eco prints the economy help, and its rows use the typed label /eco, never /dyma.
        has(eco, "[console] /eco take <player>", "[console] /eco rollback <id> [force]");
        assertFalse(eco.contains("/dyma"), eco);
        has(run("join bob", "bob /eco help"), "[bob] You do not have permission to do that.");
        // Setting the default language from the console also changes the console's own replies and
        // the subcommand words it accepts.
        has(run("console /dyma language tr", "console /eco yardım"), "[console] ZenviTro - ekonomi yönetimi",
                "[console] /eco ver <oyuncu>");
    }

    @Test
    void playerLanguageChangesOnlyTheirReplies() {
        has(run("join alice", "join bob", "alice /zenvitro language tr", "alice /pay bob 1"), "[alice] Dilin artık Türkçe.",
                "[alice] bob adlı oyuncuya 1.00 Dollar gönderdin.", "[bob] You received 1.00 Dollar from alice.");
        has(run("alice /zenvitro dil auto", "alice /balance"), "[alice] Your language is now automatic (client language).",
                "[alice] Your balances:");
        // ayse joins with a tr_tr client locale, so the automatic setting gives her Turkish texts.
        has(run("join ayse tr_tr", "ayse /zenvitro language auto", "ayse /balance"), "[ayse] Bakiyelerin:");
        // An unknown language code prints both the error and the usage line.
        has(run("alice /zenvitro language xx"), "[alice] Unknown language. Use en, tr or auto.",
                "[alice] Usage: /zenvitro language <en|tr|auto>");
    }

    @Test
    void consoleAndDymaSetTheServerDefault() {
        has(run("join alice", "console /zenvitro language tr", "alice /balance"),
                "[console] Sunucunun varsayılan dili artık Türkçe.", "[alice] Bakiyelerin:");
        assertEquals("tr", defaultLanguage());
        has(run("join carol op", "carol /dyma language en"), "[carol] The server default language is now English.");
        assertEquals("en", defaultLanguage());
        // A non-admin player cannot change the default, and an unknown code from the console only
        // prints usage, so the stored value stays en after both.
        has(run("alice /dyma language tr", "console /dyma language xx"), "[alice] You do not have permission to do that.",
                "[console] Usage: /dyma language <en|tr|auto>");
        assertEquals("en", defaultLanguage());
    }

    @Test
    void reloadReadsTextsAgainAndNeedsAdmin() throws Exception {
        Path en = new File(dir, "plugins/ZenviTro/lang/en.yml").toPath();
        // Changes the English reload confirmation on disk, so the next reply proves the file was
        // read again.
        Files.writeString(en, Files.readString(en).replace("Configuration and messages reloaded.", "Fresh texts."));
        has(run("console /dyma reload"), "[console] Fresh texts.");
        // Holding zenvitro.admin.economy alone is not enough to reload.
        has(run("join alice", "alice /dyma reload", "join bob", "perm bob zenvitro.admin.economy true",
                "bob /zenvitro reload"), "[alice] You do not have permission", "[bob] You do not have permission");
        has(run("join carol op", "carol /zenvitro language tr", "carol /dyma yenile"),
                "[carol] Ayarlar ve mesajlar yeniden yüklendi.");
    }

    private String defaultLanguage() {
        // Reads language.default straight from the saved config.yml, so the assertions check what
        // was written to disk.
        return YamlConfiguration.loadConfiguration(new File(dir, "plugins/ZenviTro/config.yml")).getString("language.default");
    }
}
