/*
 * Decodes a symbol's codewords into an e_2 result: CodewordReader reads raw bytes from image,
 * correctErrors repairs a first block of 20 codewords, the low four bits of byte 0 pick the mode,
 * and the rest is repaired as two interleaved halves sized by that mode. The data bytes of both
 * parts are joined and passed with the mode to BitStreamDecoder.decode.
 */
package app.qr;

import app.decode.e_2;

import java.util.Map;

import ta.d_2;
import ta.f_2;

public final class QrDecoder {
   private final cb.c_2 decoder = new cb.c_2(cb.a_2.o);

   /**
    * Repairs one block in place through decoder.a. Step 0 uses every byte from off; step 1 only
    * even positions and step 2 only odd ones, so two calls split an interleaved region. Example:
    * dataSize 84, ecSize 40, step 1 copies the 62 even bytes of 124 into data and passes 20 as the
    * error-correction count.
    */
   private void correctErrors(byte[] bytes, int off, int dataSize, int ecSize, int step) throws d_2 {
      int codewordArraySize = dataSize + ecSize;
      int dataBytesDecoded = step == 0 ? 1 : 2;
      int[] data = new int[codewordArraySize / dataBytesDecoded];

      for(int i = 0; i < codewordArraySize; ++i) {
         if (step == 0 || i % 2 == step - 1) {
            data[i / dataBytesDecoded] = bytes[i + off] & 255;
         }
      }

      try {
         this.decoder.a(data, ecSize / dataBytesDecoded);
      } catch (cb.d_2 e) {
         throw d_2.a();
      }

      // Only data positions are written back; corrected error-correction bytes are not needed
      // because decode copies only data bytes.
      for(int i = 0; i < dataSize; ++i) {
         if (step == 0 || i % 2 == step - 1) {
            bytes[i + off] = (byte)data[i / dataBytesDecoded];
         }
      }

   }

   public e_2 decode(ab.b_2 image, Map<ta.e_2, ?> hints) throws f_2, d_2 {
      CodewordReader parser = new CodewordReader(image);
      byte[] codewords = parser.readCodewords();
      // The first block is corrected before byte 0 is read, so the mode comes from repaired data.
      correctErrors(codewords, 0, 10, 10, 0);
      int mode = codewords[0] & 15;
      byte[] datawords = null;
      switch(mode) {
         case 2:
         case 3:
         case 4:
            // Both halves start at offset 20, right after the first block, and span 124 bytes in
            // either branch, so codewords needs at least 144 entries.
            correctErrors(codewords, 20, 84, 40, 1);
            correctErrors(codewords, 20, 84, 40, 2);
            // 10 data bytes from the first block plus 84 give 94; in mode 5, 10 plus 68 give 78.
            datawords = new byte[94];
            break;
         case 5:
            correctErrors(codewords, 20, 68, 56, 1);
            correctErrors(codewords, 20, 68, 56, 2);
            datawords = new byte[78];
            break;
         default:
            // Any mode other than 2 to 5 ends decoding with a thrown exception.
            throw f_2.a();
      }

      // Bytes 10 to 19, the first block's error-correction bytes, are skipped: datawords takes
      // bytes 0 to 9, then bytes from 20 on.
      System.arraycopy(codewords, 0, datawords, 0, 10);
      System.arraycopy(codewords, 20, datawords, 10, datawords.length - 10);
      return BitStreamDecoder.decode(datawords, mode);
   }
}
