/*
 * Holds one land offer: who owns it, which chunks of which world it covers, whether it is sold or
 * rented, its price, currency and tax rate, and its lifecycle status. Most fields are fixed at
 * construction. Status and ownership change only through the package-private status and merged
 * methods, so other packages can read a listing but cannot alter it. Status.open separates
 * listings still on the market from finished ones.
 */
package dev.zenvitro.estate;

import java.math.BigInteger;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Land offered for sale or for rent. Fields that can change after construction are volatile and
 * written only through package-private setters.
 */
public final class EstateListing {

    public enum Type {
        SALE,
        RENT;

        /** The type named by the text, ignoring case; null when the text names none. */
        public static Type parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                return valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }
    }

    public enum Status {
        ACTIVE,
        LEASED,
        SOLD,
        UNLISTED,
        REMOVED,
        EXPIRED;

        /** Still on the market: on offer or rented out. */
        public boolean open() {
            return this == ACTIVE || this == LEASED;
        }

        /** The status named by the text, ignoring case; null when the text names none. */
        public static Status parse(String text) {
            if (text == null) {
                return null;
            }
            try {
                return valueOf(text.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException unknown) {
                return null;
            }
        }
    }

    private final String id;
    private volatile UUID owner;
    private volatile String ownerName;
    private final String world;
    private final List<ChunkPos> chunks;
    private final Type type;
    private final long price;
    private final String currency;
    private final int days;
    private final long created;
    private final long expires;
    private final int taxBasisPoints;
    private volatile Status status;

    public EstateListing(String id, UUID owner, String ownerName, String world, List<ChunkPos> chunks,
            Type type, long price, String currency, int days, long created, long expires, int taxBasisPoints,
            Status status) {
        this.id = id;
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        // The chunk list is copied, so later changes to the caller's list cannot change the
        // listing.
        this.chunks = List.copyOf(chunks);
        this.type = type;
        this.price = price;
        this.currency = currency;
        this.days = days;
        this.created = created;
        this.expires = expires;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
    }

    public String id() {
        return id;
    }

    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        // A null name falls back to the first 8 characters of the owner's UUID.
        return ownerName == null ? owner.toString().substring(0, 8) : ownerName;
    }

    public String world() {
        return world;
    }

    public List<ChunkPos> chunks() {
        return chunks;
    }

    public Type type() {
        return type;
    }

    public long price() {
        return price;
    }

    public String currency() {
        return currency;
    }

    /** Days per rent period; 0 for a sale. */
    public int days() {
        return days;
    }

    public long created() {
        return created;
    }

    /** When the offer runs out; 0 means never. */
    public long expires() {
        return expires;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public Status status() {
        return status;
    }

    /** The tax part of the price (overflow-safe, rounded down). */
    public long tax() {
        // Price times basis points over 10,000, in BigInteger so the product cannot overflow:
        // price 1,999 at 500 basis points gives 999,500 / 10,000 = 99.
        return BigInteger.valueOf(price).multiply(BigInteger.valueOf(taxBasisPoints))
                .divide(BigInteger.valueOf(10_000)).longValue();
    }

    public boolean expired(long now) {
        // The boundary is inclusive: a listing that expires at 5000 is expired at now 5000.
        return expires > 0 && now >= expires;
    }

    public boolean covers(String world, int x, int z) {
        // Both the world name and the exact chunk must match; the chunk list is searched linearly.
        return this.world.equals(world) && chunks.contains(new ChunkPos(x, z));
    }

    /**
     * Sets the status without checking the transition; callers in this package decide which moves
     * are allowed.
     */
    void status(Status status) {
        this.status = status;
    }

    void merged(UUID from, UUID to, String toName) {
        // Only a listing owned by the merged-away account moves to the new owner; a null new name
        // keeps the old stored name.
        if (owner.equals(from)) {
            owner = to;
            if (toName != null) {
                ownerName = toName;
            }
        }
    }
}
