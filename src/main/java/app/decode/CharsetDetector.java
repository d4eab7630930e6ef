/*
 * Guesses the charset of barcode bytes and returns one of UTF8, SJIS, ISO8859_1 or the platform
 * default name. A CHARACTER_SET hint, when present, is returned without looking at the bytes.
 * Otherwise a single pass keeps three candidate flags and counters side by side, dropping a
 * candidate as soon as a byte breaks its rules. A fixed priority chain then picks the winner. Two
 * static fields computed once from the platform default bias that chain toward Shift_JIS and serve
 * as the last fallback.
 */
package app.decode;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.DecodeHintType;

/**
 * Utility class to guess the most likely charset of the given bytes.
 */
public final class CharsetDetector {

    /**
     * The final fallback when no candidate survives; it also makes SJIS preferred when the
     * platform default is SJIS or EUC_JP.
     */
    private static final String defaultCharset = Charset.defaultCharset().name();
    private static final boolean shiftJisOrEucJp =
            "SJIS".equalsIgnoreCase(defaultCharset) || "EUC_JP".equalsIgnoreCase(defaultCharset);

    /**
     * Guesses the encoding to use based on the bytes in the barcode.
     *
     * @param bytes raw bytes found in barcode
     * @param hints hints for detection
     * @return name of guessed encoding
     */
    public static String guessEncoding(byte[] bytes, Map<DecodeHintType, ?> hints) {
        if (hints != null) {
            DecodeHintType characterSetType = DecodeHintType.CHARACTER_SET;
            if (hints.containsKey(characterSetType)) {
                return hints.get(characterSetType).toString();
            }
        }
        return guessEncoding(bytes);
    }

    private static String guessEncoding(byte[] bytes) {
        int length = bytes.length;
        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisBytesLeft = 0;

        int sjisKatakanaChars = 0;
        int iso88591Chars = 0;
        byte currentByte;
        int currentUByte;

        int maxConsecutiveKatakatas = 0;
        int maxConsecutiveDoubleBytes = 0;
        int consecutiveKatakatas = 0;
        int consecutiveDoubleBytes = 0;

        // Requires at least four bytes, so input made only of the three marker bytes is not
        // flagged.
        boolean startBOM = length > 3 && bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB &&
                bytes[2] == (byte) 0xBF;


        // The scan stops early once all three candidates have been ruled out.
        for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8); i++) {

            currentByte = bytes[i];
            currentUByte = 0xFF & currentByte;

            // UTF-8 stuff
            if (canBeUTF8) {
                // A continuation byte is accepted on its high bit alone. An ASCII byte arriving
                // mid-sequence rules UTF-8 out.
                if (utf8BytesLeft > 0) {
                    if ((currentByte & 0x80) != 0) {
                        utf8BytesLeft--;
                    } else {
                        canBeUTF8 = false;
                    }
                } else if ((currentByte & 0x80) != 0) {
                    // The lead byte's high bits set how many continuation bytes follow: 110 gives
                    // one, 1110 two, 11110 three, and five leading ones are rejected. For example,
                    // 0xE2 starts with 1110, so it sets two pending bytes and counts a three-byte
                    // character. A lone 10 prefix as a lead is rejected.
                    if ((currentByte & 0x40) != 0) {
                        utf8BytesLeft++;
                        if ((currentByte & 0x20) == 0) {
                            utf2BytesChars++;
                        } else {
                            utf8BytesLeft++;
                            if ((currentByte & 0x10) == 0) {
                                utf3BytesChars++;
                            } else {
                                utf8BytesLeft++;
                                if ((currentByte & 0x08) == 0) {
                                    utf4BytesChars++;
                                } else {
                                    canBeUTF8 = false;
                                }
                            }
                        }
                    } else {
                        canBeUTF8 = false;
                    }
                }
            }

            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // Values 0x80 to 0x9F are C1 control codes and rule ISO-8859-1 out. The counter
                // tallies 0xA0 to 0xBF plus 0xD7 and 0xF7, which are symbols rather than letters.
                if (currentUByte > 0x7F && currentUByte < 0xA0) {
                    canBeISO88591 = false;
                } else if (currentUByte > 0x9F) {
                    if (currentUByte < 0xC0 || currentUByte == 0xD7 || currentUByte == 0xF7) {
                        iso88591Chars++;
                    }
                }
            }

            // Shift_JIS stuff
            if (canBeShiftJIS) {
                // A trail byte must lie in 0x40 to 0xFC and must not be 0x7F.
                if (sjisBytesLeft > 0) {
                    if (currentUByte < 0x40 || currentUByte == 0x7F || currentUByte > 0xFC) {
                        canBeShiftJIS = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if (currentUByte == 0x80 || currentUByte == 0xA0 || currentUByte > 0xEF) {
                    canBeShiftJIS = false;
                } else if (currentUByte > 0xA0 && currentUByte < 0xE0) {
                    sjisKatakanaChars++;
                    consecutiveKatakatas++;
                    if (consecutiveKatakatas > maxConsecutiveKatakatas) {
                        maxConsecutiveKatakatas = consecutiveKatakatas;
                    }
                    consecutiveDoubleBytes = 0;
                } else if (currentUByte > 0x7F) {
                    sjisBytesLeft++;
                    consecutiveDoubleBytes++;
                    if (consecutiveDoubleBytes > maxConsecutiveDoubleBytes) {
                        maxConsecutiveDoubleBytes = consecutiveDoubleBytes;
                    }
                    consecutiveKatakatas = 0;
                } else {
                    consecutiveKatakatas = 0;
                    consecutiveDoubleBytes = 0;
                }
            }
        }
        if (canBeUTF8 && utf8BytesLeft > 0) {
            canBeUTF8 = false;
        }
        if (canBeShiftJIS && sjisBytesLeft > 0) {
            canBeShiftJIS = false;
        }
        // A BOM or any multi-byte sequence makes valid UTF-8 the first choice
        if (canBeUTF8 && (startBOM || utf2BytesChars + utf3BytesChars + utf4BytesChars > 0))
            return "UTF8";

        // Three double-byte characters in a row, or three single-byte katakana in a row, are
        // enough for SJIS when it is still valid.
        if (canBeShiftJIS && (shiftJisOrEucJp || (maxConsecutiveDoubleBytes >= 3 || maxConsecutiveKatakatas >= 3))) {
            return "SJIS";
        } else if (canBeISO88591 && canBeShiftJIS) {
            // Exactly two consecutive katakana, or many high ISO-8859-1 characters, point to Shift_JIS
            if ((maxConsecutiveKatakatas == 2 && sjisKatakanaChars == 2) || iso88591Chars * 10 >= length) {
                // Example: 20 bytes containing 2 counted ISO symbols give 2 × 10 ≥ 20, so SJIS is
                // chosen.
                return "SJIS";
            }
            return "ISO8859_1";
        } else if (canBeISO88591) {
            return "ISO8859_1";
        } else if (canBeShiftJIS) {
            return "SJIS";
        } else if (canBeUTF8) {
            return "UTF8";
        }
        // Reached only when every candidate was ruled out, or when UTF-8 alone survives but saw no
        // multi-byte sequence and no byte order mark and the input is pure ASCII.
        return defaultCharset;
    }

}
