/*
 * Declares the drawing operations that page painting calls on a target. In the callers shown,
 * MiniSWView sets the clip to the whole view before LogicalDocument.application.paint.
 * LogicalDocument highlights a selection with fillRect and frames the focused element with
 * drawRect. Colours pass as plain ints in the format the type comment gives. Text methods take a
 * FontAdapter, except drawSmallChars, which takes a font index.
 */
package com.opera.mini.generic;

/**
 * Drawing operations of a screen or an off-screen image; colours are 0xRRGGBB, or 0xAARRGGBB where
 * the operation takes alpha.
 */
public interface GraphicsAdapter {
    void drawLine(int x1, int y1, int x2, int y2, int rgb);

    void drawRect(int x, int y, int width, int height, int rgb);

    /**
     * Selection highlights come through here, one rectangle per line, in 0xB4D5FE.
     */
    void fillRect(int x, int y, int w, int h, int rgb);

    void fillRectAlpha(int x, int y, int w, int h, int rgb);

    void fillRectGradient(int x, int y, int w, int h, int rgb1, int rgb2);

    void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle, int rgb);

    void drawImage(ImageAdapter image, int x, int y);

    void drawImageTiled(ImageAdapter image, int x, int y, int w, int h, int offsetX, int offsetY);

    void drawImageTiledScaled(ImageAdapter image, int x, int y, int w, int h, int offsetX, int offsetY,
                              int scaleNum, int scaleDenom, int imgW);

    void drawRegion(ImageAdapter image, int x, int y, int w, int h, int trans);

    void drawImageRegionTiled(ImageAdapter image, int srcX, int srcY, int srcW, int srcH,
                              int scrW, int srcH1, int destX, int destY);

    void drawImageRegionTiledScaled(ImageAdapter image, int srcX, int srcY, int srcW, int srcH,
                                    int scrW, int srcH1, int destX, int destY,
                                    int scrW1, int srcH2, int imgW);

    void drawRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height,
                 boolean alpha);

    void drawChar(char character, int x, int y, FontAdapter f, int rgb);

    void drawChars(char[] data, int offset, int length, int x, int y, FontAdapter f, int rgb);

    void drawSmallChars(int fontIndex, char[] chars, int offset, int len, int x, int y, int rgb,
                        boolean isCssHlStyle, int boldColor, int normalRgb, int ulineRgb);

    void drawString(String str, int x, int y, FontAdapter f, int rgb);

    /**
     * MiniSWView calls this with the whole view before each application paint.
     */
    void setClip(int x, int y, int width, int height);

    void clipRect(int x, int y, int width, int height);

    int getClipX();

    int getClipY();

    int getClipWidth();

    int getClipHeight();
}
