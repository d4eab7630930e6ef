package barcode;

import com.google.android.gms.common.internal.Objects;

import java.util.HashMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;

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
    private static final Map<Integer, BarcodeFormat> formatsByValue = new HashMap<>();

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
        return Objects.hashCode(bits);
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
        formatsByValue.put(1, BarcodeFormat.CODE_128);
        formatsByValue.put(2, BarcodeFormat.CODE_39);
        formatsByValue.put(4, BarcodeFormat.CODE_93);
        formatsByValue.put(8, BarcodeFormat.CODABAR);
        formatsByValue.put(16, BarcodeFormat.DATA_MATRIX);
        formatsByValue.put(32, BarcodeFormat.EAN_13);
        formatsByValue.put(64, BarcodeFormat.EAN_8);
        formatsByValue.put(128, BarcodeFormat.ITF);
        formatsByValue.put(256, BarcodeFormat.QR_CODE);
        formatsByValue.put(512, BarcodeFormat.UPC_A);
        formatsByValue.put(1024, BarcodeFormat.UPC_E);
        formatsByValue.put(2048, BarcodeFormat.PDF_417);
        formatsByValue.put(4096, BarcodeFormat.AZTEC);
    }


}
