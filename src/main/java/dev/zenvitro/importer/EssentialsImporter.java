/*
 * Turns an Essentials userdata folder into import entries, one per player file, and counts the
 * files it cannot use. read lists the .yml files, takes the UUID from each file name, reads money
 * as text or as a number and keeps it when it is a non-negative decimal. Any runtime failure on a
 * file is logged at fine level and counted.
 */
package dev.zenvitro.importer;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Reads balances from an Essentials userdata folder: one {@code <uuid>.yml} per player holding
 * {@code money} and {@code last-account-name}.
 */
public final class EssentialsImporter {

    public static final class Result {
        public final List<ImportEntry> entries;
        public final int skipped;

        Result(List<ImportEntry> entries, int skipped) {
            this.entries = entries;
            this.skipped = skipped;
        }
    }

    private final File userdata;
    private final Logger logger;

    public EssentialsImporter(File userdata, Logger logger) {
        this.userdata = userdata;
        this.logger = logger;
    }

    public boolean present() {
        // True only when the path is an existing folder.
        return userdata.isDirectory();
    }

    /** Files that cannot be read, or whose name or money is not valid, are skipped and counted. */
    public Result read() {
        List<ImportEntry> entries = new ArrayList<>();
        int skipped = 0;
        File[] files = userdata.listFiles((folder, name) -> name.endsWith(".yml"));
        // listFiles returns null when the folder is missing or cannot be listed, and the loop then
        // runs zero times.
        for (File file : files == null ? new File[0] : files) {
            try {
                // Drops the four characters of ".yml"; a name that is not a UUID throws and is
                // counted as skipped.
                UUID id = UUID.fromString(file.getName().substring(0, file.getName().length() - 4));
                YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
                String money = yaml.getString("money");
                if (money == null && yaml.contains("money")) {
                    // A balance stored as a YAML number becomes text through getDouble, so 12.5
                    // becomes "12.5".
                    money = String.valueOf(yaml.getDouble("money", 0));
                }
                // A file with no money key leaves money null, so trim throws and the file is
                // counted as skipped; a negative amount goes through the same catch.
                BigDecimal amount = new BigDecimal(money.trim());
                if (amount.signum() < 0) {
                    throw new NumberFormatException("negative balance");
                }
                entries.add(new ImportEntry(id, yaml.getString("last-account-name"), amount));
            } catch (RuntimeException unreadable) {
                logger.fine("Skipped " + file.getName() + ": " + unreadable);
                skipped++;
            }
        }
        return new Result(entries, skipped);
    }
}
