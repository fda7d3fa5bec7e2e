package dev.zenvitro.auction;

import java.util.UUID;

/** One item waiting in a player's collection box, with why it was put there. */
public record CollectEntry(long id, UUID owner, byte[] item, String reason, long timestamp) {
}
