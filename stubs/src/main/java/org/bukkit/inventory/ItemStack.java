// Stand-in for the server API (Bukkit).
package org.bukkit.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

/** A stack of one material with an optional display name, lore and flags. */
public class ItemStack implements Cloneable {

    private static final int FORMAT = 1;

    private Material type;
    private int amount;
    private SimpleItemMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getMaxStackSize() {
        return type.getMaxStackSize();
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy of the meta (null for AIR); changes apply through {@link #setItemMeta}. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new SimpleItemMeta() : meta.clone();
    }

    public boolean setItemMeta(ItemMeta value) {
        meta = value == null ? null : ((SimpleItemMeta) value).clone();
        // Always true in this stub; Bukkit returns false when the meta does not apply to the
        // material.
        return true;
    }

    /** Same material and meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        // equals is not overridden in this stub, so two alike stacks compare by identity, unlike
        // Bukkit, where equals means isSimilar plus the same amount.
        return other != null && other.type == type && Objects.equals(plainMeta(), other.plainMeta());
    }

    private SimpleItemMeta plainMeta() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.meta = meta == null ? null : meta.clone();
        return copy;
    }

    /** The stand-in's own format: version, material, amount, name, lore, flags. */
    public byte[] serializeAsBytes() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            SimpleItemMeta m = meta == null ? new SimpleItemMeta() : meta;
            out.writeByte(FORMAT);
            out.writeUTF(type.name());
            out.writeInt(amount);
            out.writeBoolean(m.name != null);
            if (m.name != null) {
                out.writeUTF(m.name);
            }
            List<String> lore = m.lore == null ? List.of() : m.lore;
            out.writeInt(lore.size());
            for (String line : lore) {
                out.writeUTF(line);
            }
            out.writeInt(m.flags.size());
            for (ItemFlag flag : m.flags) {
                out.writeUTF(flag.name());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }

    /** Reads {@link #serializeAsBytes()}; IllegalArgumentException for other bytes. */
    public static ItemStack deserializeBytes(byte[] data) {
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readByte() != FORMAT) {
                throw new IllegalArgumentException("Unknown item format");
            }
            ItemStack stack = new ItemStack(Material.valueOf(in.readUTF()), in.readInt());
            SimpleItemMeta m = new SimpleItemMeta();
            m.name = in.readBoolean() ? in.readUTF() : null;
            List<String> lore = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                lore.add(in.readUTF());
            }
            m.setLore(lore);
            for (int i = in.readInt(); i > 0; i--) {
                m.flags.add(ItemFlag.valueOf(in.readUTF()));
            }
            stack.meta = m.isEmpty() ? null : m;
            return stack;
        } catch (IOException e) {
            throw new IllegalArgumentException("Damaged item bytes", e);
        }
    }
}
