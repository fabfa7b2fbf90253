package com.opera.bream.vm;

/** Byte and text helpers for the VM. */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Decodes len bytes of UTF-8 from src[off..off+len) into dst from dstOff.
     * A malformed or truncated sequence gives U+FFFD for its lead byte and
     * decoding goes on at the next byte. dst needs room for len chars.
     *
     * @return the number of chars written
     */
    public static int decodeUTF8(byte[] src, int off, char[] dst, int dstOff, int len) {
        int end = off + len;
        int d = dstOff;
        int i = off;
        while (i < end) {
            int b = src[i] & 0xFF;
            if (b < 0x80) {
                dst[d++] = (char) b;
                i++;
                continue;
            }
            int n;
            int cp;
            int min;
            // C0 and C1 are never valid leads: they could only start overlong two-byte forms.
            if (b >= 0xC2 && b <= 0xDF) {
                n = 1; cp = b & 0x1F; min = 0x80;
            } else if (b >= 0xE0 && b <= 0xEF) {
                n = 2; cp = b & 0x0F; min = 0x800;
            } else if (b >= 0xF0 && b <= 0xF4) {
                // Leads above F4 would give code points past U+10FFFF.
                n = 3; cp = b & 0x07; min = 0x10000;
            } else {
                dst[d++] = '\uFFFD';
                i++;
                continue;
            }
            // The lead byte and all n continuation bytes must lie before end; a sequence cut off
            // by end counts as malformed.
            boolean ok = i + n < end;
            for (int k = 1; ok && k <= n; k++) {
                int c = src[i + k] & 0xFF;
                if ((c & 0xC0) != 0x80) {
                    ok = false;
                } else {
                    cp = (cp << 6) | (c & 0x3F);
                }
            }
            // Rejects overlong forms (below min), values past U+10FFFF and surrogate code points.
            // Only the lead byte is used up, so the bytes after it are decoded on their own.
            if (!ok || cp < min || cp > 0x10FFFF || (cp >= 0xD800 && cp <= 0xDFFF)) {
                dst[d++] = '\uFFFD';
                i++;
            } else if (cp >= 0x10000) {
                dst[d++] = Character.highSurrogate(cp);
                dst[d++] = Character.lowSurrogate(cp);
                i += n + 1;
            } else {
                dst[d++] = (char) cp;
                i += n + 1;
            }
        }
        return d - dstOff;
    }
}
