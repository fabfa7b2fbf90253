/*
 * Shows the application's frames by painting them in software. On each draw it keeps an
 * AndroidImage, its AndroidGraphics and a Bitmap, all sized to the view, and lets the application
 * paint into the image. It then copies the pixels to the bitmap and draws the bitmap. Repaint
 * requests go through postInvalidate, which may be called from any thread.
 */
package com.opera.mini.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.opera.mini.generic.LogicalDocument;

/** The software view: the application paints into an AndroidImage, which this view shows. */
public final class MiniSWView extends View implements MiniViewInterface {
    private final MiniView miniView;
    private AndroidImage image;
    private AndroidGraphics graphics;
    private Bitmap bitmap;
    private boolean paused;

    public MiniSWView(Context context, MiniView miniView) {
        super(context);
        this.miniView = miniView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // Before layout the size is zero, and createBitmap rejects a zero size.
        if (w <= 0 || h <= 0) {
            return;
        }
        // All three are rebuilt together only when the size changes; a new image starts with all
        // pixels zero.
        if (image == null || image.width != w || image.height != h) {
            image = new AndroidImage(w, h);
            graphics = new AndroidGraphics(image);
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        LogicalDocument application = LogicalDocument.application;
        // When painting is skipped, the old bitmap is drawn again, so the last frame stays on
        // screen.
        if (AndroidNativeImage.renderingEnabled && !paused && application != null) {
            application.graphics = graphics;
            graphics.setClip(0, 0, w, h);
            application.paint(0);
            // The stride is w because the image stores its rows packed one after another.
            bitmap.setPixels(image.pixels, 0, w, 0, 0, w, h);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        miniView.notifyReady();
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void repaint() {
        postInvalidate();
    }

    @Override
    public void repaint(int width, int height, int top, int bottom) {
        // Invalidates columns 0 to width and rows top to bottom; height is not used.
        postInvalidate(0, top, width, bottom);
    }

    @Override
    public void syncTextures() {
    }

    @Override
    public void onPause() {
        paused = true;
    }

    @Override
    public void onResume() {
        paused = false;
        // Posts an invalidate so that painting starts again at once.
        postInvalidate();
    }
}
