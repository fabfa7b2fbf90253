/*
 * Holds platform state and helpers as statics that the view, the pages and LogicalDocument read
 * and write directly. Text measuring goes through fonts, which Browser.onCreate fills with a
 * single AndroidFont, so charsWidth and fontHeight work only after that and only with AndroidFont
 * entries. A static block builds two lookup tables from Unicode NFKC normalization when the class
 * loads. LogicalDocument.saveSettings writes the server-pushed items to disk, and loadSettings
 * reads them back through the same store methods. Input values for an event are collected by
 * calling clearInput first, then addInput.
 */
package com.opera.mini.android;

import com.opera.mini.generic.FontAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Static platform support: geometry, text measuring, memory figures, server-pushed items and the
 * record of the last input event.
 */
public final class AndroidNativeImage {
    private AndroidNativeImage() {
    }

    // Geometry ---------------------------------------------------------------

    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges are half-open, so rectangles that only touch do not intersect: with x1 = 0, w1 =
        // 10 and x2 = 10, the test 10 < 10 fails. A zero width or height never intersects.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public static int clamp(int value, int min, int max) {
        // When min exceeds max, min wins: clamp(5, 8, 3) gives min(5, 3) = 3, then max(8, 3) = 8.
        return Math.max(min, Math.min(value, max));
    }

    // Text -------------------------------------------------------------------

    public static FontAdapter[] fonts = new FontAdapter[0];
    public static char passwordChar = '*';

    /** Base letter (less 0x600) of each Arabic presentation form U+FE80..U+FEF4. */
    public static final byte[] arabicForms = new byte[0xFEF5 - 0xFE80];
    /** Alef (less 0x600) of each lam-alef ligature U+FEF5..U+FEFC. */
    public static final byte[] lamAlefForms = new byte[0xFEFD - 0xFEF5];

    static {
        // NFKC maps each presentation form to its base letter, and each lam-alef ligature to lam
        // followed by alef.
        for (int c = 0xFE80; c < 0xFEFD; c++) {
            String base = Normalizer.normalize(String.valueOf((char) c), Normalizer.Form.NFKC);
            if (c < 0xFEF5) {
                // The cast keeps only the low 8 bits of the offset from 0x600.
                arabicForms[c - 0xFE80] = (byte) (base.charAt(0) - 0x600);
            } else {
                // charAt(1) is the alef, because the lam comes first in the normalized pair.
                lamAlefForms[c - 0xFEF5] = (byte) (base.charAt(1) - 0x600);
            }
        }
    }

    public static int charsWidth(int font, char[] chars, int offset, int length) {
        // The width is rounded up, so a fractional width of 10.2 counts as 11.
        return (int) Math.ceil(((AndroidFont) fonts[font]).getPaint().measureText(chars, offset, length));
    }

    public static int fontHeight(int font) {
        return ((AndroidFont) fonts[font]).getHeight();
    }

    public static boolean isRightToLeft(char c) {
        // Only a single char is tested, so a code point above U+FFFF, which arrives as two
        // surrogates, never counts as right-to-left.
        return (c >= 0x0590 && c < 0x0900) || (c >= 0xFB1D && c < 0xFE00) || (c >= 0xFE70 && c < 0xFF00);
    }

    public static boolean isHighSurrogate(char c) {
        return Character.isHighSurrogate(c);
    }

    public static boolean isLowSurrogate(char c) {
        return Character.isLowSurrogate(c);
    }

    /** Form names and values travel to and from the script URL-encoded. */
    public static String encodeFormString(String s) {
        try {
            // UTF-8 is always supported by Java, so the exception is not expected. URLEncoder
            // turns a space into '+'.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decodeFormString(String s) {
        try {
            // URLDecoder turns '+' back into a space, and a malformed % escape throws
            // IllegalArgumentException, which is not caught here.
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean isValidUtf8(byte[] data, int offset, int length) {
        try {
            // A new decoder reports malformed or truncated input by throwing, since its default
            // action is REPORT. A fresh one is made for each call because decoders keep state.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, offset, length));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }

    public static void skip(InputStream in, long n) throws IOException {
        // Reading byte by byte avoids InputStream.skip, which may skip fewer bytes than asked. A
        // count of zero or less reads nothing.
        while (n > 0) {
            if (in.read() < 0) {
                throw new IOException("Unexpected end of stream");
            }
            n--;
        }
    }

    /** Seconds since the epoch. */
    public static int getTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    // Memory -----------------------------------------------------------------

    public static int bytesPerPixel = 4;
    public static int colorDepthFactor = 1;
    public static boolean useMemoryMargin;
    /** KB */
    public static int screenMemory;
    /** KB */
    public static int imageCacheSize;
    /** KB */
    public static int imageCacheReserve;
    public static boolean countDocumentMemory = true;
    public static boolean noSubsampling;
    public static int estimateWidth, estimateHeight;

    // State ------------------------------------------------------------------

    public static boolean renderingEnabled;
    /** No page loads while data is unavailable. */
    public static boolean dataAvailable = true;
    public static boolean ready;
    public static boolean documentFlag;

    public static void setDataAvailable(boolean available) {
        dataAvailable = available;
    }

    public static void setReady(boolean isReady) {
        ready = isReady;
    }

    // Items pushed by the server, kept by LogicalDocument.saveSettings --------

    public static Hashtable resources = new Hashtable();
    public static int skinId;
    public static byte[] skin;
    public static int appliedSkin;
    public static int pendingId;
    public static String pendingUrl;
    public static Vector features = new Vector();
    /** Key of a download: {state, resume token}. */
    public static Hashtable downloads = new Hashtable();

    /**
     * A later resource with the same id replaces the earlier one.
     */
    public static void storeResource(int id, byte[] data) {
        resources.put(Integer.valueOf(id), data);
    }

    /**
     * Only records the skin. Applying it is a separate call to applySkin, which loadSettings makes
     * after this one.
     */
    public static void storeSkin(int id, byte[] data) {
        skinId = id;
        skin = data;
    }

    public static void applySkin(int id) {
        appliedSkin = id;
    }

    public static void notifyFeature(String name) {
        // Each name is kept once, in the order first seen, so saveSettings writes no duplicates.
        if (!features.contains(name)) {
            features.addElement(name);
        }
    }

    public static void updateDownload(int state, String resume, boolean fromServer) {
        // Entries are keyed by the resume token, so a later update for the same token replaces the
        // earlier one.
        downloads.put(resume, new Object[] {Integer.valueOf(state), resume, Boolean.valueOf(fromServer)});
    }

    // Input record, written before every input event --------------------------

    public static int inputType;
    public static int inputCount;
    /**
     * Holds at most four values between calls to clearInput; a fifth addInput throws
     * ArrayIndexOutOfBoundsException.
     */
    public static int[] input = new int[4];

    public static void clearInput() {
        // Only the count is reset: old values stay in the array but lie past inputCount.
        inputCount = 0;
    }

    public static void addInput(int value) {
        input[inputCount++] = value;
    }

    public static void setInputType(int type) {
        inputType = type;
    }
}
