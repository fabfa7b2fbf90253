/*
 * A three-line text page is served, one line only blanks, and Browser is started on it or on a
 * missing path. A loaded page must reach state 5, be ready and show ink in its first two 20-row
 * bands; a failed one must reach state 7 with a blank view.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.opera.mini.generic.LogicalDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


import proxy.ProxyServer;

/** The start: Browser loads a page through the proxy and shows it. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    private ProxyServer server;

    @Before
    public void serve() throws Exception {
        server = Launch.serve("Hello\nWorld\n   \n");
    }

    @After
    public void stop() throws Exception {
        server.close();
    }

    /** Rows of the browser view, below the title bar, that hold a dark pixel. */
    static int darkRows(Browser browser, Bitmap screen) {
        // The view's position in the window gives the first row to scan, so the title bar above it
        // is skipped.
        int[] at = new int[2];
        MiniView.instance.getLocationInWindow(at);
        int rows = 0;
        for (int y = at[1]; y < at[1] + MiniView.instance.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                // A blue channel under 0x80 counts as dark; the break counts each row at most
                // once.
                if ((screen.getPixel(x, y) & 0xff) < 0x80) {
                    rows++;
                    break;
                }
            }
        }
        return rows;
    }

    @Test
    public void showsTheLinesOfThePage() throws Exception {
        Browser browser = Launch.start(server.getPort(), "http://localhost/page.txt");
        // State 5 is what Connection.load sets after a page loads.
        assertEquals(5, LogicalDocument.currentPage.state);
        assertTrue(browser.application.isApplicationReady());
        assertNotNull(LogicalDocument.vm.find("postEvent", 57));
        Bitmap screen = Launch.screen(browser);
        int[] at = new int[2];
        MiniView.instance.getLocationInWindow(at);
        int lineOne = 0, lineTwo = 0;
        // Each of the first two 20-row bands, across 100 columns, must hold more than 20 dark
        // pixels.
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 100; x++) {
                lineOne += (screen.getPixel(x, at[1] + y) & 0xff) < 0x80 ? 1 : 0;
                lineTwo += (screen.getPixel(x, at[1] + 20 + y) & 0xff) < 0x80 ? 1 : 0;
            }
        }
        assertTrue("first line drawn", lineOne > 20);
        assertTrue("second line drawn", lineTwo > 20);
    }

    @Test
    public void aPageTheServerCannotGiveFails() throws Exception {
        Browser browser = Launch.start(server.getPort(), "http://localhost/missing.txt");
        // Connection.load sets state 7 when loading fails, and nothing may then be drawn.
        assertEquals(7, LogicalDocument.currentPage.state);
        assertEquals(0, darkRows(browser, Launch.screen(browser)));
    }
}
