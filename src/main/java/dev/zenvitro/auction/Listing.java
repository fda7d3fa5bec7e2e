/*
 * Holds one auction listing in memory: the stored fields of a listing row plus display metadata
 * for the GUI. Id, item, amount, currency, times and tax rate are final. Seller, price, status and
 * buyer are volatile and change only through package-private setters, while describe and icon
 * attach display data after construction.
 */
package dev.zenvitro.auction;

import java.math.BigInteger;
import java.util.UUID;

public final class Listing {

    private final String id;
    private volatile UUID seller;
    private volatile String sellerName;
    private final byte[] item;
    private final int amount;
    private volatile long price;
    private final String currency;
    private final long created;
    private final long expires;
    private final int taxBasisPoints;
    private volatile ListingStatus status;
    private volatile UUID buyer;
    /** GUI-metadata. */
    private volatile String material = "";
    private volatile String itemName = "";
    private volatile String search = "";
    private volatile Object icon;

    public Listing(String id, UUID seller, String sellerName, byte[] item, int amount, long price,
            String currency, long created, long expires, int taxBasisPoints, ListingStatus status,
            UUID buyer) {
        this.id = id;
        this.seller = seller;
        this.sellerName = sellerName;
        this.item = item;
        this.amount = amount;
        this.price = price;
        this.currency = currency;
        this.created = created;
        this.expires = expires;
        this.taxBasisPoints = taxBasisPoints;
        this.status = status;
        this.buyer = buyer;
    }

    public String id() {
        return id;
    }

    public UUID seller() {
        return seller;
    }

    public String sellerName() {
        // A missing name falls back to the first eight characters of the UUID text, the group
        // before its first hyphen.
        return sellerName == null ? seller.toString().substring(0, 8) : sellerName;
    }

    public byte[] item() {
        return item;
    }

    public int amount() {
        return amount;
    }

    public long price() {
        return price;
    }

    void changePrice(long price) {
        this.price = price;
    }

    public String currency() {
        return currency;
    }

    public long created() {
        return created;
    }

    public long expires() {
        return expires;
    }

    public int taxBasisPoints() {
        return taxBasisPoints;
    }

    public ListingStatus status() {
        return status;
    }

    public UUID buyer() {
        return buyer;
    }

    public String material() {
        return material;
    }

    public String itemName() {
        // Both fields start empty, so this returns an empty string until describe supplies a
        // material or a name.
        return itemName.isEmpty() ? material : itemName;
    }

    public String search() {
        return search;
    }

    public Object icon() {
        return icon;
    }

    /** Az ár taxBasisPoints / 10000 része (overflow-safe). */
    public long tax() {
        // Division truncates: a price of 1999 at 250 basis points gives 499750 / 10000 = 49.
        return BigInteger.valueOf(price).multiply(BigInteger.valueOf(taxBasisPoints))
                .divide(BigInteger.valueOf(10_000)).longValue();
    }

    public boolean expired(long now) {
        // Uses >=, so a listing counts as expired at the exact expires instant.
        return now >= expires;
    }

    void status(ListingStatus status) {
        this.status = status;
    }

    void buyer(UUID buyer) {
        this.buyer = buyer;
    }

    void seller(UUID uuid, String name) {
        this.seller = uuid;
        // A null name keeps the previous sellerName rather than clearing it.
        if (name != null) {
            this.sellerName = name;
        }
    }

    /** GUI-metadata utlag. */
    public void describe(String material, String itemName, String search) {
        // Nulls are stored as empty strings, so search() and the itemName fallback never return
        // null.
        this.material = material == null ? "" : material;
        this.itemName = itemName == null ? "" : itemName;
        this.search = search == null ? "" : search;
    }

    public void icon(Object icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return "Listing#" + id + "(" + status + ")";
    }
}
