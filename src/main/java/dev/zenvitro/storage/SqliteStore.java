/*
 * Persists players, balances, transactions, mail and ownership moves in one SQLite file through a
 * single shared connection. open must run before any query, because every public method gets the
 * connection through db(), which throws once the connection is null. Methods are synchronized, so
 * calls on the same store never interleave on that connection. save, takeMail and mergeOwnership
 * each turn off auto-commit, commit or roll back as a unit, then restore the previous mode.
 * Balances and transactions are written only through save, and read back by id, by player page or
 * by currency ranking.
 */
package dev.zenvitro.storage;

import dev.zenvitro.economy.Transaction;
import dev.zenvitro.economy.TransactionKind;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * The plug-in's one SQLite file, data.db in the data folder. Every call runs on the io thread, so
 * one connection serves all of them.
 */
public final class SqliteStore {

    /**
     * A player's id with a display name, used both for lookups and for the names that save writes.
     */
    public record PlayerRow(UUID id, String name) {}

    /**
     * One stored message: its key and the values that fill it.
     */
    public record Mail(String key, Map<String, String> values) {}

    /**
     * One row of a currency ranking. The name is null when the player has no players row.
     */
    public record TopBalance(UUID id, String name, long amount) {}

    /** What the store holds for one player: the name (or null) and each stored balance. */
    public record StoredAccount(String name, Map<String, Long> balances) {}

    /**
     * An absolute amount for one player and currency; save overwrites the stored amount with it.
     */
    public record Balance(UUID player, String currency, long amount) {}

    /**
     * Every statement uses IF NOT EXISTS, so open can run them on each start without harm. For the
     * same reason, a table that already exists keeps its current columns.
     */
    private static final String[] TABLES = {
        "CREATE TABLE IF NOT EXISTS players(id TEXT PRIMARY KEY, name TEXT, name_lower TEXT, language TEXT)",
        "CREATE INDEX IF NOT EXISTS players_name ON players(name_lower)",
        "CREATE TABLE IF NOT EXISTS balances(player TEXT NOT NULL, currency TEXT NOT NULL, amount INTEGER NOT NULL, "
                + "PRIMARY KEY(player, currency))",
        "CREATE INDEX IF NOT EXISTS balances_top ON balances(currency, amount)",
        "CREATE TABLE IF NOT EXISTS transactions(id TEXT PRIMARY KEY, ts INTEGER, kind TEXT, currency TEXT, "
                + "from_id TEXT, to_id TEXT, amount INTEGER, from_after INTEGER, to_after INTEGER, note TEXT, "
                + "external_id TEXT, reversed_by TEXT)",
        "CREATE INDEX IF NOT EXISTS transactions_from ON transactions(from_id)",
        "CREATE INDEX IF NOT EXISTS transactions_to ON transactions(to_id)",
        "CREATE INDEX IF NOT EXISTS transactions_external ON transactions(external_id)",
        "CREATE TABLE IF NOT EXISTS mail(id INTEGER PRIMARY KEY, player TEXT, msg_key TEXT, msg_values TEXT, ts INTEGER)",
        "CREATE INDEX IF NOT EXISTS mail_player ON mail(player)",
        "CREATE TABLE IF NOT EXISTS auction_listings(id TEXT PRIMARY KEY, seller TEXT, seller_name TEXT, item BLOB, "
                + "amount INTEGER, price INTEGER, currency TEXT, created INTEGER, expires INTEGER, status TEXT, "
                + "buyer TEXT, tax INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS collect_box(id INTEGER PRIMARY KEY, owner TEXT, item BLOB, reason TEXT, ts INTEGER)",
        "CREATE INDEX IF NOT EXISTS collect_box_owner ON collect_box(owner)",
        "CREATE TABLE IF NOT EXISTS estate_listings(id TEXT PRIMARY KEY, owner TEXT, owner_name TEXT, world TEXT, "
                + "chunks TEXT, type TEXT, price INTEGER, currency TEXT, days INTEGER, created INTEGER, "
                + "expires INTEGER, status TEXT, tax INTEGER DEFAULT 0)",
        "CREATE TABLE IF NOT EXISTS estate_leases(id TEXT PRIMARY KEY, listing_id TEXT, owner TEXT, owner_name TEXT, "
                + "tenant TEXT, tenant_name TEXT, world TEXT, chunks TEXT, price INTEGER, currency TEXT, days INTEGER, "
                + "started INTEGER, paid_until INTEGER, autorenew INTEGER, evicted INTEGER DEFAULT 0, "
                + "tax INTEGER DEFAULT 0, status TEXT)"
    };

