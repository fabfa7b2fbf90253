/*
 * A graphics adapter that draws onto an AndroidImage, mostly through native methods, with Java
 * handling text dispatch and clip tracking. Text in a font that uses system rendering is drawn
 * with Android's TextPaint into a temporary bitmap and then copied through drawRGB. Other text
 * goes to the native string or chars calls. A static text-heavy flag is set by the native callback
 * setPageHeaviness and cleared by AndroidApplication.invoke. drawSmallChars reads it to choose the
 * bold color. The clip rectangle starts at the origin with the target's size, and only setClip
 * changes it.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import com.opera.mini.generic.FontAdapter;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.ImageAdapter;

import java.nio.IntBuffer;

public class AndroidGraphics implements GraphicsAdapter
{
    static { nativeStaticInit(); }
    
    /**
     * This flag is static, so it is shared by every instance and describes the current page, not
     * one target.
     */
    public static boolean currentPageIsTextHeavy = false;

    /**
     * The clip rectangle, kept only in Java; the native calls do not receive it.
     */
    private int cx, cy, cw, ch;
    private AndroidImage target;

    // Shared buffer for drawChar
    private static char[] singleChar = new char[1];

    public AndroidGraphics(AndroidImage target)
    {
        this.target = target;
        this.cw = target.getWidth();
        this.ch = target.getHeight();
    }
    
    /**
     * When string is non-null it is drawn and chars, offset and len are ignored; otherwise the
     * char range is drawn.
     */
    private void drawText(String string, char[] chars, int offset, int len, int x, int y,
                          FontAdapter f, int rgb)
    {
        if (((AndroidFont)f).useSystemRendering()) {
            TextPaint paint = ((AndroidFont)f).getPaint();
            paint.setColor(rgb);
            // setColor also takes the alpha from the top byte of rgb, so this forces the text to
            // be fully opaque.
            paint.setAlpha(255);
            paint.setDither(false);
            paint.setTextAlign(Paint.Align.LEFT);
            // Bounds are relative to the baseline origin, so top is usually negative for glyphs
            // above the baseline.
            Rect bounds = new Rect();
            if (string != null) { 
                paint.getTextBounds(string,0,string.length(),bounds);
            } else {
                paint.getTextBounds(chars,offset,len,bounds);
            }
            // A run of only whitespace has empty bounds and draws nothing; createBitmap would throw
            // on zero width or height.
            if (bounds.isEmpty()) {
                return;
            }
            Bitmap bmp = Bitmap.createBitmap(bounds.width(),
                                             bounds.height(),
                                             Bitmap.Config.ARGB_8888);
            Canvas cnv = new Canvas(bmp);
            if (string != null) {
                // Drawing at minus left and minus top moves the ink so that its bounding box
                // starts at the bitmap's corner.
                cnv.drawText(string, -bounds.left, -bounds.top, paint);
            } else {
                cnv.drawText(chars,offset,len,-bounds.left,-bounds.top,paint);
            }
            // With ARGB_8888 each pixel fills one int, so the buffer needs exactly width times
            // height entries.
            int[] cbuff = new int[bounds.width()*bounds.height()];
            IntBuffer ib = IntBuffer.wrap(cbuff);
            bmp.copyPixelsToBuffer(ib);
            // y is treated as the top of the line. With y 100, a baseline offset of 14 and a
            // bounds top of -12, the bitmap lands at y 102. Passing alpha true lets the
            // transparent background blend.
            drawRGB(cbuff, 0, bounds.width(), x+bounds.left,
                    y + ((AndroidFont)f).getBaselineOffset() + bounds.top, 
                    bounds.width(), bounds.height(), true);
        }
        else {
            if (string != null) {
                nativeDrawString(string, x,y,f,rgb);
            } else {
                nativeDrawChars(chars,offset,len,x,y,f,rgb);
            }
        }
    }
    
    public native void nativeDrawString(String str, int x, int y, 
                                         FontAdapter f, int rgb);
    
    public native void nativeDrawChars(char[] data, int offset, int length,
                                        int x, int y, FontAdapter f, int rgb);
    
    private static native void nativeStaticInit();

    // called by the native part to mark the current page as text heavy
    private static void setPageHeaviness() {
        currentPageIsTextHeavy = true;
    }
    
    public static native void nativeResetPageHeaviness();
    
    public static native void clearFontData();
    
    public static native void slimOutFontData();
    
    // GraphicsAdapter --------------------------------------------------------

    @Override
    public native void drawLine(int x1, int y1, int x2, int y2, int rgb);
    
    @Override
    public native void drawRect(int x, int y, int width, int height, int rgb);
    
    @Override
    public native void fillRect(int x, int y, int w, int h, int rgb);
    
    @Override
    public native void fillRectAlpha(int x, int y, int w, int h, int rgb);
    
    @Override
    public native void fillRectGradient(int x, int y, int w, int h, 
                                        int rgb1, int rgb2);
    
    @Override
    public native void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle, 
                               int rgb);
    
    @Override
    public native void drawImage(ImageAdapter image, int x, int y);
    
    @Override
    public native void drawImageTiled(ImageAdapter image, int x, int y, int w, 
                                      int h, int offsetX, int offsetY);
    
    @Override
    public native void drawImageTiledScaled(ImageAdapter image, 
                                            int x, int y, int w, int h, 
                                            int offsetX, int offsetY, 
                                            int scaleNum, int scaleDenom, 
                                            int imgW);
    
    @Override
    public native void drawRegion(ImageAdapter image, int x, int y, int w, 
                                  int h, int trans);
    
    @Override
    public native void drawImageRegionTiled(ImageAdapter image,
                                            int srcX, int srcY, 
                                            int srcW, int srcH, 
                                            int scrW, int srcH1, 
                                            int destX, int destY);
    
    @Override
    public native void drawImageRegionTiledScaled(ImageAdapter image, 
                                                  int srcX, int srcY, 
                                                  int srcW, int srcH, 
                                                  int scrW, int srcH1, 
                                                  int destX, int destY, 
                                                  int scrW1, int srcH2, 
                                                  int imgW);
    
    @Override
    public native void drawRGB(int[] rgbData, int offset, 
                               int scanlength, int x, int y,
                               int width, int height, boolean alpha);
    
    @Override
    public void drawChar(char character, int x, int y, FontAdapter f, int rgb)
    {
        // The one-element buffer is static and reused on every call to avoid allocating an array
        // for each character.
        singleChar[0] = character;
        drawChars(singleChar,0,1,x,y,f,rgb);
    }
    
    @Override
    public void drawChars(char[] data, int offset, int length, 
                          int x, int y, FontAdapter f, int rgb)
    {
        // Only a null array and non-positive lengths are rejected here; offset is not checked
        // against the array.
        if (data == null || length <= 0)
            return;
        drawText(null,data,offset,length,x,y,f,rgb);
    }
    
    public native void drawChars2(char[] data, int offset, int len, int x,
                                  int y, int rgb, 
                                  FontAdapter font, int boldRgb,
                                  int normalRgb, int ulineRgb);
    
    @Override
    public void drawSmallChars(int fontIndex, char[] chars, int offset, 
                               int len, int x, int y, int rgb, 
                               boolean isCssHlStyle, int boldColor,
                               int normalRgb, int ulineRgb)
    {
        // fontIndex indexes the static font table directly, so an index out of range throws.
        FontAdapter font 
            = AndroidNativeImage.fonts[fontIndex];
        // When normal and underline colors match, the text is drawn once in rgb and the bold color
        // and isCssHlStyle are not used.
        if (normalRgb != ulineRgb) {
            int boldRgb = boldColor;
            // The separate bold color is used only on text-heavy pages; elsewhere bold text takes
            // the normal color.
            if (!currentPageIsTextHeavy)
                boldRgb = normalRgb;
            drawChars2(chars, offset, len, x, y, rgb,
                       font, boldRgb, normalRgb, ulineRgb);
        } else {
            drawChars(chars, offset, len, x, y, font, rgb);
        }
    }
    
    @Override
    public void drawString(String str, int x, int y, FontAdapter f, int rgb)
    {
        if (str == null || str.length() <= 0)
            return;
        drawText(str, null, 0, 0, x, y, f, rgb);
    }
    
    /**
     * This replaces the clip outright, with no intersection against the old one.
     */
    @Override
    public void setClip(int x, int y, int width, int height)
    {
        cx = x;
        cy = y;
        cw = width;
        ch = height;
    }
    
    @Override
    public void clipRect(int x, int y, int width, int height)
    {
        // This stores the intersection: a clip of (0,0,100,100) with (50,60,100,100) gives
        // (50,60,50,40). Disjoint rectangles give zero or negative sizes, which are stored without
        // clamping.
        int cx = Math.max(this.cx, x);
        int cy = Math.max(this.cy, y);
        int cw = Math.min(this.cx+this.cw, x+width) - cx;
        int ch = Math.min(this.cy+this.ch, y+height) - cy;
        setClip(cx, cy, cw, ch);
    }
    
    @Override
    public int getClipX() { return cx; }
    @Override
    public int getClipY() { return cy; }
    @Override
    public int getClipWidth() { return cw; }
    @Override
    public int getClipHeight() { return ch; }
    
}
