/*
 * Reads and writes estate listings and leases in SQLite through a connection fetched anew from a
 * supplier on each call. prepare brings older tables up to date by adding missing columns and
 * status indexes, so it belongs before the other calls. Loads return only open rows, while finds
 * return a row in any status. The read and insert helpers map each column by position, so the
 * column lists and those positions must stay in step. Listing status changes go through a
 * conditional update, and lease updates rewrite only the fields that change after insert.
 */
package dev.zenvitro.estate;

import dev.zenvitro.storage.SqliteStore;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

/**
 * SQLite access for estate listings and leases.
 */
public final class EstateStore implements EstateService.Storage {

    /**
     * Column order here fixes the positions used by readListing and insertListing; thirteen
     * columns means thirteen placeholders in the insert.
     */
    private static final String LISTING_COLUMNS = "id, owner, owner_name, world, chunks, type, price, currency, days, created, expires, status, tax";
    /**
     * Same rule for leases: seventeen columns, read and bound by position in readLease and
     * insertLease.
     */
    private static final String LEASE_COLUMNS = "id, listing_id, owner, owner_name, tenant, tenant_name, world, chunks, price, currency, days, started, paid_until, autorenew, evicted, tax, status";

    private final Supplier<Connection> connection;

    /**
     * The method reference calls the store's connection method on every db() call, so a connection
     * reopened later is picked up rather than one held from construction.
     */
    public EstateStore(SqliteStore store) {
        this(store::connection);
    }

    public EstateStore(Supplier<Connection> connection) {
        this.connection = connection;
    }

    /**
     * Turns a null from the supplier into an SQLException so callers fail through their usual SQL
     * error path; only the statements made from the returned connection are closed, never the
     * connection itself.
     */
    private Connection db() throws SQLException {
        Connection result = connection.get();
        if (result == null) {
            throw new SQLException("The database is closed");
        }
        return result;
    }

    public void prepare() throws SQLException {
        // Adds the columns if the tables lack them.
        addColumn("estate_listings", "tax", "INTEGER DEFAULT 0");
        addColumn("estate_leases", "tax", "INTEGER DEFAULT 0");
        addColumn("estate_leases", "owner_name", "TEXT");
        addColumn("estate_leases", "evicted", "INTEGER DEFAULT 0");
        // IF NOT EXISTS lets prepare run on every start without failing on indexes made earlier;
        // both indexes cover the status column that the load queries filter on.
        try (var statement = db().createStatement()) {
            statement.execute("CREATE INDEX IF NOT EXISTS estate_listings_status ON estate_listings(status)");
            statement.execute("CREATE INDEX IF NOT EXISTS estate_leases_status ON estate_leases(status)");
        }
    }