    /**
     * The order of these columns fixes the parameter positions 1 to 12 in save's insert and the
     * column indices in readTransaction.
     */
    private static final String TX_COLUMNS =
            "id, ts, kind, currency, from_id, to_id, amount, from_after, to_after, note, external_id, reversed_by";

    private final File file;
    /**
     * Volatile so that connection() can read it without the lock and still see what open or close
     * wrote.
     */
    private volatile Connection connection;

    public SqliteStore(File dataFolder) {
        this.file = new File(dataFolder, "data.db");
    }

    public synchronized void open() throws SQLException {
        // mkdirs returns false when the folder already exists; that case is fine and goes on to
        // connect.
        file.getParentFile().mkdirs();
        try {
            // A plug-in class loader does not always register the driver by itself.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException missing) {
            throw new SQLException("The SQLite driver is missing", missing);
        }
        // SQLite creates data.db if it is missing.
        Connection db = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
        try (Statement statement = db.createStatement()) {
            // WAL mode lets readers and the one writer on the file avoid blocking each other.
            statement.execute("PRAGMA journal_mode=WAL");
            for (String sql : TABLES) {
                statement.execute(sql);
            }
        } catch (SQLException e) {
            // A connection whose schema setup failed is closed and never stored, so db() keeps
            // reporting the store as closed.
            db.close();
            throw e;
        }
        // Published only after every table exists.
        connection = db;
    }

    /** The open connection, or null once closed. */
    public Connection connection() {
        return connection;
    }

    public synchronized void close() {
        Connection db = connection;
        // The field is cleared before closing, so later calls fail in db() with a clear message
        // instead of reaching a closed connection.
        connection = null;
        if (db != null) {
            try {
                db.close();
            } catch (SQLException ignored) {
                // nothing left to do at shutdown
            }
        }
    }

    private Connection db() throws SQLException {
        Connection db = connection;
        if (db == null) {
            throw new SQLException("The database is closed");
        }
        return db;
    }

    /**
     * The highest all-digit id among the rows of table matching where (SQL, or null for every row),
     * 0 if none.
     */
    public static long maxNumericId(Connection db, String table, String where) throws SQLException {
        // The GLOB drops any id containing a non-digit, and the empty-string check drops ''.
        // Example: ids "12", "7" and "tx-1" give 12. With no matching rows MAX is SQL NULL, and
        // getLong reads that as 0.
        String sql = "SELECT MAX(CAST(id AS INTEGER)) FROM " + table + " WHERE id <> '' AND id NOT GLOB '*[^0-9]*'"
                + (where == null ? "" : " AND (" + where + ")");
        try (Statement statement = db.createStatement(); ResultSet rows = statement.executeQuery(sql)) {
            return rows.next() ? rows.getLong(1) : 0;
        }
    }

    /**
     * Only transaction ids made purely of digits take part; ids such as "tx-1" are ignored.
     */
    public synchronized long maxTransactionId() throws SQLException {
        return maxNumericId(db(), "transactions", null);
    }

    // ---------------------------------------------------------------------
    // Players
    // ---------------------------------------------------------------------

