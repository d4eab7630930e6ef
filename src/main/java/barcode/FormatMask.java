package barcode;

import util.HashUtils;

import java.util.HashMap;
import java.util.Map;

import formats.FormatType;

/**
 * Bit mask describing a set of barcode formats
 */
public class FormatMask {

    /**
     * Bits which defines set of formats
     */
    private final int bits;

    /**
     * Keys are single-bit values, each a distinct power of two, so the bits of one mask can name
     * several formats at once.
     */
    private static final Map<Integer, FormatType> formatsByValue = new HashMap<>();

    /**
     * Private, so masks are only created through the Builder.
     */
    private FormatMask(int bits) {
        this.bits = bits;
    }

    /**
     * Check object equality
     *
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object other) {

        if (other == this) { // reference compare
            return true;
        }

        if (!(other instanceof FormatMask)) { //null check
            return false;
        }

        FormatMask that = (FormatMask) other;

        // Equality uses only the bits, which matches hashCode hashing the same value.
        return (this.bits == that.bits);
    }

    /**
     * The hashCode
     *
     * @return hash of bits
     */
    @Override
    public int hashCode() {
        return HashUtils.hash(bits);
    }

    /**
     * The builder for {@link FormatMask}
     */
    public static class Builder {

        /**
         * Starts at zero, so building with nothing set gives a mask holding no formats.
         */
        private int bits = 0;

        public FormatMask build() {
            return new FormatMask(bits);
        }
    }

    static {
        // Each format is keyed by its bit in the mask
        formatsByValue.put(1, FormatType.CODE_128);
        formatsByValue.put(2, FormatType.CODE_39);
        formatsByValue.put(4, FormatType.CODE_93);
        formatsByValue.put(8, FormatType.CODABAR);
        formatsByValue.put(16, FormatType.DATA_MATRIX);
        formatsByValue.put(32, FormatType.EAN_13);
        formatsByValue.put(64, FormatType.EAN_8);
        formatsByValue.put(128, FormatType.ITF);
        formatsByValue.put(256, FormatType.QR_CODE);
        formatsByValue.put(512, FormatType.UPC_A);
        formatsByValue.put(1024, FormatType.UPC_E);
        formatsByValue.put(2048, FormatType.PDF417);
        formatsByValue.put(4096, FormatType.AZTEC);
    }


}
