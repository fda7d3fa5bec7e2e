/*
 * Holds one rental agreement: the two parties, the leased chunks of one world, the price terms and
 * the payment state that changes over time. Identity, place and terms are final. The parties,
 * paid-until time, renewal and eviction flags and status are volatile, so a write made through the
 * package-private setters is seen by other threads reading the getters. merged rewrites a party
 * when one account is folded into another.
 */
package dev.zenvitro.estate;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * A tenant's rent of a listing. Fields that can change after construction are volatile and written
 * only through package-private setters.
 */
public final class Lease {

    public enum Status {
        ACTIVE,
        GRACE,
        ENDED;

        /** The status named by the text, ignoring case; null when the text names none. */
        public static Status parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                // Trimmed and upper-cased with the root locale, so " grace " gives GRACE whatever
                // the default locale is; valueOf throws for an unknown name, and the catch turns
                // that into null.
                return valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }
    }

    private final String id;
    private final String listingId;
    private volatile UUID owner;
    private volatile String ownerName;
    private volatile UUID tenant;
    private volatile String tenantName;
    private final String world;
    private final List<ChunkPos> chunks;
    private final long price;
    private final String currency;
    private final int days;
    private final long started;
    private volatile long paidUntil;
    private volatile boolean autorenew;
    private volatile boolean evicted;
    private final int taxBasisPoints;
    private volatile Status status;

    public Lease(String id, String listingId, UUID owner, String ownerName, UUID tenant, String tenantName,
            String world, List<ChunkPos> chunks, long price, String currency, int days, long started,
            long paidUntil, boolean autorenew, boolean evicted, int taxBasisPoints, Status status) {
        this.id = id;
        this.listingId = listingId;
        this.owner = owner;
        this.ownerName = ownerName;
        this.tenant = tenant;
        this.tenantName = tenantName;
        this.world = world;
        // List.copyOf keeps an unmodifiable copy, so later changes to the caller's list do not
        // reach the lease and chunks() can return the field itself; it throws on a null list or a
        // null element.
        this.chunks = List.copyOf(chunks);
        this.price = price;
        this.currency = currency;
        this.days = days;
        this.started = started;
        this.paidUntil = paidUntil;
        this.autorenew = autorenew;
        this.evicted = evicted;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
    }

    public String id() {
        return id;
    }

    public String listingId() {
        return listingId;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        // Rows from before the owner_name column hold null: the first 8 characters of the UUID.
        return ownerName == null ? owner.toString().substring(0, 8) : ownerName;
    }

    public UUID tenant() {
        return tenant;
    }

    public String tenantName() {
        // Same fallback as ownerName: a null stored name shows the first 8 characters of the
        // tenant's UUID.
        return tenantName == null ? tenant.toString().substring(0, 8) : tenantName;
    }

    public String world() {
        return world;
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    /** The rent of one period. */
    public long price() {
        return price;
    }

    public String currency() {
        return currency;
    }

    /** Days per period. */
    public int days() {
        return days;
    }

    public long started() {
        return started;
    }

    public long paidUntil() {
        return paidUntil;
    }

    public boolean autorenew() {
        return autorenew;
    }

    public boolean evicted() {
        return evicted;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public Status status() {
        return status;
    }

    /**
     * True only when the world name matches exactly and the chunk list holds a ChunkPos with these
     * coordinates; the check scans the list.
     */
    public boolean covers(String world, int x, int z) {
        return this.world.equals(world) && chunks.contains(new ChunkPos(x, z));
    }

    /**
     * Package-private, so only code in this package changes the payment state; each setter is a
     * single volatile write and checks nothing against the other fields.
     */
    void paidUntil(long paidUntil) {
        this.paidUntil = paidUntil;
    }

    void autorenew(boolean autorenew) {
        this.autorenew = autorenew;
    }

    void evicted(boolean evicted) {
        this.evicted = evicted;
    }

    void status(Status status) {
        this.status = status;
    }

    /**
     * Moves each party equal to from over to to, checking owner and tenant separately, so a lease
     * where from is both has both replaced. A null toName keeps the stored name as it was; for
     * example, merged(a, b, null) on owner a changes the UUID but not ownerName.
     */
    void merged(UUID from, UUID to, String toName) {
        if (owner.equals(from)) {
            owner = to;
            if (toName != null) {
                ownerName = toName;
            }
        }
        if (tenant.equals(from)) {
            tenant = to;
            if (toName != null) {
                tenantName = toName;
            }
        }
    }
}