    private void addColumn(String table, String column, String type) throws SQLException {
        boolean exists = false;
        try (var statement = db().createStatement();
             var result = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (result.next()) {
                if (column.equalsIgnoreCase(result.getString("name"))) {
                    exists = true;
                }
            }
        }
        // Only a missing column is added, since SQLite rejects ADD COLUMN for a name already
        // present; existing rows take the type's DEFAULT, so tax and evicted read as 0 and
        // owner_name as null.
        if (!exists) {
            try (var statement = db().createStatement()) {
                statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + type);
            }
        }
    }

    @Override
    public List<EstateListing> loadListings() throws SQLException {
        return loadOpenListings();
    }

    /**
     * The largest numeric record id across listings and leases.
     */
    public long maxId() throws SQLException {
        // The condition matches ids whose length is not 6 or that contain a 0 or 1 digit; it is
        // given to SqliteStore.maxNumericId for both tables, and the larger of the two results is
        // returned.
        String numericId = "length(id) <> 6 OR id GLOB '*[01]*'";
        return Math.max(
                SqliteStore.maxNumericId(db(), "estate_listings", numericId),
                SqliteStore.maxNumericId(db(), "estate_leases", numericId));
    }

    /**
     * Open listings are those ACTIVE or LEASED, oldest created first; loadListings returns exactly
     * this list.
     */
    private List<EstateListing> loadOpenListings() throws SQLException {
        List<EstateListing> result = new ArrayList<>();
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM estate_listings WHERE status IN (?, ?) ORDER BY created")) {
            statement.setString(1, EstateListing.Status.ACTIVE.name());
            statement.setString(2, EstateListing.Status.LEASED.name());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(readListing(rows));
                }
            }
        }
        return result;
    }

    /** A listing regardless of status, or null. */
    public EstateListing findListing(String id) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + LISTING_COLUMNS + " FROM estate_listings WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                // Only the first matching row is read; no row gives null.
                return rows.next() ? readListing(rows) : null;
            }
        }
    }

    /**
     * Maps the row at the cursor's current position, but passes tax (column 13) before status
     * (column 12), so the arguments do not follow the column order one for one. A null or
     * malformed owner makes UUID.fromString throw.
     */
    private static EstateListing readListing(ResultSet rows) throws SQLException {
        return new EstateListing(
                rows.getString(1),
                UUID.fromString(rows.getString(2)),
                rows.getString(3),
                rows.getString(4),
                ChunkPos.decode(rows.getString(5)),
                EstateListing.Type.parse(rows.getString(6)),
                rows.getLong(7),
                rows.getString(8),
                rows.getInt(9),
                rows.getLong(10),
                rows.getLong(11),
                rows.getInt(13),
                EstateListing.Status.parse(rows.getString(12)));
    }

    @Override
    public void insertListing(EstateListing listing) throws SQLException {
        // Binds fields in LISTING_COLUMNS order; enums are stored by name and chunks through
        // ChunkPos.encode, the counterpart of the decode in readListing.
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO estate_listings(" + LISTING_COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, listing.id());
            statement.setString(2, listing.owner().toString());
            statement.setString(3, listing.ownerName());
            statement.setString(4, listing.world());
            statement.setString(5, ChunkPos.encode(listing.chunks()));
            statement.setString(6, listing.type().name());
            statement.setLong(7, listing.price());
            statement.setString(8, listing.currency());
            statement.setInt(9, listing.days());
            statement.setLong(10, listing.created());
            statement.setLong(11, listing.expires());
            statement.setString(12, listing.status().name());
            statement.setInt(13, listing.taxBasisPoints());
            statement.executeUpdate();
        }
    }

    /**
     * Works as a compare-and-set: the row changes only if it still holds the from status, and true
     * means exactly one row changed. If the id is unknown or an earlier call already moved it, for
     * example a second ACTIVE to LEASED for the same id, nothing matches and false is returned.
     */
    @Override
    public boolean transitionListing(String id, EstateListing.Status from, EstateListing.Status to) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "UPDATE estate_listings SET status = ? WHERE id = ? AND status = ?")) {
            statement.setString(1, to.name());
            statement.setString(2, id);
            statement.setString(3, from.name());
            return statement.executeUpdate() == 1;
        }
    }

    @Override
    public List<Lease> loadLeases() throws SQLException {
        List<Lease> result = new ArrayList<>();
        // Only ACTIVE and GRACE leases are loaded, ordered by start time; leases in other statuses
        // stay in the table and are reachable only through findLease.
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + LEASE_COLUMNS + " FROM estate_leases WHERE status IN (?, ?) ORDER BY started")) {
            statement.setString(1, Lease.Status.ACTIVE.name());
            statement.setString(2, Lease.Status.GRACE.name());
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(readLease(rows));
                }
            }
        }
        return result;
    }

    /** A lease regardless of status, or null. */
    public Lease findLease(String id) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "SELECT " + LEASE_COLUMNS + " FROM estate_leases WHERE id = ?")) {
            statement.setString(1, id);
            try (ResultSet rows = statement.executeQuery()) {
                return rows.next() ? readLease(rows) : null;
            }
        }
    }

    /**
     * Positions follow LEASE_COLUMNS one for one; booleans are stored as integers, and any nonzero
     * value reads as true.
     */
    private static Lease readLease(ResultSet rows) throws SQLException {
        return new Lease(
                rows.getString(1),
                rows.getString(2),
                UUID.fromString(rows.getString(3)),
                rows.getString(4),
                UUID.fromString(rows.getString(5)),
                rows.getString(6),
                rows.getString(7),
                ChunkPos.decode(rows.getString(8)),
                rows.getLong(9),
                rows.getString(10),
                rows.getInt(11),
                rows.getLong(12),
                rows.getLong(13),
                rows.getInt(14) != 0,
                rows.getInt(15) != 0,
                rows.getInt(16),
                Lease.Status.parse(rows.getString(17)));
    }

    @Override
    public void insertLease(Lease lease) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "INSERT INTO estate_leases(" + LEASE_COLUMNS + ") VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            statement.setString(1, lease.id());
            statement.setString(2, lease.listingId());
            statement.setString(3, lease.owner().toString());
            statement.setString(4, lease.ownerName());
            statement.setString(5, lease.tenant().toString());
            statement.setString(6, lease.tenantName());
            statement.setString(7, lease.world());
            statement.setString(8, ChunkPos.encode(lease.chunks()));
            statement.setLong(9, lease.price());
            statement.setString(10, lease.currency());
            statement.setInt(11, lease.days());
            statement.setLong(12, lease.started());
            statement.setLong(13, lease.paidUntil());
            // Booleans are written as 1 or 0 to match the != 0 test in readLease.
            statement.setInt(14, lease.autorenew() ? 1 : 0);
            statement.setInt(15, lease.evicted() ? 1 : 0);
            statement.setInt(16, lease.taxBasisPoints());
            statement.setString(17, lease.status().name());
            statement.executeUpdate();
        }
    }

    /**
     * Rewrites only paid_until, autorenew, evicted and status; every other column keeps its
     * inserted value, whatever the passed lease holds. An id with no stored row updates zero rows
     * and throws instead of passing silently.
     */
    @Override
    public void updateLease(Lease lease) throws SQLException {
        try (PreparedStatement statement = db().prepareStatement(
                "UPDATE estate_leases SET paid_until = ?, autorenew = ?, evicted = ?, status = ? WHERE id = ?")) {
            statement.setLong(1, lease.paidUntil());
            statement.setInt(2, lease.autorenew() ? 1 : 0);
            statement.setInt(3, lease.evicted() ? 1 : 0);
            statement.setString(4, lease.status().name());
            statement.setString(5, lease.id());
            if (statement.executeUpdate() != 1) {
                throw new SQLException("Lease " + lease.id() + " is not stored");
            }
        }
    }
}
