package com.opera.mini.android;

import com.opera.mini.generic.ImageAdapter;

/** An image held as ARGB pixels, row by row; the native renderer draws into and from it. */
public final class AndroidImage implements ImageAdapter {
    /**
     * Pixel (x, y) is at y * width + x; the second constructor holds the given array itself.
     */
    public final int[] pixels;
    public final int width;
    public final int height;

    public AndroidImage(int width, int height) {
        // Every pixel starts at 0, transparent black.
        this(new int[width * height], width, height);
    }

    public AndroidImage(int[] pixels, int width, int height) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
