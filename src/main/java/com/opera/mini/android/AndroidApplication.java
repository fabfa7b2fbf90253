/*
 * An application-level document that hands setup and painting to native methods and sizes the
 * native image memory budgets from the screen. Loading the class runs the native static setup.
 * initialize then runs native setup with the data path, the superclass setup, and finally turns
 * native image rendering on. invoke passes each event to the superclass and then resets page
 * text-heaviness or drops errors for certain event codes. freeMemory sets the update flags of the
 * documents, asks the VM to release memory and runs the garbage collector.
 */
package com.opera.mini.android;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.GraphicsAdapter;
import com.opera.mini.generic.LogicalDocument;

public class AndroidApplication extends LogicalDocument
{
    static { nativeStaticInit(); }

    public AndroidApplication(LogicalDocument parent)
    {
        super(parent, 0);
        platformMode = 2;
        platformFlag = false;
    }

    @Override
    public final void initialize()
    {
        // The native side is given the data path before the superclass initializes, and rendering
        // is switched on only after that returns.
        nativeInit(AndroidUtils.dataPath);
        super.initialize();
        AndroidNativeImage.renderingEnabled = true;
    }

    private static native boolean nativeStaticInit();

    private native void nativeInit(String path);

    private native void nativePaint(BreamVM vm, GraphicsAdapter graphics,
                                    int transparency, int clipX, int clipY,
                                    int clipW, int clipH);

    @Override
    public void freeMemory(boolean paintedTaskActive)
    {
        // prepareFreeMemory runs only in the painted-task case, but finishFreeMemory always runs
        // at the end.
        if (paintedTaskActive) prepareFreeMemory();
        int size = documents.size();
        for (int j = 0; j < size; j++) {
            LogicalDocument ld = (LogicalDocument) documents.elementAt(j);
            // Background documents follow the flag, while the current document always gets false.
            if (ld != currentDocument) {
                ld.doc.setUpdating(paintedTaskActive);
            } else {
                ld.doc.setUpdating(false);
            }
        }
        vm.releaseMemory(paintedTaskActive ? 99 : 0);
        // Finalizers run between two collections so that objects they release can be reclaimed by
        // the second pass.
        System.gc();
        System.runFinalization();
        System.gc();
        finishFreeMemory();
    }


    @Override
    public final void paint(int trans)
    {
        // The clip is read from the graphics adapter on every call, so native painting follows the
        // latest setClip or clipRect.
        nativePaint(vm, graphics, trans,
                 graphics.getClipX(), graphics.getClipY(),
                 graphics.getClipWidth(), graphics.getClipHeight());
    }

    // Derives the image memory budgets from the screen size
    @Override
    public final void updateMemoryLimits(int width, int height)
    {
        // Multiplication binds before the shift, so 480x800 with factor 1 gives 1152000 >> 10 =
        // 1125 KB, or 1350 KB with the margin.
        int screenKb = width * height * 3 * AndroidNativeImage.colorDepthFactor >> 10;
        AndroidNativeImage.screenMemory = AndroidNativeImage.useMemoryMargin
                ? screenKb * 12 / 10 : screenKb;
        // Subtraction binds before the shift, so this is two thirds of the remaining memory in KB:
        // with 16777216 bytes and 1350 KB of screen it is (16777216 - 1382400) * 2 / 3072 = 10022,
        // with a reserve of 2004.
        AndroidNativeImage.imageCacheSize =
                (int) ((AndroidUtils.totalMemory - (AndroidNativeImage.screenMemory << 10) << 1) / 3072);
        AndroidNativeImage.imageCacheReserve = AndroidNativeImage.imageCacheSize / 5;
    }
    
    /**
     * doc arrives as an Object and must be a LogicalDocument, or the cast throws.
     */
    private static boolean paintOBMLDocument(GraphicsAdapter graphics, 
                                             Object doc, 
                                             int px, 
                                             int py, 
                                             int paintW) 
                                             throws Throwable{
        // The result of paint is inverted before it is returned.
        return !((LogicalDocument) doc).doc.paint(graphics, px, py,
                                                 paintW);
    }

    @Override
    public void invoke(int event) throws Throwable
    {
        // Catching the throwable lets the post-event switch run even when the superclass fails,
        // and the error is rethrown afterwards.
        Throwable ex = null;
        try{
            if (event == -261 && (interactionActive || interactionQueued)) {
                AndroidNativeImage.renderingEnabled = false;
            }
            super.invoke(event);
        }
        catch(Throwable t){
            ex = t;
        }
        switch (event) {
            case -323:
            case -264:
                AndroidGraphics.currentPageIsTextHeavy = false;
                AndroidGraphics.nativeResetPageHeaviness();
                break;
            case -272:
                // errors from this event are not rethrown
                ex = null;
                break;
        }
        if(ex != null)
            throw ex;
    }

    @Override
    public final boolean isApplicationReady()
    {
        return ((LogicalDocument)activeDocument).isReady();
    }

}
