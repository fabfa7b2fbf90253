package com.opera.mini.android;

import android.view.View;

/** A view that shows what the application paints. */
public interface MiniViewInterface {
    View getView();

    void repaint();

    /** Repaints the rows top..bottom across the given width. */
    void repaint(int width, int height, int top, int bottom);

    /**
     * A view with no textures leaves this empty.
     */
    void syncTextures();

    void onPause();

    void onResume();
}
