/*
 * Encodes char arrays that carry one byte per char into padded Base64 text, written into a buffer
 * the caller sizes. encodedLength gives the size to allocate before calling encode.
 */
package app.support;

/**
 * Standard Base64 (RFC 4648 alphabet, '=' padding, no line breaks) over char arrays whose chars
 * each carry one byte. Only the low 8 bits of each input char are used, so a sign-extended byte
 * cast to char encodes as that byte.
 */
public final class Base642 {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    private Base642() {}

    /** Padded length for byteCount input bytes: 4 * ceil(byteCount / 3). 10 bytes give 16. */
    public static int encodedLength(int byteCount) {
        return ((byteCount + 2) / 3) * 4;
    }

    /** Encodes in into out; out must hold at least encodedLength(in.length) chars. */
    public static void encode(char[] out, char[] in) {
        int o = 0;
        // Each pass reads three input bytes and writes four chars. A missing byte reads as 0, so
        // its bits leave the last sextets clean. The two bytes 0x4D 0x61 give T, W, E and one '='.
        for (int i = 0; i < in.length; i += 3) {
            int b0 = in[i] & 0xFF;
            int b1 = (i + 1 < in.length) ? in[i + 1] & 0xFF : 0;
            int b2 = (i + 2 < in.length) ? in[i + 2] & 0xFF : 0;
            out[o++] = ALPHABET[b0 >> 2];
            out[o++] = ALPHABET[((b0 & 0x03) << 4) | (b1 >> 4)];
            out[o++] = (i + 1 < in.length) ? ALPHABET[((b1 & 0x0F) << 2) | (b2 >> 6)] : '=';
            out[o++] = (i + 2 < in.length) ? ALPHABET[b2 & 0x3F] : '=';
        }
    }
}
