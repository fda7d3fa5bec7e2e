/*
 * Converts item stacks to and from byte arrays using the server API's own byte serialization. A
 * null on either side is rejected with IllegalArgumentException rather than passed on.
 */
package dev.zenvitro.storage;

import org.bukkit.inventory.ItemStack;

/** Item stacks to bytes for the database and back, in the server's own format. */
public final class ItemCodec {

    private ItemCodec() {}

    public static byte[] encode(ItemStack stack) {
        if (stack == null) {
            throw new IllegalArgumentException("No item to encode");
        }
        return stack.serializeAsBytes();
    }

    public static ItemStack decode(byte[] bytes) {
        if (bytes == null) {
            throw new IllegalArgumentException("No item bytes to decode");
        }
        return ItemStack.deserializeBytes(bytes);
    }
}
