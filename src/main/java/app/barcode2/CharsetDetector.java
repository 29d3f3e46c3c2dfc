package app.barcode2;

import java.nio.charset.Charset;
import java.util.Map;

import com.google.zxing.DecodeHintType;

/**
 * Guesses a charset name for raw bytes by running UTF-8, ISO-8859-1 and Shift_JIS validity checks
 * together in one pass.
 */
public final class CharsetDetector {

    private static final String DEFAULT_CHARSET = Charset.defaultCharset().name();
    /**
     * When the platform default is SJIS or EUC_JP, any input still valid as Shift_JIS is reported
     * as SJIS.
     */
    private static final boolean japaneseDefault = "SJIS".equalsIgnoreCase(DEFAULT_CHARSET) || "EUC_JP".equalsIgnoreCase(DEFAULT_CHARSET);

    /**
     * hints may be null, and a CHARACTER_SET hint wins outright. Returns names such as "UTF8",
     * "SJIS" or "ISO8859_1", falling back to the platform default.
     */
    public static String detectCharset(byte[] string, Map hints) {

        // Charset already given in the hints
        if ((hints != null) && hints.containsKey(DecodeHintType.CHARACTER_SET)) {
            return hints.get(DecodeHintType.CHARACTER_SET).toString();
        }

        int length = string.length;
        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        // Requires more than 3 bytes, so input that is only the BOM does not count as having one.
        boolean sawUTF8BOM = string.length > 3 && string[0] == (byte) 0xEF && string[1] == (byte) 0xBB && string[2] == (byte) 0xBF;
        int utf8BytesLeft = 0;
        int utf2BytesChars = 0;
        int utf3BytesChars = 0;
        int utf4BytesChars = 0;
        int sjisBytesLeft = 0;
        int sjisKatakanaChars = 0;
        int sjisCurKatakanaWordLength = 0;
        int sjisCurDoubleBytesWordLength = 0;
        int sjisMaxKatakanaWordLength = 0;
        int sjisMaxDoubleBytesWordLength = 0;
        int isoHighChars = 0;
        // Stops early once all three encodings are ruled out.
        for (int i = 0; i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8); i++) {

            int value = string[i] & 0xFF;

            // UTF-8 stuff
            if (canBeUTF8) {
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft--;
                    }
                } else if ((value & 0x80) != 0) {
                    // A byte of the form 10xxxxxx with no pending lead is a stray continuation.
                    // Leads 110, 1110 and 11110 expect 1, 2 and 3 more bytes, and 11111 is
                    // rejected.
                    if ((value & 0x40) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft++;
                        if ((value & 0x20) == 0) {
                            utf2BytesChars++;
                        } else {
                            utf8BytesLeft++;
                            if ((value & 0x10) == 0) {
                                utf3BytesChars++;
                            } else {
                                utf8BytesLeft++;
                                if ((value & 0x08) == 0) {
                                    utf4BytesChars++;
                                } else {
                                    canBeUTF8 = false;
                                }
                            }
                        }
                    }
                }
            }
            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // 0x80-0x9F are C1 control codes, taken as impossible here. isoHighChars counts
                // non-letter symbols only.
                if (value > 0x7F && value < 0xA0) {
                    canBeISO88591 = false;
                } else {
                    if (value > 0x9F &&
                            (value < 0xC0 || value == 0xD7 || value == 0xF7)) {
                        isoHighChars++;
                    }
                }
            }

            // Shift_JIS stuff
            if (canBeShiftJIS) {
                if (sjisBytesLeft > 0) {
                    if (value < 0x40 || value == 0x7F || value > 0xFC) {
                        canBeShiftJIS = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    canBeShiftJIS = false;
                } else if (value > 0xA0 && value < 0xE0) {
                    sjisKatakanaChars++;
                    sjisCurKatakanaWordLength++;
                    if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
                        sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
                    }
                    sjisCurDoubleBytesWordLength = 0;
                } else if (value >= 0x80) {
                    sjisBytesLeft++;
                    sjisCurDoubleBytesWordLength++;
                    if (sjisCurDoubleBytesWordLength > sjisMaxDoubleBytesWordLength) {
                        sjisMaxDoubleBytesWordLength = sjisCurDoubleBytesWordLength;
                    }
                    sjisCurKatakanaWordLength = 0;
                } else {
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength = 0;
                }
            }
        }
        // A multibyte sequence left unfinished at the end rules the encoding out.
        if (canBeUTF8 && utf8BytesLeft > 0) {
            canBeUTF8 = false;
        }
        if (canBeShiftJIS && sjisBytesLeft > 0) {
            canBeShiftJIS = false;
        }
        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (sawUTF8BOM || (utf2BytesChars + utf3BytesChars + utf4BytesChars) > 0)) {
            return "UTF8";
        }
        // Easy -- if assuming Shift_JIS, and no evidence it can't be, done
        if (canBeShiftJIS && (japaneseDefault || sjisMaxKatakanaWordLength >= 3 || sjisMaxDoubleBytesWordLength >= 3)) {
            return "SJIS";
        }
        // Distinguishing Shift_JIS and ISO-8859-1 can be a little tough for short words. The crude heuristic is:
        // - If we saw
        //   - only two consecutive katakana chars in the whole text, or
        //   - at least 10% of bytes that could be "upper" not-alphanumeric Latin1,
        // - then we conclude Shift_JIS, else ISO-8859-1
        if (canBeISO88591 && canBeShiftJIS) {
            // 50 bytes with 5 symbol bytes gives 5 * 10 >= 50, so SJIS.
            return (sjisMaxKatakanaWordLength == 2 && sjisKatakanaChars == 2) || isoHighChars * 10 >= length
                    ? "SJIS" : "ISO8859_1";
        }
        // Otherwise, try in order ISO-8859-1, Shift JIS, UTF-8 and fall back to default platform encoding
        if (canBeISO88591) {
            return "ISO8859_1";
        }
        if (canBeShiftJIS) {
            return "SJIS";
        }
        if (canBeUTF8) {
            return "UTF8";
        }
        // Otherwise, we take a wild guess with platform encoding
        return DEFAULT_CHARSET;
    }
}
