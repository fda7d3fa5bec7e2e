/*
 * Persists auction listings and per-player collect-box entries in two SQLite tables over JDBC. It
 * asks a supplier for the connection on every call. Listings are written whole by insert; after
 * that only status and price change, through updates whose WHERE clause checks the current status,
 * so the boolean result tells the caller whether its change applied. transitionToCollect and
 * takeAllCollect run several statements in one transaction on the connection from db(). The
 * methods they call fetch the connection again, so they rely on the supplier returning the same
 * Connection each time. prepare adds the tax column that the shared column list reads.
 */
package dev.zenvitro.auction;

import dev.zenvitro.storage.SqliteStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

public final class AuctionStore implements AuctionService.Storage {

    /**
     * Column order is positional: read takes values by index 1 to 12 and insert binds them in the
     * same order, so adding or moving a column means changing all three together.
     */
    private static final String COLUMNS = "id, seller, seller_name, item, amount, price, currency, created, expires, status, buyer, tax";
    private final Supplier<Connection> connection;

    public AuctionStore(SqliteStore store) {
        // A method reference, so each db() call asks the SqliteStore for its current connection
        // instead of holding one taken at construction.
        this(store::connection);
    }

    public AuctionStore(Supplier<Connection> connection) {
        this.connection = connection;
    }

    private Connection db() throws SQLException {
        Connection c = connection.get();
        // A null connection becomes a checked SQLException, so callers handle it on the same path
        // as any other database failure instead of hitting a NullPointerException later.
        if (c == null) {
            throw new SQLException("The database is closed");
        }
        return c;
    }

    /** Hiányzó tax oszlop hozzáadása a régebbi táblához. */
    public void prepare() throws SQLException {
        boolean tax = false;
        try (Statement stmt = db().createStatement();
                ResultSet oszlopok = stmt.executeQuery("PRAGMA table_info(auction_listings)")) {
            while (oszlopok.next()) {
                if ("tax".equalsIgnoreCase(oszlopok.getString("name"))) {
                    tax = true;
                }
            }
        }
        // Must run before any query that uses COLUMNS, since loadActive and find select tax and
        // would fail on a table without it; existing rows get 0 from the DEFAULT.
        if (!tax) {
            try (Statement stmt = db().createStatement()) {
                stmt.execute("ALTER TABLE auction_listings ADD COLUMN tax INTEGER DEFAULT 0");
            }
        }
    }

    public long maxListingId() throws SQLException {
        // The filter matches ids that are not exactly six characters long or that contain a 0 or 1
        // character; how those rows are used is decided inside maxNumericId.
        return SqliteStore.maxNumericId(db(), "auction_listings",
                "length(id) <> 6 OR id GLOB '*[01]*'");
    }

