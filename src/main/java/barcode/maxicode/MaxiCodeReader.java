package barcode.maxicode;

import app.decode.b_2;

import app.qr.c_2;

import java.util.Map;

import ta.d_2;
import ta.e_2;
import ta.f_2;
import ta.j_2;
import ta.l_2;
import ta.n_2;
import ta.o_2;
import ta.p_2;

/**
 * Decodes only pure barcode images. Without the PURE_BARCODE hint it throws before any sampling.
 */
public final class MaxiCodeReader implements l_2 {
    /**
     * Shared empty array, because results from this reader carry no located points.
     */
    private static final p_2[] NO_POINTS = new p_2[0];
    private final c_2 decoder = new c_2();

    // Samples a 30x33 module grid from the enclosing rectangle; odd rows are offset by half a module.
    private static b_2 extractBitMatrix(b_2 image) throws j_2 {
        int[] enclosingRectangle = image.g();
        if (enclosingRectangle == null) {
            throw j_2.a();
        }
        int left = enclosingRectangle[0];
        int top = enclosingRectangle[1];
        int width = enclosingRectangle[2];
        int height = enclosingRectangle[3];
        b_2 bits = new b_2(30, 33);
        for (int y = 0; y < 33; y++) {
            // Samples the vertical centre of each row. For example, with height 330 and top 10,
            // row 0 reads y = 165/33 + 10 = 15 and row 1 reads y = 495/33 + 10 = 25.
            int iy = (y * height + height / 2) / 33 + top;
            for (int x = 0; x < 30; x++) {
                // Odd rows shift by half a module. With width 300 and left 0, column 0 reads x = 5
                // on even rows and x = (150 + 150)/30 = 10 on odd rows.
                int ix = (x * width + width / 2 + (y & 1) * width / 2) / 30 + left;
                if (image.e(ix, iy)) {
                    bits.m(x, y);
                }
            }
        }
        return bits;
    }

    @Override
    public n_2 a(ta.c_2 binaryBitmap) throws j_2, d_2, f_2 {
        return b(binaryBitmap, null);
    }

    @Override
    public n_2 b(ta.c_2 binaryBitmap, Map<e_2, ?> map) throws j_2, d_2, f_2 {
        // A null hint map is rejected in the same way as a map without the key.
        if (map == null || !map.containsKey(e_2.PURE_BARCODE)) {
            throw j_2.a();
        }
        ab.e_2 decode = this.decoder.b(extractBitMatrix(binaryBitmap.a()), map);
        n_2 result = new n_2(decode.h(), decode.e(), NO_POINTS, ta.a_2.MAXICODE);
        String errorCorrectionLevel = decode.b();
        // The level is attached only when the decoder reported one.
        if (errorCorrectionLevel != null) {
            result.h(o_2.ERROR_CORRECTION_LEVEL, errorCorrectionLevel);
        }
        return result;
    }

    @Override
    public void c() {
    }
}
