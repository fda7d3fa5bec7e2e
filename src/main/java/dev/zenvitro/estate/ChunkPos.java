/*
 * Holds a chunk coordinate pair and turns lists of them into the semicolon-separated text form and
 * back.
 */
package dev.zenvitro.estate;

import java.util.ArrayList;
import java.util.List;

/** One chunk of a world, by chunk coordinates. */
public record ChunkPos(int x, int z) {

    /** "3,-2;4,-2" for the chunks (3, -2) and (4, -2). */
    public static String encode(List<ChunkPos> chunks) {
        StringBuilder text = new StringBuilder();
        for (ChunkPos chunk : chunks) {
            if (!text.isEmpty()) {
                text.append(';');
            }
            text.append(chunk.x()).append(',').append(chunk.z());
        }
        return text.toString();
    }

    /** The reverse of encode; blank or malformed parts are skipped. */
    public static List<ChunkPos> decode(String text) {
        List<ChunkPos> chunks = new ArrayList<>();
        // A null text gives an empty list.
        if (text == null) {
            return chunks;
        }
        // Each part must split into exactly two pieces at commas, so "5" or "1,2,3" is skipped, as
        // is a part that fails to parse such as "a,2"; spaces around each number are trimmed.
        for (String part : text.split(";")) {
            String[] xz = part.split(",");
            if (xz.length != 2) {
                continue;
            }
            try {
                chunks.add(new ChunkPos(Integer.parseInt(xz[0].trim()), Integer.parseInt(xz[1].trim())));
            } catch (NumberFormatException malformed) {
                // skipped
            }
        }
        return chunks;
    }
}
