/*
 * Converts a numbered custom block state to and from the six face flags of a MultipleFacing block,
 * with one bit per face. apply writes a state's bits to block data, and stateFrom reads them back.
 * variantKey and allVariantKeys build face=value strings for the combinations. FACES and
 * FACE_NAMES must keep the same order, because index i is bit i in both.
 */
package hu.eldalio.shard.block;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.MultipleFacing;

public final class MushroomBlockStateUtil {

    public static final int MAX_STATES = 63;
    private static final BlockFace[] FACES = {
            BlockFace.DOWN,
            BlockFace.EAST,
            BlockFace.NORTH,
            BlockFace.SOUTH,
            BlockFace.UP,
            BlockFace.WEST
    };
    private static final String[] FACE_NAMES = {
            "down",
            "east",
            "north",
            "south",
            "up",
            "west"
    };

    private MushroomBlockStateUtil() {
    }

    /**
     * Faces not allowed by the data are skipped and keep their value. Example: state 5 gives mask
     * 000101, so down and north become true and the rest false.
     */
    public static void apply(MultipleFacing data, int state) {
        int mask = maskFor(state);
        for (int i = 0; i < FACES.length; i++) {
            BlockFace face = FACES[i];
            if (data.getAllowedFaces().contains(face)) {
                data.setFace(face, (mask & (1 << i)) != 0);
            }
        }
    }

    /**
     * Returns the raw mask from 0 to 63 without normalizing. A block with no faces set gives 0,
     * which maskFor would treat as state 1.
     */
    public static int stateFrom(MultipleFacing data) {
        int mask = 0;
        for (int i = 0; i < FACES.length; i++) {
            BlockFace face = FACES[i];
            if (data.getAllowedFaces().contains(face) && data.hasFace(face)) {
                mask |= 1 << i;
            }
        }
        return mask;
    }

    public static String variantKey(int state) {
        return variantKeyFromMask(maskFor(state));
    }

    /**
     * Produces all 64 masks in mask order, including 0, the all-false mask that no state maps to.
     */
    public static List<String> allVariantKeys() {
        List<String> keys = new ArrayList<>();
        for (int mask = 0; mask < (1 << FACES.length); mask++) {
            keys.add(variantKeyFromMask(mask));
        }
        return keys;
    }

    /**
     * Values below 1 become 1 and larger ones wrap every 63, so the result is always 1 to 63: 0
     * gives 1, 63 gives 63, 64 gives 1 and 130 gives 4.
     */
    private static int maskFor(int state) {
        int normalized = Math.max(1, state);
        return ((normalized - 1) % MAX_STATES) + 1;
    }

    /**
     * Example: mask 5 gives down=true,east=false,north=true,south=false,up=false,west=false.
     */
    private static String variantKeyFromMask(int mask) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < FACE_NAMES.length; i++) {
            if (i > 0) {
                builder.append(',');
            }
            builder.append(FACE_NAMES[i]).append('=').append((mask & (1 << i)) != 0);
        }
        return builder.toString();
    }
}