    public synchronized PlayerRow playerByName(String name) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT id, name FROM players WHERE name_lower = ? LIMIT 1")) {
            // Matching on name_lower makes the lookup case-insensitive. Locale.ROOT keeps the
            // lowering the same on every server locale, which matters for letters such as the
            // Turkish I. save clears a name from any other player, so at most one row holds each
            // lowered name it writes.
            statement.setString(1, name.toLowerCase(Locale.ROOT));
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? new PlayerRow(UUID.fromString(rows.getString(1)), rows.getString(2)) : null;
            }
        }
    }

    public synchronized String playerLanguage(UUID id) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement("SELECT language FROM players WHERE id = ?")) {
            statement.setString(1, id.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getString(1) : null;
            }
        }
    }

    public synchronized void setPlayerLanguage(UUID id, String code) throws SQLException {
        // For a player with no row yet, only id and language are set. The name stays null, so
        // playerByName cannot find that row until save writes a name.
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO players(id, language) VALUES(?, ?) ON CONFLICT(id) DO UPDATE SET language = excluded.language")) {
            statement.setString(1, id.toString());
            statement.setString(2, code);
            statement.executeUpdate();
        }
    }

    /** The stored name and balances of one player; an unknown player gives a null name and no balances. */
    public synchronized StoredAccount account(UUID id) throws SQLException {
        // Two separate reads with no transaction around them. They stay consistent because every
        // writer holds the same lock.
        String name = null;
        Map<String, Long> balances = new HashMap<>();
        try (PreparedStatement statement = db().prepareStatement("SELECT name FROM players WHERE id = ?")) {
            statement.setString(1, id.toString());
            try (ResultSet rows = statement.executeQuery()) {
                if (rows.next()) {
                    name = rows.getString(1);
                }
            }
        }
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT currency, amount FROM balances WHERE player = ?")) {
            statement.setString(1, id.toString());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    balances.put(rows.getString(1), rows.getLong(2));
                }
            }
        }
        return new StoredAccount(name, balances);
    }

    // ---------------------------------------------------------------------
    // Balances and transactions
    // ---------------------------------------------------------------------

    /**
     * Writes the economy's pending changes in one SQL transaction: new transactions, reversal marks
     * (transaction id to reversal id), balances and names. Nothing is written when any part fails.
     */
    public synchronized void save(Collection<Transaction> transactions, Map<String, String> reversals,
                                  List<Balance> balances, List<PlayerRow> names) throws SQLException {
        Connection db = db();
        // The caller's auto-commit mode is remembered so that the finally block restores it, even
        // after a rollback.
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            try (PreparedStatement statement = db.prepareStatement(
                    "INSERT INTO transactions(" + TX_COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (Transaction t : transactions) {
                    statement.setString(1, t.id());
                    statement.setLong(2, t.timestamp());
                    statement.setString(3, t.kind().name());
                    statement.setString(4, t.currency());
                    statement.setString(5, t.from() == null ? null : t.from().toString());
                    statement.setString(6, t.to() == null ? null : t.to().toString());
                    statement.setLong(7, t.amount());
                    statement.setLong(8, t.fromAfter());
                    statement.setLong(9, t.toAfter());
                    statement.setString(10, t.note());
                    statement.setString(11, t.externalId());
                    statement.setString(12, t.reversedBy());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            try (PreparedStatement statement = db.prepareStatement(
                    "UPDATE transactions SET reversed_by = ? WHERE id = ?")) {
                for (Map.Entry<String, String> reversal : reversals.entrySet()) {
                    statement.setString(1, reversal.getValue());
                    statement.setString(2, reversal.getKey());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            try (PreparedStatement statement = db.prepareStatement(
                    "INSERT INTO balances(player, currency, amount) VALUES(?, ?, ?) "
                            + "ON CONFLICT(player, currency) DO UPDATE SET amount = excluded.amount")) {
                for (Balance balance : balances) {
                    statement.setString(1, balance.player().toString());
                    statement.setString(2, balance.currency());
                    statement.setLong(3, balance.amount());
                    statement.addBatch();
                }
                statement.executeBatch();
            }
            // A name belongs to one player: whoever held it before loses it from lookups.
            try (PreparedStatement release = db.prepareStatement(
                    "UPDATE players SET name_lower = NULL WHERE name_lower = ? AND id <> ?");
                 PreparedStatement statement = db.prepareStatement(
                    "INSERT INTO players(id, name, name_lower) VALUES(?, ?, ?) "
                            + "ON CONFLICT(id) DO UPDATE SET name = excluded.name, name_lower = excluded.name_lower")) {
                for (PlayerRow row : names) {
                    // Example: if player A already holds "steve" and B is saved as "Steve",
                    // release sets A's name_lower to NULL. B then stores "Steve" with "steve" as
                    // its lowered name.
                    String lower = row.name().toLowerCase(Locale.ROOT);
                    release.setString(1, lower);
                    release.setString(2, row.id().toString());
                    release.executeUpdate();
                    statement.setString(1, row.id().toString());
                    statement.setString(2, row.name());
                    statement.setString(3, lower);
                    statement.executeUpdate();
                }
            }
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(auto);
        }
    }

    /** One stored transaction, or null. */
    public synchronized Transaction transaction(String id) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + TX_COLUMNS + " FROM transactions WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                // Null when no row has this id.
                return rows.next() ? readTransaction(rows) : null;
            }
        }
    }

    public synchronized boolean hasExternalId(String externalId) throws SQLException {
        // Served by the transactions_external index. This lets a caller see whether a transaction
        // id has already been applied before it applies it again.
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT 1 FROM transactions WHERE external_id = ? LIMIT 1")) {
            statement.setString(1, externalId);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next();
            }
        }
    }

    public synchronized int transactionCount(UUID player) throws SQLException {
        // Counts every row where the player is sender or receiver. A transfer from a player to
        // themselves counts once.
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT COUNT(*) FROM transactions WHERE from_id = ? OR to_id = ?")) {
            statement.setString(1, player.toString());
            statement.setString(2, player.toString());
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        }
    }

    /** A player's transactions, newest first. */
    public synchronized List<Transaction> transactions(UUID player, int offset, int limit) throws SQLException {
        List<Transaction> result = new ArrayList<>();
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + TX_COLUMNS + " FROM transactions WHERE from_id = ? OR to_id = ? "
                        + "ORDER BY ts DESC, CAST(id AS INTEGER) DESC LIMIT ? OFFSET ?")) {
            statement.setString(1, player.toString());
            statement.setString(2, player.toString());
            statement.setInt(3, limit);
            statement.setInt(4, offset);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(readTransaction(rows));
                }
            }
        }
        return result;
    }

    /**
     * Column indices follow TX_COLUMNS. A stored kind that TransactionKind does not contain makes
     * valueOf throw IllegalArgumentException. Null from and to ids stay null, and NULL amounts
     * read as 0.
     */
    private static Transaction readTransaction(ResultSet rows) throws SQLException {
        String from = rows.getString(5);
        String to = rows.getString(6);
        return new Transaction(
                rows.getString(1),
                rows.getLong(2),
                TransactionKind.valueOf(rows.getString(3)),
                rows.getString(4),
                from == null ? null : UUID.fromString(from),
                to == null ? null : UUID.fromString(to),
                rows.getLong(7),
                rows.getLong(8),
                rows.getLong(9),
                rows.getString(10),
                rows.getString(11),
                rows.getString(12));
    }

    /** The highest balances of one currency, highest first, with the players' names (null if unknown). */
    public synchronized List<TopBalance> topBalances(String currency, int offset, int limit) throws SQLException {
        List<TopBalance> result = new ArrayList<>();
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT b.player, p.name, b.amount FROM balances b LEFT JOIN players p ON p.id = b.player "
                        + "WHERE b.currency = ? ORDER BY b.amount DESC, p.name_lower LIMIT ? OFFSET ?")) {
            statement.setString(1, currency);
            statement.setInt(2, limit);
            statement.setInt(3, offset);
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(new TopBalance(UUID.fromString(rows.getString(1)), rows.getString(2), rows.getLong(3)));
                }
            }
        }
        return result;
    }

    /** How many players hold a stored balance in the currency. */
    public synchronized int balanceHolders(String currency) throws SQLException {
        // Balances are keyed on player and currency, so each row counted here is a distinct
        // player.
        try (PreparedStatement statement = db().prepareStatement("SELECT COUNT(*) FROM balances WHERE currency = ?")) {
            statement.setString(1, currency);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? rows.getInt(1) : 0;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Mail for offline players
    // ---------------------------------------------------------------------

    public synchronized void addMail(UUID player, String key, Map<String, String> values) throws SQLException {
        Properties properties = new Properties();
        // Properties extends Hashtable, so a null key or value in values makes putAll throw
        // NullPointerException.
        properties.putAll(values);
        StringWriter text = new StringWriter();
        try {
            // The text is stored in properties format, including the date comment line that store
            // always writes; load skips that line. A StringWriter never throws, so the catch
            // cannot run.
            properties.store(text, null);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO mail(player, msg_key, msg_values, ts) VALUES(?, ?, ?, ?)")) {
            statement.setString(1, player.toString());
            statement.setString(2, key);
            statement.setString(3, text.toString());
            statement.setLong(4, System.currentTimeMillis());
            statement.executeUpdate();
        }
    }

    /** Reads and deletes a player's mail, oldest first, in one SQL transaction. */
    public synchronized List<Mail> takeMail(UUID player) throws SQLException {
        Connection db = db();
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            List<Mail> result = new ArrayList<>();
            // Ordering by the autoincrementing id gives insertion order. Values come back in a
            // HashMap, so the order of keys within one message is not kept.
            try (PreparedStatement statement = db.prepareStatement(
                    "SELECT msg_key, msg_values FROM mail WHERE player = ? ORDER BY id")) {
                statement.setString(1, player.toString());
                try (ResultSet rows = statement.executeQuery()) {
                    while (rows.next()) {
                        Properties properties = new Properties();
                        String text = rows.getString(2);
                        if (text != null) {
                            properties.load(new StringReader(text));
                        }
                        Map<String, String> values = new HashMap<>();
                        properties.stringPropertyNames().forEach(name -> values.put(name, properties.getProperty(name)));
                        result.add(new Mail(rows.getString(1), values));
                    }
                }
            }
            // Everything read above is deleted in the same transaction. Because of the lock, no
            // mail for this player can be added between the read and the delete.
            try (PreparedStatement statement = db.prepareStatement("DELETE FROM mail WHERE player = ?")) {
                statement.setString(1, player.toString());
                statement.executeUpdate();
            }
            db.commit();
            return result;
        } catch (SQLException | IOException e) {
            db.rollback();
            // A load error is wrapped as SQLException, so callers handle a single exception type.
            throw e instanceof SQLException sql ? sql : new SQLException(e);
        } finally {
            db.setAutoCommit(auto);
        }
    }

    // ---------------------------------------------------------------------
    // Account merges
    // ---------------------------------------------------------------------

    /**
     * Moves open auction listings, collect-box items, open estate listings and open leases (as owner
     * and as tenant) from one account to another in one SQL transaction. A null toName keeps the
     * stored names.
     */
    public synchronized void mergeOwnership(UUID from, UUID to, String toName) throws SQLException {
        Connection db = db();
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // Auction listings move only while ACTIVE, and collect-box items move whatever their
            // reason. Estate listings move while ACTIVE or LEASED, and leases move while ACTIVE or
            // GRACE, on the owner side and the tenant side alike. Rows in other states stay with
            // the old account. Balances and transactions are not touched here.
            move(db, "UPDATE auction_listings SET seller = ?, seller_name = COALESCE(?, seller_name) "
                    + "WHERE seller = ? AND status = ?", to, toName, from, "ACTIVE", null);
            try (PreparedStatement statement = db.prepareStatement("UPDATE collect_box SET owner = ? WHERE owner = ?")) {
                statement.setString(1, to.toString());
                statement.setString(2, from.toString());
                statement.executeUpdate();
            }
            move(db, "UPDATE estate_listings SET owner = ?, owner_name = COALESCE(?, owner_name) "
                    + "WHERE owner = ? AND status IN (?, ?)", to, toName, from, "ACTIVE", "LEASED");
            move(db, "UPDATE estate_leases SET owner = ?, owner_name = COALESCE(?, owner_name) "
                    + "WHERE owner = ? AND status IN (?, ?)", to, toName, from, "ACTIVE", "GRACE");
            move(db, "UPDATE estate_leases SET tenant = ?, tenant_name = COALESCE(?, tenant_name) "
                    + "WHERE tenant = ? AND status IN (?, ?)", to, toName, from, "ACTIVE", "GRACE");
            db.commit();
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(auto);
        }
    }

    private static void move(Connection db, String sql, UUID to, String toName, UUID from,
                             String status, String otherStatus) throws SQLException {
        // Each sql must have placeholders in this order: new id, name, old id, status, and a fifth
        // only when otherStatus is given. The auction call passes null for otherStatus because its
        // SQL has just four. A null toName binds SQL NULL, and COALESCE then keeps the stored
        // name.
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            statement.setString(1, to.toString());
            if (toName == null) {
                statement.setNull(2, Types.VARCHAR);
            } else {
                statement.setString(2, toName);
            }
            statement.setString(3, from.toString());
            statement.setString(4, status);
            if (otherStatus != null) {
                statement.setString(5, otherStatus);
            }
            statement.executeUpdate();
        }
    }
}
