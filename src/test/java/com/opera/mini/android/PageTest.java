/*
 * Loads one page built byte by byte, served through a local server, and checks find in page, form
 * controls, link and area lookups and caret movement against it. build writes the page with Pages
 * and records each element's byte offset in at, so the tests can refer to elements by offset.
 * Before each test, load queues the response, starts the browser and seeds the form values carried
 * over from an earlier page. The tests call Document, LogicalDocument and TextPosition directly
 * and check their return values, the events recorded by the BreamVM stub and pixel colours in
 * screenshots. Every expected coordinate refers to build's layout: text rows at y 0, 20 and 40,
 * and inputs from y 60 down to 180.
 */
package com.opera.mini.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.generic.Document;
import com.opera.mini.generic.LogicalDocument;
import com.opera.mini.generic.TextPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

/** Find in page, forms, links and the text caret on a loaded page. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    /** Offsets of the elements and records of the page, in the order they are written. */
    private static final int T1 = 0, T2 = 1, T3 = 2, T4 = 3, TEXT = 4, PASS = 5, CHECK = 6, RADIO = 7, SELECT = 8,
            AREA = 9, FILE = 10, LINK = 11, ANCHOR = 12, IMAGE = 13, MAP = 14, SUBMIT = 15, FIELDS = 16;
    /**
     * build fills slots 0 to 22, indexed by the constants above; FIELDS + i covers the seven field
     * records.
     */
    private final int[] at = new int[24];
    private Pages.Server server;
    private Browser browser;
    private Document doc;
    private LogicalDocument page;
    private BreamVM vm;

    /**
     * Runs twice. The first call passes zeros, learns the offsets, then calls itself with the LINK
     * and last field record offsets and the option list offset. Every value is written at a fixed
     * width (u24), so both passes lay out the same bytes and at ends with the same offsets.
     */
    private byte[] build(int linkListStart, int linkListEnd, int options) throws IOException {
        Pages p = Pages.page("http://e.com/", "\0p", 0, 300);
        p.write(new byte[] {77, 84, 0, 0, 12, 0, 0, 0, 0, 0, 10, 0, 0, 50, 0, 0, 30});
        p.writeByte(76);
        // In the first pass both link list bounds are 0. In the second they are at[LINK] and
        // at[FIELDS + 6].
        p.u24(0).u24(linkListStart).u24(linkListEnd);
        int[][] boxes = {{0, 0, 40, 20}, {50, 0, 50, 20}, {0, 20, 100, 20}, {0, 40, 100, 20}};
        String[] texts = {"Hello", "world", "Hello again", "\u0628\u0627\u0628"};
        int x = 0, y = 0;
        for (int i = 0; i < 4; i++) {
            at[i] = p.pos();
            // Positions are relative to the previous element: T2 at (50, 0) after T1 gives dx 50,
            // dy 0, and T3 at (0, 20) gives dx -50, dy 20.
            p.text(boxes[i][0] - x, boxes[i][1] - y, boxes[i][2], boxes[i][3], texts[i]);
            x = boxes[i][0];
            y = boxes[i][1];
        }
        // Each row holds the two bytes written after the bounds, then the name, value, x, y and
        // width; the rows follow the TEXT to FILE order.
        Object[][] inputs = {{120, 0, "q", "abc", 0, 60, 100}, {112, 0, "pw", "", 0, 80, 100},
            {99, 2, "c", "", 0, 100, 20}, {114, 2, "r", "on", 30, 100, 20}, {115, 0, "s", "b", 0, 120, 100},
            {97, 0, "t", "aa bb", 0, 140, 30}, {102, 0, "f", "", 0, 180, 100}};
        for (int i = 0; i < inputs.length; i++) {
            at[TEXT + i] = p.pos();
            // x and y continue from the last text row, so the first input at (0, 60) after T4 at
            // (0, 40) gets dx 0, dy 20.
            int ix = (Integer) inputs[i][4], iy = (Integer) inputs[i][5];
            // Only the AREA row is 40 high, which is why the paint test looks for text at both y
            // 140 and y 160.
            p.bounded(70, ix - x, iy - y, (Integer) inputs[i][6], i == 5 ? 40 : 20, 0);
            x = ix;
            y = iy;
            p.writeByte((Integer) inputs[i][0]);
            p.writeByte((Integer) inputs[i][1]);
            // Only the select input (i == 4) carries the option list offset. In the first pass
            // that offset is still 0.
            p.str((String) inputs[i][2]).str((String) inputs[i][3]).u24(i == 4 ? options : 0).writeShort(0);
        }
        p.writeByte(83);
        p.u24(1000);
        // The section declares 1000 bytes, and the padding loop below fills it up to that length;
        // the records must stay under 1000 bytes or no padding is written.
        int end = p.pos() + 1000;
        // The parameter is reused to carry the option list offset to the second pass.
        options = p.pos();
        // Two options, each written as value then label; the select test reads "Apple" as the
        // first entry.
        p.u24(2).str("a").str("Apple").str("b").str("Banana");
        at[LINK] = p.pos();
        record(p, 76, 0, 0, 100, 20).str("\0w").writeByte(0);
        at[ANCHOR] = p.pos();
        record(p, 78, 0, 20, 100, 20).writeShort(10);
        p.writeShort(5);
        p.u24(6).str("top").writeByte(0);
        at[IMAGE] = p.pos();
        record(p, 105, 0, 40, 100, 20).str("http://i/img").writeByte(1);
        p.writeByte(116);
        p.str("alt");
        at[MAP] = p.pos();
        // MAP uses the same box as IMAGE, and the links test expects a hit at (5, 45) to report
        // MAP's offset as imagePos.
        record(p, 73, 0, 40, 100, 20).writeShort(0);
        p.writeByte(0);
        at[SUBMIT] = p.pos();
        record(p, 83, 0, 180, 100, 20).str("go").writeByte(1);
        p.writeByte(116);
        p.str("Send");
        for (int i = 0; i < 7; i++) {
            at[FIELDS + i] = p.pos();
            // Field records stack down from y 60 in steps of 20, and each points (u24) to its
            // input's offset; for example i = 2 lies at y 100 and points to CHECK.
            record(p, 70, 0, 60 + 20 * i, 100, 20).writeShort(3);
            p.u24(at[TEXT + i]).writeByte(0);
        }
        while (p.pos() < end) {
            p.writeByte(0);
        }
        return linkListStart == 0 ? build(at[LINK], at[FIELDS + 6], options) : p.bytes();
    }

    /**
     * Writes the common head of a record: tag, a 1 byte, x (short), y (u24), w (short), h (u24).
     * It returns p so the caller can chain the record body.
     */
    private static Pages record(Pages p, int tag, int x, int y, int w, int h) throws IOException {
        p.writeByte(tag);
        p.writeByte(1);
        p.writeShort(x);
        p.u24(y).writeShort(w);
        return p.u24(h);
    }

    @Before
    public void load() throws Exception {
        server = new Pages.Server();
        Pages names = new Pages();
        names.writeUTF("");
        names.writeUTF("");
        names.writeUTF("q");
        names.writeUTF("pw");
        names.writeByte(0);
        // The response is queued before the browser starts. The server thread blocks on take until
        // a response exists.
        server.responses.add(Pages.response(new Pages().record(87, names.bytes()).bytes(), build(0, 0, 0)));
        browser = Launch.start(server.port(), "http://localhost/p");
        page = LogicalDocument.currentPage;
        doc = page.doc;
        vm = LogicalDocument.vm;
        assertEquals(5, page.state);
        // values carried over from the page before, for a page not painted yet: the user and
        // password field names take "0" and "1"
        page.formValues.clear();
        doc.trimCache(vm.newNativeArray("0", "user", "1", "secret"));
    }

    @After
    public void stop() throws IOException {
        server.close();
    }

    /**
     * colour 0 counts pixels whose lowest (blue) byte is below 0x80. Black 0xFF000000 counts,
     * white does not, and neither does pure blue 0xFF0000FF. Any other colour must match the ARGB
     * value exactly. Coordinates are relative to MiniView's position in the window.
     */
    private int count(Bitmap screen, int x, int y, int w, int h, int colour) {
        int[] origin = new int[2];
        MiniView.instance.getLocationInWindow(origin);
        int n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                int c = screen.getPixel(origin[0] + i, origin[1] + j);
                n += colour == 0 ? ((c & 0xff) < 0x80 ? 1 : 0) : (c == colour ? 1 : 0);
            }
        }
        return n;
    }

    private int dark(Bitmap screen, int x, int y, int w, int h) {
        return count(screen, x, y, w, h, 0);
    }

    @Test
    public void findStepsThroughMatchesAndHighlightsThem() {
        int[] box = new int[4];
        // Returns 1 when it steps to the next match, 2 when it wraps back to the first, and 0 when
        // there is none. The box receives that match's x, y, w and h.
        assertEquals(1, doc.openForm("Hello", 0, box));
        assertArrayEquals(new int[] {0, 0, box[2], box[3]}, box);
        assertTrue(box[2] > 20 && box[3] > 10);
        Bitmap screen = Launch.screen(browser);
        // The current match is drawn in one highlight colour, and the other "Hello" on the T3 row
        // in another (checked below).
        assertTrue(count(screen, 0, 0, 40, 20, 0xFF00EE66) > 0);
        assertTrue(count(screen, 0, 2, box[2], 10, 0xFFFFFFFF) > 10);
        assertTrue(count(screen, 0, 20, 100, 20, 0xFFFFEE66) > 0);
        assertEquals(1, doc.openForm("Hello", 0, box));
        assertEquals(20, box[1]);
        assertEquals(2, doc.openForm("Hello", 0, box));
        assertEquals(0, box[1]);
        // A presentation form of a letter in T4 still finds the right-to-left row at y 40.
        assertEquals(1, doc.openForm("\uFE8F", 0, box));
        assertEquals(40, box[1]);
        assertTrue(box[0] > 0);
        assertEquals(0, doc.openForm("zzz", 0, box));
        doc.clearForm();
        // clearForm resets currentMatch to -1 and removes every other-match highlight.
        assertEquals(-1, page.currentMatch);
        assertEquals(0, count(Launch.screen(browser), 0, 0, 100, 60, 0xFFFFEE66));
    }

    @Test
    public void inputsArePaintedWithTheirValues() {
        page.attachments = new java.util.Hashtable();
        // A file input with an attachment shows the attached file's path, checked at y 180.
        page.attachments.put("f", new Object[] {"/sd/file.txt", 3});
        Bitmap screen = Launch.screen(browser);
        assertTrue(dark(screen, 0, 60, 100, 20) > 10);
        assertTrue(dark(screen, 0, 80, 100, 20) > 5);
        // The checkbox starts checked (its value reads "1"), and its mark shows at (1, 101).
        assertTrue(dark(screen, 1, 101, 1, 1) > 0);
        // (39, 109) lies inside the radio box at (30, 100), 20 by 20.
        assertEquals(1, count(screen, 30 + 9, 100 + 9, 1, 1, 0xFF404040));
        assertTrue(dark(screen, 0, 120, 100, 20) > 10);
        assertTrue(dark(screen, 0, 140, 30, 20) > 5 && dark(screen, 0, 160, 30, 20) > 5);
        assertTrue(dark(screen, 0, 180, 100, 20) > 10);
        assertEquals("user", doc.getFormValue(at[FIELDS]));
        assertEquals("secret", doc.getFormValue(at[FIELDS + 1]));

        doc.setFormValue(at[FIELDS + 2], "x");
        doc.setFormValue(at[FIELDS + 3], "off");
        screen = Launch.screen(browser);
        assertEquals(0, dark(screen, 1, 101, 1, 1));
        assertEquals(0, count(screen, 30 + 9, 100 + 9, 1, 1, 0xFF404040));
        // Setting the checkbox to "x" unchecks it, so it then reads "0".
        assertEquals("0", doc.getFormValue(at[FIELDS + 2]));
    }

    @Test
    public void formFieldsAreReadAndSent() {
        int text = at[FIELDS], select = at[FIELDS + 4];
        assertEquals("abc", doc.getFormValue(text));
        doc.setFormValue(text, "typed");
        assertEquals("typed", doc.getFormValue(text));
        // readValue keeps the page's original value after an edit, while getFormValue returns the
        // edit.
        assertEquals("abc", doc.readValue(text));
        assertEquals("q", doc.readLink(text));
        assertEquals("1", doc.getFormValue(at[FIELDS + 2]));
        assertArrayEquals(new int[] {0, 0, -1}, (int[]) vm.get(doc.readInputFlags(text)));
        assertArrayEquals(new int[] {0}, (int[]) vm.get(doc.readInputFlags(at[FIELDS + 2])));
        // The last four values are the select's box: 0, 120, 100, 20.
        assertArrayEquals(new int[] {0, 0, 2, 2, 0, 120, 100, 20}, (int[]) vm.get(doc.readInputFlags(select)));
        // Walks the option list: state 2 with "Apple" loaded, then nextEntry gives 0 and state 3,
        // then -1 at the end.
        doc.skipInput(select);
        assertEquals(2, doc.getEntryState());
        assertEquals("Apple", vm.loadString(doc.readLength()));
        assertEquals(0, doc.nextEntry());
        assertEquals(3, doc.getEntryState());
        assertEquals(-1, doc.nextEntry());
        assertEquals("Send", vm.loadString(doc.findSubmitTarget(at[SUBMIT])));

        // The first argument appears as "y" and the second as "x". endEvent records the pushed
        // values, and the last event's first value is an int[] of string handles.
        doc.sendFormFields(10, 5, at[SUBMIT]);
        vm.endEvent(0);
        int[] sent = (int[] ) vm.events.get(vm.events.size() - 1).values[0];
        String[] strings = new String[sent.length];
        for (int i = 0; i < sent.length; i++) {
            strings[i] = vm.loadString(sent[i]);
        }
        // Besides the coordinates and the submit name and label, the only input sent is q with its
        // edited value.
        assertArrayEquals(new String[] {"x", "5", "y", "10", "go", "Send", "q", "typed"}, strings);

        // Each true case is paired with a false one that shortens the buffer or changes the bytes
        // of the first string.
        assertTrue(Document.isValidEntry(0, new byte[] {1, 0, 1, 'a', 0, 1, 'b', 0, 1, 'c', 0, 1, 'd'}, 13));
        assertFalse(Document.isValidEntry(0, new byte[] {1, 0, 1, 'a', 0, 1, 'b', 0, 1, 'c'}, 10));
        assertFalse(Document.isValidEntry(0, new byte[] {1, 0, 2, (byte) 0xC3, 0x28, 0, 1, 'b', 0, 1, 'c', 0, 1, 'd'}, 14));
        assertTrue(Document.isValidEntry(0, new byte[] {1, 0, 4, (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 0, 1, 'b', 0, 1, 'c', 0, 1, 'd'}, 16));
        assertTrue(Document.isValidEntry(2, new byte[] {1, 0, 1, 'a', 0, 1, 'b', 0}, 8));
        assertFalse(Document.isValidEntry(2, new byte[] {1, 0, 1, 'a', 0, 0}, 6));
        assertTrue(Document.isValidEntry(18, new byte[] {1, 0, 1, 'a', 0, 1, 'b', 0, 0, 0}, 10));
        assertFalse(Document.isValidEntry(18, new byte[] {1, 0, 1, 'a', 0, 1, 'b', 0}, 8));
    }

    @Test
    public void linksAreasAndTextPieces() {
        assertEquals("http://e.com/w", doc.createLinkDocument(5, 5).href);
        assertEquals("http://e.com/p#top", doc.createLinkDocument(5, 25).href);
        LogicalDocument image = doc.createLinkDocument(5, 45);
        assertNull(image.href);
        assertNull(image.imageUrl);
        assertEquals("alt", image.altText);
        assertEquals(at[MAP], image.imagePos);
        // The submit record at y 180 gives no href.
        assertNull(doc.createLinkDocument(5, 185).href);
        assertEquals("http://e.com/w", vm.loadString(doc.wrapLinkUrl(at[LINK])));
        assertEquals("top", vm.loadString(doc.wrapLinkUrl(at[ANCHOR])));
        assertEquals(6, doc.readIntAt(at[ANCHOR]));

        assertArrayEquals(new int[] {0, 10, 50, 20}, (int[]) vm.get(doc.findHitArea(0, 0, 100, 100, 0)));
        // The band from y 15 to 25 crosses both LINK (0 to 20) and ANCHOR (20 to 40). Each
        // fillNativeRects call reports one of them, putting its offset in field 3 and its box in
        // field 2.
        doc.beginRectSearch(0, 15, 240, 10);
        int target = vm.newObject();
        assertEquals(1, doc.fillNativeRects(target));
        assertEquals(at[LINK], vm.getField(target, 3));
        assertArrayEquals(new int[] {0, 0, 100, 20}, (int[]) vm.get(vm.getField(target, 2)));
        assertEquals(1, doc.fillNativeRects(target));
        assertEquals(at[ANCHOR], vm.getField(target, 3));

        assertEquals(at[T3], doc.findDocumentAt(5, 25).id);
        // From T1 the next text element is T2, and the element before T3 is T2, whose left edge is
        // 50.
        assertEquals(at[T2], doc.findDocumentFrom(at[T1], 0, 0).id);
        assertEquals(at[T2], doc.subDocumentBefore(at[T3]).id);
        assertEquals(50, doc.subDocumentBefore(at[T3]).left);
    }

    @Test
    public void caretMovesAndSelectionIsPainted() throws Exception {
        TextPosition caret = new TextPosition(doc);
        // The values checked below show that move(1) goes right, 3 goes up, 4 goes down and 2 goes
        // left.
        caret.seekTo(1, 25);
        assertEquals(at[T3], caret.document.id);
        assertEquals(0, caret.offset);
        assertEquals(20, caret.getY());
        caret.move(1);
        assertEquals('e', caret.charAt());
        int x = caret.getX();
        assertTrue(x > 5);
        caret.move(3);
        assertEquals(at[T2], caret.document.id);
        caret.move(4);
        assertEquals(at[T3], caret.document.id);
        // Going up then down keeps the caret's x.
        assertEquals(x, caret.getX());
        caret.move(2);
        caret.move(2);
        assertEquals(at[T2], caret.document.id);
        assertEquals(5, caret.offset);
        // Stepping left from the start of T3 lands after the last character of "world", offset 5,
        // where charAt gives a line break.
        assertEquals('\n', caret.charAt());
        TextPosition start = new TextPosition(caret);
        assertFalse(caret.advance());
        assertEquals(at[T3], caret.document.id);
        assertTrue(start.compareTo(caret) < 0);
        assertSame(start, TextPosition.min(caret, start));

        caret.seekWordStart(70, 25);
        // In "Hello again", x 70 falls in "again", which runs from offset 6 to 11.
        assertEquals(6, caret.offset);
        caret.seekWordEnd(70, 25);
        assertEquals(11, caret.offset);

        caret.seekTo(1, 45);
        assertEquals(at[T4], caret.document.id);
        // In the right-to-left row the caret starts at the end, offset 3, at x 0, and moving right
        // lowers the offset.
        assertEquals(3, caret.offset);
        assertEquals(0, caret.getX());
        caret.move(1);
        assertEquals(2, caret.offset);
        assertTrue(caret.getX() > 0);

        TextPosition from = new TextPosition(doc);
        from.seekTo(1, 25);
        TextPosition to = new TextPosition(doc);
        to.seekWordEnd(1, 25);
        page.selection.start = from;
        page.selection.end = to;
        page.selection.active = true;
        // findDocumentAt(5, 5) is T1, whose box is 40 by 20. The test expects one dark pixel at
        // its bottom-right corner.
        page.focus = doc.findDocumentAt(5, 5);
        Bitmap screen = Launch.screen(browser);
        // The selection from the start of T3 to the end of its first word covers "Hello", so it is
        // painted only left of x 40.
        assertTrue(count(screen, 0, 20, 40, 20, 0xFFB4D5FE) > 0);
        assertEquals(0, count(screen, 50, 20, 50, 20, 0xFFB4D5FE));
        assertEquals(1, dark(screen, 39, 19, 1, 1));

        // the last character of right-to-left text is drawn leftmost
        from.seekTo(1, 45);
        to.seekTo(1, 45);
        from.move(1);
        screen = Launch.screen(browser);
        assertTrue(count(screen, 0, 40, 2, 20, 0xFFB4D5FE) > 0);

        // on a page without text the caret stays detached
        server.responses.add(Pages.response(new byte[0], Pages.page("", "", 0, 40).bytes()));
        Launch.start(server.port(), "http://localhost/p");
        TextPosition nowhere = new TextPosition(LogicalDocument.currentPage.doc);
        nowhere.seekWordStart(5, 5);
        assertTrue(nowhere.isDetached());
    }
}