    @Override
    public List<Listing> loadActive() throws SQLException {
        List<Listing> result = new ArrayList<>();
        try (PreparedStatement stmt = db().prepareStatement(
                "SELECT " + COLUMNS + " FROM auction_listings WHERE status = ? ORDER BY created")) {
            // Status is stored as the enum constant name, the same form that insert and transition
            // write.
            stmt.setString(1, ListingStatus.ACTIVE.name());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(read(rs));
                }
            }
        }
        return result;
    }

    public Listing find(String id) throws SQLException {
        try (PreparedStatement stmt = db().prepareStatement(
                "SELECT " + COLUMNS + " FROM auction_listings WHERE id = ?")) {
            stmt.setString(1, id);
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? read(rs) : null;
            }
        }
    }

    private static Listing read(ResultSet rs) throws SQLException {
        // Buyer is read first so that a NULL column stays null instead of reaching
        // UUID.fromString.
        String buyer = rs.getString(11);
        // Indexes follow COLUMNS, but the constructor takes tax (column 12) before status (column
        // 10), hence the out-of-order reads. A malformed seller UUID throws
        // IllegalArgumentException here, which aborts the whole loadActive call.
        return new Listing(
                rs.getString(1),
                UUID.fromString(rs.getString(2)),
                rs.getString(3),
                rs.getBytes(4),
                rs.getInt(5),
                rs.getLong(6),
                rs.getString(7),
                rs.getLong(8),
                rs.getLong(9),
                rs.getInt(12),
                ListingStatus.parse(rs.getString(10)),
                buyer == null ? null : UUID.fromString(buyer));
    }

    @Override
    public void insert(Listing listing) throws SQLException {
        try (PreparedStatement stmt = db().prepareStatement(
                "INSERT INTO auction_listings(id, seller, seller_name, item, amount, price, currency, created, expires, status, buyer, tax) "
                        + "VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            stmt.setString(1, listing.id());
            stmt.setString(2, listing.seller().toString());
            stmt.setString(3, listing.sellerName());
            stmt.setBytes(4, listing.item());
            stmt.setInt(5, listing.amount());
            stmt.setLong(6, listing.price());
            stmt.setString(7, listing.currency());
            stmt.setLong(8, listing.created());
            stmt.setLong(9, listing.expires());
            stmt.setString(10, listing.status().name());
            // A listing without a buyer is stored as SQL NULL, which read maps back to null.
            stmt.setString(11, listing.buyer() == null ? null : listing.buyer().toString());
            stmt.setInt(12, listing.taxBasisPoints());
            stmt.executeUpdate();
        }
    }

    /** Atomi llapotcsere. Csak akkor r rendeltetsek, ha jelenleg from ban volt. */
    @Override
    public boolean transition(String id, ListingStatus from, ListingStatus to, UUID buyer) throws SQLException {
        try (PreparedStatement stmt = db().prepareStatement(
                "UPDATE auction_listings SET status = ?, buyer = ? WHERE id = ? AND status = ?")) {
            // The WHERE clause makes this a compare-and-set. It returns true only when exactly one
            // row was in from and now holds to. It returns false when the id is missing or the row
            // is already in another status. The buyer column is always overwritten, so passing
            // null clears an earlier buyer.
            stmt.setString(1, to.name());
            stmt.setString(2, buyer == null ? null : buyer.toString());
            stmt.setString(3, id);
            stmt.setString(4, from.name());
            return stmt.executeUpdate() == 1;
        }
    }

    @Override
    public boolean updatePrice(String id, long price) throws SQLException {
        try (PreparedStatement st = db().prepareStatement(
                "UPDATE auction_listings SET price = ? WHERE id = ? AND status = 'ACTIVE'")) {
            st.setLong(1, price);
            st.setString(2, id);
            return st.executeUpdate() == 1;
        }
    }

    /**
     * Atomi listingkiveszs+gyjtrekds. Mindkt mveletnek egyszerre kell sikerlnie vagy
     * egyikneknek sem.
     */
    @Override
    public boolean transitionToCollect(String id, ListingStatus to, UUID owner, String reason, long ts)
            throws SQLException {
        Connection db = db();
        // The previous auto-commit mode is saved and restored in finally, so the connection is
        // left in the mode it was found in.
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // transition fetches its connection through db(), so it joins this transaction only
            // when that is the same object as db here. A listing that is no longer ACTIVE rolls
            // back and reports false without touching the collect box.
            if (!transition(id, ListingStatus.ACTIVE, to, null)) {
                db.rollback();
                return false;
            }
            // The item bytes are copied inside the database from the listing row, which still
            // exists because transition only changed its status.
            try (PreparedStatement stmt = db.prepareStatement(
                    "INSERT INTO collect_box(owner, item, reason, ts) SELECT ?, item, ?, ? "
                            + "FROM auction_listings WHERE id = ?")) {
                stmt.setString(1, owner.toString());
                stmt.setString(2, reason);
                stmt.setLong(3, ts);
                stmt.setString(4, id);
                // Zero inserted rows means the listing row is gone after the status update.
                // Throwing sends control to the catch, which also undoes the status change.
                if (stmt.executeUpdate() != 1) {
                    throw new SQLException("Listing " + id + " has no item");
                }
            }
            db.commit();
            return true;
        } catch (SQLException e) {
            // Rolls back both statements before rethrowing, so the status change and the
            // collect-box row either both persist or neither does.
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(auto);
        }
    }

    @Override
    public long addCollect(UUID owner, byte[] item, String reason, long ts) throws SQLException {
        try (PreparedStatement stmt = db().prepareStatement(
                "INSERT INTO collect_box(owner, item, reason, ts) VALUES(?, ?, ?, ?)",
                Statement.RETURN_GENERATED_KEYS)) {
            stmt.setString(1, owner.toString());
            stmt.setBytes(2, item);
            stmt.setString(3, reason);
            stmt.setLong(4, ts);
            stmt.executeUpdate();
            try (ResultSet rs = stmt.getGeneratedKeys()) {
                // Returns -1 when the driver reports no generated key.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Override
    public List<CollectEntry> collectBox(UUID owner) throws SQLException {
        List<CollectEntry> result = new ArrayList<>();
        try (PreparedStatement stmt = db().prepareStatement(
                "SELECT id, owner, item, reason, ts FROM collect_box WHERE owner = ? ORDER BY id")) {
            stmt.setString(1, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    result.add(readEntry(rs));
                }
            }
        }
        return result;
    }

    private static CollectEntry readEntry(ResultSet rs) throws SQLException {
        return new CollectEntry(
                rs.getLong(1), UUID.fromString(rs.getString(2)), rs.getBytes(3), rs.getString(4), rs.getLong(5));
    }

    @Override
    public int collectCount(UUID owner) throws SQLException {
        try (PreparedStatement stmt = db().prepareStatement(
                "SELECT COUNT(*) FROM collect_box WHERE owner = ?")) {
            stmt.setString(1, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        }
    }

    /** Egyetlen item kivtele: csak a sikeres trls utn adja vissza a beolvasott sort. */
    @Override
    public CollectEntry takeCollect(long id, UUID owner) throws SQLException {
        CollectEntry entry = null;
        try (PreparedStatement stmt = db().prepareStatement(
                "SELECT id, owner, item, reason, ts FROM collect_box WHERE id = ? AND owner = ?")) {
            stmt.setLong(1, id);
            stmt.setString(2, owner.toString());
            try (ResultSet rs = stmt.executeQuery()) {
                if (rs.next()) {
                    entry = readEntry(rs);
                }
            }
        }
        if (entry == null) {
            return null;
        }
        // The select and the delete are separate statements outside a transaction. If two calls
        // race for the same id, only the one whose delete removes the row gets the entry; the
        // other gets null.
        try (PreparedStatement stmt = db().prepareStatement(
                "DELETE FROM collect_box WHERE id = ? AND owner = ?")) {
            stmt.setLong(1, id);
            stmt.setString(2, owner.toString());
            if (stmt.executeUpdate() != 1) {
                return null;
            }
        }
        return entry;
    }

    /** Az olvass + trls egy tranzakci. */
    @Override
    public List<CollectEntry> takeAllCollect(UUID owner) throws SQLException {
        Connection db = db();
        boolean auto = db.getAutoCommit();
        db.setAutoCommit(false);
        try {
            // collectBox fetches the connection again, so its read is part of this transaction
            // only when the supplier returns this same connection.
            List<CollectEntry> taken = collectBox(owner);
            try (PreparedStatement stmt = db.prepareStatement(
                    "DELETE FROM collect_box WHERE owner = ?")) {
                stmt.setString(1, owner.toString());
                // Deletes every row for the owner. With an empty box nothing is removed, and an
                // empty list is returned after commit.
                stmt.executeUpdate();
            }
            db.commit();
            return taken;
        } catch (SQLException e) {
            db.rollback();
            throw e;
        } finally {
            db.setAutoCommit(auto);
        }
    }
}
