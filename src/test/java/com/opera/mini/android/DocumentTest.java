/*
 * These Robolectric tests check how the browser handles response records, saved pages, images and
 * memory. Each test builds its record and page bytes with Pages and queues them on a Pages.Server
 * before Launch.start loads the page. It then inspects static state shared by LogicalDocument,
 * AndroidNativeImage and the VM's recorded events, where page state 5 means loaded and 7 means
 * failed. The image tests move the viewport and call commitInvalidation to start decodes. Because
 * decodes end on another thread, they poll memory usage or screen pixels with a bound instead of
 * asserting at once.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.Document;
import com.opera.mini.generic.LogicalDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import unnamed.DocumentWorker;

/** Response records, saved pages, images and memory, on pages loaded as the browser loads them. */
@RunWith(RobolectricTestRunner.class)
public class DocumentTest {
    /**
     * A new server is made before each test and closed after it, so responses queued by one test
     * are not served in the next.
     */
    private Pages.Server server;

    @Before
    public void serve() throws IOException {
        server = new Pages.Server();
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    /**
     * Appends one response after any already queued, then starts the browser at a fixed URL;
     * redirectsAndReusedRanges queues its redirect first, so that redirect answers the first
     * request.
     */
    private Browser load(byte[] records, byte[] doc) throws Exception {
        server.responses.add(Pages.response(records, doc));
        return Launch.start(server.port(), "http://localhost/p");
    }

    /**
     * Fails the test with the kind and code as its message when the VM holds no such event, so
     * callers can use the result without a null check.
     */
    private static BreamVM.Event event(String kind, int code) {
        BreamVM.Event e = LogicalDocument.vm.find(kind, code);
        assertNotNull(kind + " " + code, e);
        return e;
    }

    /** A read-only page with a viewport, a footer and one text element. */
    private static byte[] richPage() throws IOException {
        Pages p = Pages.page("", "http://localhost/p", 1, 40);
        p.writeByte(77);
        p.writeByte(86);
        p.u24(7).writeShort(1);
        p.writeShort(2);
        p.writeShort(3);
        p.writeByte(4);
        p.writeByte(77);
        p.writeByte(116);
        p.u24(2).writeShort(0);
        return p.text(0, 0, 40, 16, "Hello").bytes();
    }

    /**
     * Writes each value with Pages.writeUTF, one after another and in order, so a record's strings
     * can be built in one call.
     */
    private static byte[] utfs(String... values) throws IOException {
        Pages p = new Pages();
        for (String v : values) {
            p.writeUTF(v);
        }
        return p.bytes();
    }

    @Test
    public void recordsReachTheVmAndThePlatform() throws Exception {
        // A two-slot entry for the page URL must exist beforehand: the record 75 with flag 0 is
        // expected to put "res" into its slot 1.
        AndroidNativeImage.downloads.put("http://localhost/p", new Object[2]);
        Pages items = new Pages();
        items.writeByte(2);
        items.writeByte(2);
        items.writeShort(3);
        items.write("abc".getBytes());
        items.write(utfs("first", "second"));
        items.writeInt(7);
        items.writeByte(0);
        items.writeShort(0);
        items.write(utfs("", ""));
        items.writeInt(8);
        Pages pushed = new Pages();
        pushed.writeByte(4);
        pushed.writeShort(1);
        pushed.writeByte(4);
        pushed.writeInt(5);
        pushed.writeShort(0);
        pushed.writeUTF("http://up");
        // Three items whose values are kind + 10, which gives 13, 27 and 12; 27 is the skin id the
        // test later expects.
        for (int kind : new int[] {3, 17, 2}) {
            pushed.writeShort(1);
            pushed.writeByte(kind);
            pushed.writeInt(kind + 10);
            pushed.writeShort(1);
            pushed.writeByte(0);
        }
        Pages offer = new Pages();
        offer.write(utfs("http://t"));
        offer.writeLong(99);
        offer.write(utfs("label", "g"));
        offer.writeByte(2);
        offer.writeByte('o');
        offer.writeUTF("real");
        offer.writeByte('s');
        offer.writeUTF("sym");
        Pages message = new Pages();
        message.writeInt(12);
        message.writeByte(3);
        message.writeUTF("body");
        // One response carries every record type ahead of the page, so a single load covers them
        // all. The 108 payload 0, 0, 16, 146 makes 16 * 256 + 146 = 4242, the value the second
        // request must end with.
        Pages r = new Pages().record(35, items.bytes()).record(99, pushed.bytes())
                .record(43, new Pages().u24(77).bytes())
                .record(68, utfs("a", "b", "c")).record(78, utfs("1", "2", "3", "4", "5"))
                .record(80, utfs("1", "2", "3", "4", "5", "6")).record(70, offer.bytes())
                .record(72, utfs("w1", "w2", "http://s/?auth_server=A&x", "")).record(101, message.bytes())
                .record(75, cat(new byte[] {0}, utfs("res")))
                .record(75, cat(new byte[] {1}, utfs("r2"))).record(87, cat(utfs("", "", "user", "pass"), new byte[] {0}))
                .record(103, new byte[0]).record(108, new byte[] {0, 0, 16, (byte) 146}).record(111, new byte[] {0, 9})
                .record(112, utfs("http://cmd/")).record(102, new byte[0]).record(76, new byte[] {1, 0, 2});
        Browser browser = load(r.bytes(), richPage());
        // The page still ends loaded after all these records.
        assertEquals(5, LogicalDocument.currentPage.state);

        assertArrayEquals(new Object[] {7, 1, "first", "second"}, Arrays.copyOf(event("global", 18).values, 4));
        assertNotNull(event("discard", 0));
        assertEquals(8, event("discard", 0).id);
        assertArrayEquals(new Object[] {"http://up"}, event("global", 16).values);
        assertEquals(5, AndroidNativeImage.pendingId);
        assertTrue(AndroidNativeImage.features.contains("md"));
        assertEquals(12, event("global", 17).values[1]);
        assertArrayEquals(new Object[] {77}, event("global", 72).values);
        assertEquals(3, LogicalDocument.vm.snapshot().stream().filter(e -> e.code == 65).count());
        assertEquals("real", event("postEvent", 63).values[4]);
        assertEquals(99L, event("postEvent", 63).values[6]);
        assertArrayEquals(new Object[] {"A", "w1", "w2", "http://s/?auth_server=A&x"}, event("postEvent", 62).values);
        assertArrayEquals(new Object[] {"body", 12, 3}, event("postEvent", 56).values);
        assertEquals(1, LogicalDocument.vm.snapshot().stream().filter(e -> e.code == 19).count());
        for (int code : new int[] {57, 58, 59, 2}) {
            event("postEvent", code);
        }
        assertEquals("res", ((Object[]) AndroidNativeImage.downloads.get("http://localhost/p"))[1]);
        assertEquals(1, ((Object[]) AndroidNativeImage.downloads.get("r2"))[0]);
        assertEquals("pass", LogicalDocument.currentPage.doc.getSpecialName(1));
        assertEquals(9, LogicalDocument.currentPage.limit);
        assertEquals(2, LogicalDocument.currentPage.doc.activeIndex);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("http://cmd/", opened.getDataString());
        assertEquals(27, AndroidNativeImage.skinId);
        assertEquals(27, AndroidNativeImage.appliedSkin);

        // The second load has no records, so the resource 13, the skin id 27 and the 4242 in its
        // request can only come from what the first load kept.
        AndroidNativeImage.resources.clear();
        AndroidNativeImage.skinId = 0;
        server.responses.add(Pages.response(new byte[0], richPage()));
        Launch.start(server.port(), "http://localhost/p");
        assertNotNull(AndroidNativeImage.resources.get(13));
        assertEquals(27, AndroidNativeImage.skinId);
        assertTrue(server.requests.get(1).endsWith(" 4242"));
    }

    /**
     * Returns a followed by b; the tests use it to put a flag byte before UTF strings or after
     * them.
     */
    private static byte[] cat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    @Test
    public void redirectsAndReusedRanges() throws Exception {
        // Its only record 114 names the next URL and its document is empty. The page therefore
        // ends loaded at that URL, with the document from load's response.
        server.responses.add(Pages.response(new Pages().record(114, utfs("http://localhost/next")).bytes(), new byte[0]));
        byte[] doc = richPage();
        load(new byte[0], doc);
        LogicalDocument page = LogicalDocument.currentPage;
        assertEquals(5, page.state);
        assertEquals("http://localhost/next", page.getUrl());

        // Record 79 carries a zero short and the 24-bit values 0, 0 and 10, while the stream below
        // omits the first 10 document bytes. The load can only succeed if those 10 bytes come from
        // the previous document.
        Pages ranges = new Pages();
        ranges.writeShort(0);
        ranges.u24(0).u24(0).u24(10);
        ByteArrayOutputStream reused = new ByteArrayOutputStream();
        byte[] rest = Arrays.copyOfRange(doc, 10, doc.length);
        reused.write(Pages.response(new Pages().record(79, ranges.bytes()).bytes(), doc));
        byte[] response = reused.toByteArray();
        // the stream carries only the bytes that are not reused
        byte[] trimmed = cat(Arrays.copyOf(response, response.length - doc.length), rest);
        server.responses.add(trimmed);
        Document first = page.doc;
        // DocumentWorker reloads the page on its own thread; join waits at most five seconds,
        // after which the state is checked either way.
        DocumentWorker worker = new DocumentWorker(page);
        worker.start();
        worker.join(5000);
        assertEquals(5, page.state);
        // A successful reload replaces the Document object rather than refilling the old one.
        assertTrue(page.doc != first && page.doc.isLoaded());

        // The same ranges with the first value moved to doc.length: the whole document is sent
        // this time, yet the load must end in state 7.
        Pages bad = new Pages();
        bad.writeShort(0);
        bad.u24(doc.length).u24(0).u24(10);
        server.responses.add(Pages.response(new Pages().record(79, bad.bytes()).bytes(), doc));
        worker = new DocumentWorker(page);
        worker.start();
        worker.join(5000);
        assertEquals(7, page.state);
    }

    @Test
    public void savedPagesLoadAgain() throws Exception {
        load(new byte[0], richPage());
        LogicalDocument page = LogicalDocument.currentPage;
        // The id returned here is turned by storage.fileName into the name of the file loaded
        // below.
        int id = page.doc.generateId();
        assertTrue(id > 0);
        // Cleared so that the events checked next can only come from the reload.
        LogicalDocument.vm.events.clear();
        new Document(page, null, true).loadData(LogicalDocument.storage.fileName(id));
        assertEquals(5, page.state);
        for (int code : new int[] {57, 59, 2}) {
            event("postEvent", code);
        }
        // A name with no stored file fails the load.
        new Document(page, null, true).loadData("none");
        assertEquals(7, page.state);
        byte[] old = richPage();
        // Changing only the first byte of an otherwise valid page is enough for it to be refused.
        old[0] = 15;
        LogicalDocument.storage.saveFile(old, "old");
        new Document(page, null, true).loadData("old");
        assertEquals(7, page.state);

        final LogicalDocument files = LogicalDocument.storage;
        // For this load only, storage is swapped for a subclass whose first two loadFile calls
        // throw OutOfMemoryError and whose later calls go to the real storage.
        LogicalDocument.storage = new LogicalDocument(0, 0, 0, 0) {
            private int failures = 2;

            @Override
            public byte[] loadFile(String name) throws IOException {
                if (failures-- > 0) {
                    throw new OutOfMemoryError();
                }
                return files.loadFile(name);
            }
        };
        // The finally block puts the real storage back even if loadData throws, so later tests see
        // it.
        try {
            LogicalDocument.vm.events.clear();
            new Document(page, null, true).loadData(files.fileName(id));
        } finally {
            LogicalDocument.storage = files;
        }
        // After two failed reads the load still succeeds and posts exactly one global 53 event,
        // carrying 0.
        assertEquals(5, page.state);
        assertArrayEquals(new Object[] {0}, event("global", 53).values);
        assertEquals(1, LogicalDocument.vm.snapshot().stream().filter(e -> e.code == 53).count());
    }

    /**
     * A page with a 40x40 image element every 100 pixels down for each blob, with its size when sized,
     * else with its index as tint, so that each has a cache key of its own.
     */
    private static byte[] imagePage(boolean sized, byte[]... blobs) throws IOException {
        // The page is 100 * n - 60 high, so a single blob gives 40, the height of one element.
        Pages p = Pages.page("", "", 0, 100 * blobs.length - 60);
        // Assumes each element written in the loop takes 26 bytes and the trailing 83 byte with
        // its 24-bit length takes 4. With one blob, the first blob then starts at pos() + 30;
        // changing the element layout means changing 26.
        int blobAt = p.pos() + 26 * blobs.length + 4, length = 0;
        for (int i = 0; i < blobs.length; i++) {
            // The fill 0x0000FF is what pixelAfterDecode reads as 0xFF0000FF while the image has
            // not been drawn.
            p.bounded(73, 0, i == 0 ? 0 : 100, 40, 40, 0x0000FF).u24(blobAt).writeByte(1);
            p.write(sized ? new byte[] {122, 0, 4, 0, 16, 0, 16} : new byte[] {99, 0, 4, 0, 0, 0, (byte) i});
            // Each blob is stored after a two-byte length, hence the 2 added to both counters.
            blobAt += 2 + blobs[i].length;
            length += 2 + blobs[i].length;
        }
        p.writeByte(83);
        p.u24(length);
        for (byte[] blob : blobs) {
            p.writeShort(blob.length);
            p.write(blob);
        }
        return p.bytes();
    }

    private static byte[] redPng(int side) {
        return red(side, Bitmap.CompressFormat.PNG);
    }

    private static byte[] red(int side, Bitmap.CompressFormat format) {
        // A solid red square, so any decoded pixel reads 0xFFFF0000; quality 100 keeps JPEG output
        // close to that red.
        Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFFFF0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    /** The colour that the page shows at x, y once the decode has had time to end. */
    private static int pixelAfterDecode(Browser browser, int x, int y, int until) throws Exception {
        // Screen draws the whole decor view, so view coordinates are offset by the view's place in
        // the window. Polling lasts at most 50 * 20 ms. The last pixel read is returned even if it
        // never matched, so a failing assert shows the real colour.
        int[] at = new int[2];
        MiniView.instance.getLocationInWindow(at);
        int pixel = 0;
        for (int i = 0; i < 50 && pixel != until; i++) {
            Thread.sleep(20);
            pixel = Launch.screen(browser).getPixel(at[0] + x, at[1] + y);
        }
        return pixel;
    }

    @Test
    public void imagesAreDecodedKeptToTheLimitAndReleased() throws Exception {
        Browser browser = load(new byte[0], imagePage(false, redPng(4)));
        Document doc = LogicalDocument.currentPage.doc;
        // Before any viewport is set, only the element's blue fill shows.
        assertEquals(0xFF0000FF, pixelAfterDecode(browser, 20, 20, 0xFF0000FF));
        doc.setViewport(0, 0, 320, 400, 320, false, 0);
        doc.commitInvalidation();
        assertEquals(0xFFFF0000, pixelAfterDecode(browser, 20, 20, 0xFFFF0000));
        int used = doc.getMemoryUsage();
        // Moving the viewport to y 1000, away from the image, and ending the update frees the
        // decoded 4 by 4 image at 4 bytes per pixel, that is 64 bytes.
        doc.setViewport(0, 1000, 320, 400, 320, false, 0);
        doc.setUpdating(false);
        assertEquals(used - 4 * 4 * 4, doc.getMemoryUsage());

        load(new byte[0], imagePage(true, redPng(4)));
        doc = LogicalDocument.currentPage.doc;
        // With a 1024 limit the returned size is taken as the document's own memory. After the
        // sized image's commit posts event 61, usage must not rise above it.
        int own = doc.getSizeWithMemory(1 << 10);
        doc.setViewport(0, 0, 320, 400, 320, false, 0);
        LogicalDocument.vm.events.clear();
        doc.commitInvalidation();
        assertNotNull(event("postEvent", 61));
        assertEquals(own, doc.getMemoryUsage());
    }

    @Test
    public void sizedJpegsAreEstimatedFromTheirFrame() throws Exception {
        // no frame header: estimated as an unsized image is
        load(new byte[0], imagePage(true, new byte[] {-1, -40, -1, -39, 0, 0}));
        Document doc = LogicalDocument.currentPage.doc;
        // A large limit so that the decode is not held back by memory.
        doc.getSizeWithMemory(1 << 20);
        doc.setViewport(0, 0, 320, 400, 320, false, 0);
        doc.commitInvalidation();

        // 64 by 64 shown 16 wide and 32 high on a scaled page: subsampled by 2 for its width
        byte[] page = imagePage(true, red(64, Bitmap.CompressFormat.JPEG));
        // The same width of 800 as in backgroundDecodesKeepTheirOwnImages, high byte then low
        // byte: 800 >> 8 = 3 and (byte) 800 = 32.
        page[1] = 800 >> 8;
        page[2] = (byte) 800;
        int sizeAttribute = 0;
        // Scans for the first size attribute, whose bytes are 122, then 4 two bytes on, then 16
        // six bytes on. Only its height byte is changed, so the width stays 16.
        while (page[sizeAttribute] != 122 || page[sizeAttribute + 2] != 4 || page[sizeAttribute + 6] != 16) {
            sizeAttribute++;
        }
        page[sizeAttribute + 6] = 32; // shown height
        load(new byte[0], page);
        doc = LogicalDocument.currentPage.doc;
        int own = doc.getSizeWithMemory(1 << 10);
        // Raises the limit 12500 above the page's own size, leaving room for the decoded image to
        // be counted.
        doc.getSizeWithMemory(own + 12500);
        doc.setViewport(0, 0, 320, 400, 320, false, 0);
        doc.commitInvalidation();
        assertTrue(doc.getMemoryUsage() > own);
    }

    @Test
    public void backgroundDecodesKeepTheirOwnImages() throws Exception {
        byte[] page = imagePage(false, redPng(4), redPng(8));
        page[1] = 800 >> 8; // over twice the view's width, so that its images are decoded scaled
        page[2] = (byte) 800;
        load(new byte[0], page);
        Document doc = LogicalDocument.currentPage.doc;
        // Usage before any decode is the base that the decoded images add to.
        int scale = doc.getScale256(), expected = doc.getMemoryUsage();
        assertTrue(scale < 256);
        // a decode keeps its images only once it holds the document: both are queued meanwhile
        synchronized (doc) {
            doc.setViewport(0, 0, 320, 20, 320, false, 0);
            doc.commitInvalidation();
            doc.setViewport(0, 44, 320, 20, 320, false, 0);
            doc.commitInvalidation();
            // Holding the lock for 200 ms lets both decodes finish while neither can keep its
            // images yet.
            Thread.sleep(200);
        }
        for (int side : new int[] {4, 8}) {
            // Each image counts its full size and its scaled copy. For example, with a scale of
            // 128, side 8 gives 64 + 4 * 4 = 80 pixels, times bytesPerPixel.
            expected += (side * side + (side * scale >> 8) * (side * scale >> 8)) * AndroidNativeImage.bytesPerPixel;
        }
        for (int i = 0; i < 50 && doc.getMemoryUsage() != expected; i++) {
            Thread.sleep(20);
        }
        assertEquals(expected, doc.getMemoryUsage());
    }

    @Test
    public void aFailedDecodeIsRetriedThenGivenUp() throws Exception {
        // Five arbitrary bytes that no decoder takes as an image, so every decode attempt fails.
        Browser browser = load(new byte[0], imagePage(false, new byte[] {1, 2, 3, 4, 5}));
        Document doc = LogicalDocument.currentPage.doc;
        LogicalDocument.vm.events.clear();
        doc.setViewport(0, 0, 320, 400, 320, false, 0);
        doc.commitInvalidation();
        // Waits for the second retry, then 100 ms more, so that any retry beyond maxRetries would
        // be counted.
        for (int i = 0; i < 50 && LogicalDocument.vm.snapshot().stream().filter(e -> e.kind.equals("recoverMemory")).count() < 2; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        assertEquals(LogicalDocument.maxRetries, LogicalDocument.vm.snapshot().stream().filter(e -> e.kind.equals("recoverMemory")).count());
        // Once the retries are given up, the element keeps its fill colour.
        assertEquals(0xFF0000FF, pixelAfterDecode(browser, 20, 20, 0xFF0000FF));
    }

    @Test
    public void freeMemoryReleasesEveryPage() throws Exception {
        Browser browser = load(new byte[0], imagePage(false, redPng(4)));
        LogicalDocument page = LogicalDocument.currentPage;
        page.doc.setViewport(0, 0, 320, 400, 320, false, 0);
        page.doc.commitInvalidation();
        pixelAfterDecode(browser, 20, 20, 0xFFFF0000);
        int used = page.doc.getMemoryUsage();
        // While a document is current, freeMemory(true) keeps its images and posts releaseMemory
        // with code 99.
        browser.application.freeMemory(true);
        assertEquals(used, page.doc.getMemoryUsage());
        assertEquals(99, event("releaseMemory", 99).code);
        // With no current document, freeMemory(false) posts releaseMemory 0 and still keeps the
        // images; freeMemory(true) then frees the 64 bytes of the 4 by 4 image.
        browser.application.currentDocument = null;
        browser.application.freeMemory(false);
        assertNotNull(event("releaseMemory", 0));
        assertEquals(used, page.doc.getMemoryUsage());
        browser.application.freeMemory(true);
        assertEquals(used - 4 * 4 * 4, page.doc.getMemoryUsage());
        assertTrue(AndroidNativeImage.renderingEnabled);
    }
}
