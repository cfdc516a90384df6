package common;

import java.util.Arrays;

public class Base64 {

    private static final char[] ALPHABET = 
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int[] DECODE_TABLE = new int[256];

    static {
        Arrays.fill(DECODE_TABLE, -1);
        for (int i = 0, len = ALPHABET.length; i < len; ++i) {
            DECODE_TABLE[ALPHABET[i]] = i;
        }
        // '=' decodes as zero bits, so padding contributes nothing to the output bytes.
        DECODE_TABLE['='] = 0;
    }

    public static String encode(byte[] data, boolean breaks) {
        int len = data != null ? data.length : 0;
        if (len == 0) {
            return new String();
        }

        // Divide by 3 rounding up, then multiply by 4
        int resLen = ((len - 1) / 3 + 1) << 2;

        // Add space for line breaks: a CRLF after every 76 characters,
        // none at the end.
        int numBreaks = 0;
        if (breaks) {
            // For example, 152 characters have one line break inside them, which adds 2 bytes.
            numBreaks = ((resLen - 1) / 76) << 1;
        }
        resLen += numBreaks;

        byte[] res = new byte[resLen];

        // mask to get only the 6 bits we want: 0b111111
        final int SIXBITS = 0x3f;
        int i, x, y, j;
        int k = 0;

        // Encode 3 bytes at a time (24 bits -> 4 characters)
        int loopLen = len / 3 * 3;
        for (i = x = y = 0; x < loopLen;) {
            j = (data[x++] & 0xff) << 16 | (data[x++] & 0xff) << 8
                | data[x++] & 0xff;
            res[k++] = (byte) ALPHABET[j >>> 18 & SIXBITS];
            res[k++] = (byte) ALPHABET[j >>> 12 & SIXBITS];
            res[k++] = (byte) ALPHABET[j >>> 6 & SIXBITS];
            res[k++] = (byte) ALPHABET[j & SIXBITS];
            // Do not add a \r\n if we're at the last character
            if (breaks && (++y == (76 / 4)) && k < resLen - 2) {
                res[k++] = '\r';
                res[k++] = '\n';
                y = 0;
            }
        }

        // Add remaining bytes
        i = len - loopLen;
        if (i > 0) {
            // The one or two leftover bytes are packed into 18 bits. For a single 0xFF byte, j is
            // 0x3FC00, and j >> 12 gives 0x3F.
            j = (data[loopLen] & 0xff) << 10 | (i == 2 ? (data[len - 1] & 0xff) << 2 : 0);

            res[resLen - 4] = (byte) ALPHABET[j >> 12];
            res[resLen - 3] = (byte) ALPHABET[j >>> 6 & SIXBITS];

            // Pad with '=' for the missing characters
            res[resLen - 2] = (i == 2) ? (byte) ALPHABET[j & SIXBITS] : (byte) '=';
            res[resLen - 1] = '=';
        }

        return new String(res);
    }

    public static byte[] decode(String s) {
        // Calculate res len using String len, remove = plus get number of breaks
        int len = s.length();
        if (len == 0) {
            return new byte[0];
        }
        int addLen = 0;
        // Only trailing '=' characters are counted as padding, at most 2.
        if (s.charAt(len - 1) == '=') {
            if (s.charAt(len - 2) == '=') {
                addLen = 2;
            } else {
                addLen = 1;
            }
        }

        int resLen = len;
        int numBreaks = 0;
        if (len > 76) {
            // Line breaks are detected only as a CR at index 76, which assumes every line holds 76
            // characters plus CRLF.
            numBreaks = s.charAt(76) == '\r' ? (resLen / 78) << 1 : 0;
        }
        // For example, "QUI=" gives 4 * 6 >> 3 = 3, minus 1 pad, so 2 bytes.
        resLen = (resLen - numBreaks) * 6 >> 3;
        resLen -= addLen;

        byte[] res = new byte[resLen];

        // Decode 4 characters at a time (24 bits -> 3 bytes)
        int loopLen = resLen / 3 * 3;

        int i, x, j, idx;
        int y = 0;

        for (j = i = x = 0; x < loopLen;) {
            // Characters index a 256-entry table, so anything at or above 256 throws.
            j = DECODE_TABLE[s.charAt(i++)] << 18
                | DECODE_TABLE[s.charAt(i++)] << 12
                | DECODE_TABLE[s.charAt(i++)] << 6
                | DECODE_TABLE[s.charAt(i++)];
            res[x++] = (byte) (j >> 16);
            res[x++] = (byte) (j >> 8);
            res[x++] = (byte) j;

            // Skip the 2 characters of a line break
            if (numBreaks > 0) {
                // We have a line break this block if this is true
                if (++y == 19) {
                    i += 2;
                    y = 0;
                }
            }
        }

        // Decode remaining characters
        if (x < resLen) {
            idx = i;
            j = 0;
            // The tail characters fill j from bit 18 downward. The bytes are then read from bit 16
            // downward, as many as resLen still needs.
            while (i <= (len - 1 - addLen)) {
                j |= DECODE_TABLE[s.charAt(i++)] << (18 - (((i - idx) - 1) * 6));
            }

            i = 16;
            while (x < resLen) {
                res[x++] = (byte) (j >> i);
                i -= 8;
            }
        }

        return res;
    }
}
