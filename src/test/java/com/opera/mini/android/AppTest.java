/*
 * Tests run against a ten-line text page that a local proxy serves and a started Browser loads
 * before each test; static state is reset afterwards. Some tests drive the application: invoke
 * codes, readiness, painting that runs out of time and a worker that waits for initialization, all
 * checked through the VM's recorded events and the dark rows on screen. The others draw into a
 * small white AndroidImage with AndroidGraphics and count or probe single pixels, indexed as y *
 * width + x.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.LogicalDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import proxy.ProxyServer;
import unnamed.DocumentWorker;

/** Application events, rendering, the workers and the graphics adapter. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The tests pass RGB colours without alpha to the drawing calls and expect these opaque values
     * in the pixels.
     */
    private static final int WHITE = 0xFFFFFFFF, RED = 0xFFFF0000, BLUE = 0xFF0000FF;
    private ProxyServer server;
    private Browser browser;
    private AndroidApplication app;

    @Before
    public void startBrowser() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            text.append("Line ").append(i).append('\n');
        }
        server = Launch.serve(text.toString());
        browser = Launch.start(server.getPort(), "http://localhost/page.txt");
        app = browser.application;
        // Startup posts its own events, so clearing them means each find below sees only what the
        // test itself caused.
        LogicalDocument.vm.events.clear();
    }

    @After
    public void stop() throws Exception {
        server.close();
        // These statics outlive a test, so values a test changes are put back for the next one.
        LogicalDocument.paintTimeLimit = 2000;
        AndroidNativeImage.renderingEnabled = true;
    }

    private int darkRows() {
        return BrowserTest.darkRows(browser, Launch.screen(browser));
    }

    @Test
    public void invokeHandsEventsOnWithItsSpecialCases() throws Throwable {
        app.invoke(30);
        assertNotNull(LogicalDocument.vm.find("event", 30));

        // Code -261 turns rendering off only once an interaction is queued.
        app.invoke(-261);
        assertTrue(AndroidNativeImage.renderingEnabled);
        app.interactionQueued = true;
        app.invoke(-261);
        assertFalse(AndroidNativeImage.renderingEnabled);
        // While rendering is off the screen keeps what was shown, even with no active document;
        // turning it back on blanks the view.
        int shown = darkRows();
        assertTrue(shown > 0);
        Object page = app.activeDocument;
        app.activeDocument = null;
        assertEquals(shown, darkRows());
        AndroidNativeImage.renderingEnabled = true;
        assertEquals(0, darkRows());
        app.activeDocument = page;

        // Codes -323 and -264 both clear the text-heavy flag.
        AndroidGraphics.currentPageIsTextHeavy = true;
        app.invoke(-323);
        assertFalse(AndroidGraphics.currentPageIsTextHeavy);
        AndroidGraphics.currentPageIsTextHeavy = true;
        app.invoke(-264);
        assertFalse(AndroidGraphics.currentPageIsTextHeavy);

        BreamVM vm = LogicalDocument.vm;
        LogicalDocument.vm = null;
        try {
            // With no VM, -272 must still pass, while -264 must throw a NullPointerException and
            // leave the flag cleared.
            app.invoke(-272);
            try {
                app.invoke(-264);
                fail();
            } catch (NullPointerException expected) {
                assertFalse(AndroidGraphics.currentPageIsTextHeavy);
            }
        } finally {
            LogicalDocument.vm = vm;
        }
    }

    @Test
    public void readyFollowsTheActivePage() {
        assertTrue(app.isApplicationReady());
        // Any state other than the loaded one, here 3, makes the application not ready.
        LogicalDocument.currentPage.setState(3);
        assertFalse(app.isApplicationReady());
    }

    @Test
    public void aPaintOutOfTimeIsContinued() throws Exception {
        // A negative limit stops the first paint before it draws anything, so the view starts
        // blank and must fill in from later main-looper turns; the loop polls up to 100 times, 20
        // ms apart.
        LogicalDocument.paintTimeLimit = -1;
        assertEquals(0, darkRows());
        int rows = 0;
        for (int i = 0; i < 100 && rows == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
            rows = darkRows();
        }
        assertTrue(rows > 100);
    }

    @Test
    public void aKeyWaitsForTheApplication() throws Exception {
        // The worker's key must not reach the VM until initialization is flagged; only then does a
        // task event 5 carrying "k" appear.
        LogicalDocument.initialized = false;
        DocumentWorker worker = new DocumentWorker("k");
        worker.start();
        Thread.sleep(300);
        assertTrue(LogicalDocument.vm.events.isEmpty());
        LogicalDocument.initialized = true;
        worker.join(2000);
        BreamVM.Event e = LogicalDocument.vm.find("task", 5);
        assertEquals("k", e.values[0]);
    }

    private static AndroidImage image(int w, int h) {
        AndroidImage image = new AndroidImage(w, h);
        java.util.Arrays.fill(image.pixels, WHITE);
        return image;
    }

    private static int count(AndroidImage image, int colour) {
        int n = 0;
        for (int p : image.pixels) {
            n += p == colour ? 1 : 0;
        }
        return n;
    }

    @Test
    public void clipBoundsDrawing() {
        AndroidImage image = image(20, 20);
        AndroidGraphics g = new AndroidGraphics(image);
        // Clip (0,0,10,10) intersected with (5,5,10,10) leaves (5,5,5,5), so a full fill paints 5
        // x 5 = 25 pixels starting at (5,5).
        g.setClip(0, 0, 10, 10);
        g.clipRect(5, 5, 10, 10);
        assertEquals(5, g.getClipWidth());
        g.fillRect(0, 0, 20, 20, 0xFF0000);
        assertEquals(25, count(image, RED));
        assertEquals(RED, image.pixels[5 * 20 + 5]);
        // A clip that no longer overlaps gives a width of 10 - 15 = -5, and nothing is drawn.
        g.clipRect(15, 15, 2, 2);
        assertTrue(g.getClipWidth() < 0);
        g.fillRect(0, 0, 20, 20, 0x0000FF);
        assertEquals(0, count(image, BLUE));
    }

    @Test
    public void textIsDrawnAtTheBaseline() {
        AndroidFont font = (AndroidFont) AndroidNativeImage.fonts[0];
        AndroidImage image = image(60, 40);
        AndroidGraphics g = new AndroidGraphics(image);
        // The y passed is the top of the text: the lowest dark row must lie within 2 rows above y
        // + baseline offset, and the highest below y.
        g.drawString("H", 2, 5, font, 0);
        int base = 5 + font.getBaselineOffset();
        int lowest = -1, highest = 40;
        for (int i = 0; i < image.pixels.length; i++) {
            // On a white background a blue channel under 0x80 marks ink.
            if ((image.pixels[i] & 0xff) < 0x80) {
                lowest = Math.max(lowest, i / 60);
                highest = Math.min(highest, i / 60);
            }
        }
        assertTrue(lowest >= base - 2 && lowest <= base);
        assertTrue(highest > 5);

        AndroidImage chars = image(60, 40);
        AndroidGraphics c = new AndroidGraphics(chars);
        // Offset 1 and length 1 select only 'H', so the pixels must equal those of
        // drawString("H").
        c.drawChars(new char[] {'x', 'H'}, 1, 1, 2, 5, font, 0);
        assertEquals(java.util.Arrays.toString(image.pixels), java.util.Arrays.toString(chars.pixels));
        AndroidImage one = image(60, 40);
        new AndroidGraphics(one).drawChar('H', 2, 5, font, 0);
        assertEquals(java.util.Arrays.toString(image.pixels), java.util.Arrays.toString(one.pixels));

        // Null or empty text, and a length of zero, must draw nothing.
        AndroidImage none = image(60, 40);
        AndroidGraphics n = new AndroidGraphics(none);
        n.drawString(null, 2, 5, font, 0);
        n.drawString("", 2, 5, font, 0);
        n.drawChars(null, 0, 1, 2, 5, font, 0);
        n.drawChars(new char[] {'H'}, 0, 0, 2, 5, font, 0);
        assertEquals(60 * 40, count(none, WHITE));
    }

    @Test
    public void smallCharsAreDrawnInTheirColour() {
        AndroidImage image = image(60, 40);
        new AndroidGraphics(image).drawSmallChars(0, new char[] {'H', 'H', 'H'}, 0, 3, 2, 2, 0x00FF00, false,
                0xFF0000, 0x0000FF, 1);
        // Only the first colour, green, may reach the pixels; the later red and blue arguments
        // must not.
        assertTrue(count(image, 0xFF00FF00) > 0);
        assertEquals(0, count(image, BLUE) + count(image, RED));
    }

    @Test
    public void shapesImagesAndRgbReachThePixels() {
        AndroidImage image = image(20, 20);
        AndroidGraphics g = new AndroidGraphics(image);
        // The diagonal from (0,0) to (9,9) covers 10 pixels, ending at (9,9).
        g.drawLine(0, 0, 9, 9, 0xFF0000);
        assertEquals(10, count(image, RED));
        assertEquals(RED, image.pixels[9 * 20 + 9]);
        g.drawRect(10, 10, 4, 4, 0x0000FF);
        assertEquals(16, count(image, BLUE));
        // Half-alpha blue over white keeps blue at 0xff and brings red to about 0xff / 2, within
        // 0x70 to 0x90.
        g.fillRectAlpha(0, 10, 2, 2, 0x800000FF);
        int blended = image.pixels[10 * 20];
        assertTrue((blended & 0xff) == 0xff && ((blended >> 16) & 0xff) > 0x70 && ((blended >> 16) & 0xff) < 0x90);
        // The gradient's first row takes the start colour, black.
        g.fillRectGradient(0, 15, 3, 5, 0x000000, 0xFFFFFF);
        assertEquals(0xFF000000, image.pixels[15 * 20]);
        assertEquals(WHITE, image.pixels[19 * 20]);
        // A full circle in the box at (14,0) sized 6 covers its centre (17,3) but not the box
        // corner (14,0).
        g.fillArc(14, 0, 6, 6, -90, 360, 0x00FF00);
        assertEquals(0xFF00FF00, image.pixels[3 * 20 + 17]);
        assertEquals(WHITE, image.pixels[14]);

        // The source is a 2 x 2 checker: red at (0,0) and (1,1), blue at (1,0) and (0,1).
        AndroidImage src = new AndroidImage(new int[] {RED, BLUE, BLUE, RED}, 2, 2);
        AndroidImage dst = image(8, 8);
        AndroidGraphics d = new AndroidGraphics(dst);
        d.drawImage(src, 0, 0);
        assertEquals(BLUE, dst.pixels[1]);
        // Tiling repeats the source every 2 pixels, so (2,4) maps to source (0,0), red.
        d.drawImageTiled(src, 0, 4, 4, 2, 0, 0);
        assertEquals(RED, dst.pixels[4 * 8 + 2]);
        // The assertions expect the source doubled into the 4 x 4 box: (5,1) is local (1,1), from
        // source (0,0), red, and (6,1) is local (2,1), from source (1,0), blue.
        d.drawImageTiledScaled(src, 4, 0, 4, 4, 0, 0, 4, 4, 0);
        assertEquals(RED, dst.pixels[8 + 5]);
        assertEquals(BLUE, dst.pixels[8 + 6]);
        // The 1 x 1 region is source (0,0); white at (7,6) shows only one pixel was drawn.
        d.drawRegion(src, 6, 6, 1, 1, 0);
        assertEquals(RED, dst.pixels[6 * 8 + 6]);
        assertEquals(WHITE, dst.pixels[6 * 8 + 7]);
        // Source (1,0), blue, repeated across 3 pixels from (0,7), reaches (2,7).
        d.drawImageRegionTiled(src, 1, 0, 1, 1, 3, 1, 0, 7);
        assertEquals(BLUE, dst.pixels[7 * 8 + 2]);
        d.drawImageRegionTiledScaled(src, 0, 1, 1, 1, 2, 1, 4, 7, 0, 0, 0);
        assertEquals(BLUE, dst.pixels[7 * 8 + 5]);
        // Offset 1 and scan length 3 read rows {RED, BLUE} from indices 1 to 2 and 4 to 5, placed
        // at (4,5) and (4,6).
        d.drawRGB(new int[] {0, RED, BLUE, 0, RED, BLUE}, 1, 3, 4, 5, 2, 2, false);
        assertEquals(RED, dst.pixels[5 * 8 + 4]);
        assertEquals(RED, dst.pixels[6 * 8 + 4]);
        assertEquals(BLUE, dst.pixels[6 * 8 + 5]);
    }
}
