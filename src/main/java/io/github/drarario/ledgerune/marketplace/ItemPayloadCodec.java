package io.github.drarario.ledgerune.marketplace;

import java.util.Base64;

import org.bukkit.inventory.ItemStack;

/**
 * Serializes Mojang item metadata with Bukkit's versioned item serializer for
 * durable marketplace storage.
 */
public final class ItemPayloadCodec {

    private static final int MAXIMUM_DECODED_BYTES = 1_048_576;

    /**
     * Encodes one nonempty item snapshot as Base64 serialized item bytes.
     *
     * @param item item to encode
     * @return durable payload string
     * @throws IllegalArgumentException when the item is empty
     */
    public String encode(ItemStack item) {
        // Null and air are rejected because an empty stack has no meaningful payload to store.
        if (item == null || item.getType().isAir()) {
            throw new IllegalArgumentException("Item cannot be empty");
        }
        // Clone first so forcing the amount to 1 never changes the caller's stack.
        ItemStack normalized = item.clone();
        normalized.setAmount(1);
        byte[] bytes = normalized.serializeAsBytes();
        // Same limit as decode, so every encoded payload can be decoded again.
        if (bytes.length > MAXIMUM_DECODED_BYTES) {
            throw new IllegalArgumentException("Serialized item is too large");
        }
        return Base64.getEncoder().encodeToString(bytes);
    }

    /**
     * Restores one item from a durable payload string.
     *
     * @param payload Base64 serialized item
     * @return independent item snapshot
     * @throws IllegalArgumentException when the payload is missing or invalid
     */
    public ItemStack decode(String payload) {
        if (payload == null || payload.isBlank()) {
            throw new IllegalArgumentException("Item payload is empty");
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(payload);
        } catch (IllegalArgumentException error) {
            throw new IllegalArgumentException("Item payload is not valid Base64", error);
        }
        // Checked after Base64 decoding, on the raw bytes; the Base64 text itself may be about 4/3
        // of this size.
        if (bytes.length > MAXIMUM_DECODED_BYTES) {
            throw new IllegalArgumentException("Serialized item is too large");
        }
        ItemStack item = ItemStack.deserializeBytes(bytes);
        if (item.getType().isAir()) {
            throw new IllegalArgumentException("Decoded item is empty");
        }
        // Amount is forced to 1 regardless of the stored value, matching encode.
        item.setAmount(1);
        return item;
    }
}
