package com.opera.mini.generic;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidImage;
import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.android.AndroidUtils;
import com.opera.mini.android.Browser;
import com.opera.mini.android.MiniView;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.Connection;
import unnamed.DocumentWorker;

/**
 * One class in several roles, each picked by its constructor: the application, a page, a page's
 * image cache, the paint and decode queue, a search result, a link result and a text piece under
 * the caret. The static part holds the globals that all of them share.
 */
public class LogicalDocument {

    // Globals ----------------------------------------------------------------

    /** The one VM. */
    public static BreamVM vm;
    /** The application. */
    public static LogicalDocument application;
    /** True once the application has started. */
    public static boolean started;
    /** The current page. */
    public static LogicalDocument currentPage;
    public static boolean initialized;
    public static int maxRetries = 2;
    public static boolean dialogShown;
    /** Saved-page files. */
    public static LogicalDocument storage;
    /** Image decoding and commands for the platform. */
    public static LogicalDocument platform;
    public static int throughput;
    private static boolean fullscreen;
    /** Milliseconds that one paint may take. */
    public static int paintTimeLimit = 2000;
    /**
     * Long.MAX_VALUE when no paint runs or the paint has no limit.
     */
    private static long paintDeadline = Long.MAX_VALUE;
    private static boolean paintUnlimited;
    /**
     * Page ids start at 1 and only grow, so 0 is never a page id.
     */
    private static int nextId = 1;

    /** Fullscreen mode. */
    public static boolean isFullscreen() {
        return fullscreen;
    }

    public static int readUint16(byte[] data, int pos) {
        // Big-endian, unsigned: bytes 12 34 give 0x1234.
        return ((data[pos] & 0xff) << 8) | (data[pos + 1] & 0xff);
    }

    public static int readInt32(byte[] data, int pos) {
        // Big-endian and signed: the top byte keeps its sign, so FF FF FF FE gives -2.
        return (data[pos] << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                | (data[pos + 3] & 0xff);
    }

    /** A u16 byte length, then that many bytes of UTF-8. */
    public static String readString(byte[] data, int pos) {
        // Malformed bytes become U+FFFD; the string ends at pos + 2 + length.
        return new String(data, pos + 2, readUint16(data, pos), StandardCharsets.UTF_8);
    }

    /** Bytes held by the images of an image cache. */
    public static int getCacheSize(LogicalDocument cache) {
        int size = 0;
        for (int i = 0; i < cache.slotCount; i++) {
            // A slot's full and scaled images both count; an image shared with another cache
            // counts in each.
            size += imageSize(cache.fullImages[i]) + imageSize(cache.scaledImages[i]);
        }
        return size;
    }

    private static int imageSize(ImageAdapter image) {
        // width * height * bytesPerPixel: 100 x 50 at 4 gives 20000 bytes.
        return image == null ? 0
                : ((AndroidImage) image).width * ((AndroidImage) image).height * AndroidNativeImage.bytesPerPixel;
    }

    private static File settingsFile() {
        return new File(AndroidUtils.dataPath, "settings");
    }

    /** Keeps the items that the server pushed, for the next start. */
    public static void saveSettings() {
        // Layout, big-endian: skin id, skin bytes, pending id, pending URL, resource count with id
        // and bytes each, feature count with names. loadSettings reads this order; change both
        // together.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(settingsFile()))) {
            out.writeInt(AndroidNativeImage.skinId);
            writeBytes(out, AndroidNativeImage.skin);
            out.writeInt(AndroidNativeImage.pendingId);
            // writeUTF takes no null; an empty string is written for none and loads back as null.
            out.writeUTF(AndroidNativeImage.pendingUrl == null ? "" : AndroidNativeImage.pendingUrl);
            out.writeInt(AndroidNativeImage.resources.size());
            for (Enumeration e = AndroidNativeImage.resources.keys(); e.hasMoreElements();) {
                Integer id = (Integer) e.nextElement();
                out.writeInt(id.intValue());
                writeBytes(out, (byte[]) AndroidNativeImage.resources.get(id));
            }
            out.writeInt(AndroidNativeImage.features.size());
            for (int i = 0; i < AndroidNativeImage.features.size(); i++) {
                out.writeUTF((String) AndroidNativeImage.features.elementAt(i));
            }
        } catch (IOException e) {
            // the items are kept in memory for this run
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] data) throws IOException {
        // Length -1 marks null, so null and empty arrays load back apart.
        out.writeInt(data == null ? -1 : data.length);
        if (data != null) {
            out.write(data);
        }
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int n = in.readInt();
        // Any negative length reads back as null.
        if (n < 0) {
            return null;
        }
        byte[] data = new byte[n];
        in.readFully(data);
        return data;
    }

    private static void loadSettings() {
        File file = settingsFile();
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            int skinId = in.readInt();
            byte[] skin = readBytes(in);
            // A skin is stored and applied only when bytes were saved; the id alone is dropped.
            if (skin != null) {
                AndroidNativeImage.storeSkin(skinId, skin);
                AndroidNativeImage.applySkin(skinId);
            }
            AndroidNativeImage.pendingId = in.readInt();
            String url = in.readUTF();
            AndroidNativeImage.pendingUrl = url.length() > 0 ? url : null;
            // A count of zero or less loads nothing.
            for (int n = in.readInt(); n > 0; n--) {
                int id = in.readInt();
                AndroidNativeImage.storeResource(id, readBytes(in));
            }
            for (int n = in.readInt(); n > 0; n--) {
                AndroidNativeImage.notifyFeature(in.readUTF());
            }
        } catch (IOException e) {
            // a damaged settings file counts as none
        }
    }

    /** True once the current paint has run past its time; a continued paint has no limit. */
    public static boolean passedPaintTimeLimit() {
        // Never true outside beginPaint..endPaint, where the deadline is Long.MAX_VALUE.
        return System.currentTimeMillis() > paintDeadline;
    }

    public static void reportThroughput(int bytesPerSecond) {
        throughput = bytesPerSecond;
    }

    public static boolean linesOverlap(int y1, int h1, int y2, int h2) {
        // Half-open spans: lines that only touch don't overlap.
        return y1 < y2 + h2 && y2 < y1 + h1;
    }

    // Application ------------------------------------------------------------

    public int platformMode;
    public boolean platformFlag;
    public Vector documents;
    public LogicalDocument currentDocument;
    public Object activeDocument;
    public GraphicsAdapter graphics;
    public boolean interactionActive, interactionQueued;
    private boolean renderingBeforeFree;

    public LogicalDocument(LogicalDocument parent, int mode) {
        documents = new Vector();
        // Each instance made this way becomes the global application; parent and mode are not
        // kept.
        application = this;
    }

    /** Creates the VM and sets the globals. */
    public void initialize() {
        // initialized and started turn true only after loadSettings, even when the file is
        // damaged.
        vm = new BreamVM();
        storage = platform = this;
        // Holds the saved pages; the result of mkdirs is not checked.
        new File(AndroidUtils.dataPath, "pages").mkdirs();
        loadSettings();
        initialized = true;
        started = true;
    }

    /** Stops painting while memory is freed. */
    public void prepareFreeMemory() {
        // Kept so finishFreeMemory can restore it.
        renderingBeforeFree = AndroidNativeImage.renderingEnabled;
        AndroidNativeImage.renderingEnabled = false;
        Document.imageCache[0] = null;
        Document.imageCacheAsync[0] = null;
    }

    public void finishFreeMemory() {
        // |= only turns rendering back on; if it was enabled in between, it stays on.
        AndroidNativeImage.renderingEnabled |= renderingBeforeFree;
        renderingBeforeFree = false;
    }

    public void freeMemory(boolean paintedTaskActive) {
    }

    public void paint(int trans) {
    }

    public void updateMemoryLimits(int width, int height) {
    }

    /** Hands the event to the VM. */
    public void invoke(int event) throws Throwable {
        // Nothing is pushed between begin and end: the event has no arguments.
        vm.beginEvent();
        vm.endEvent(event);
    }

    public boolean isApplicationReady() {
        return false;
    }

    /** The track size is to be measured again. */
    public boolean shouldResetTrackSize() {
        return false;
    }

    /** Landscape. */
    public boolean isLandscape() {
        // A square screen counts as portrait.
        return AndroidUtils.displayMetrics.widthPixels > AndroidUtils.displayMetrics.heightPixels;
    }

    // Storage (the application) -------------------------------------------------

    private static File pageFile(String name) {
        return new File(new File(AndroidUtils.dataPath, "pages"), name);
    }

    public String fileName(int index) {
        // Index 3 gives "page3".
        return "page" + index;
    }

    /** 0 when saved, 1 when there was no room, 2 when it can't be saved. */
    public int saveFile(byte[] data, String name) {
        // Null data gives 2 before any file is opened.
        if (data == null) {
            return 2;
        }
        try (FileOutputStream out = new FileOutputStream(pageFile(name))) {
            out.write(data);
            return 0;
        } catch (IOException e) {
            // A partial file is deleted so no half page is loaded later; every IOException counts
            // as no room.
            pageFile(name).delete();
            return 1;
        }
    }

    /** The file's bytes, or null when there is none. */
    public byte[] loadFile(String name) throws IOException {
        File file = pageFile(name);
        if (!file.isFile()) {
            return null;
        }
        // If the file shrinks after its length is taken, readFully throws EOFException.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        return data;
    }

    public long fileSize(String name) {
        // 0 when the file doesn't exist.
        return pageFile(name).length();
    }

    /** Deletes the oldest saved page. */
    public void freeSpace() {
        // listFiles gives null when the folder is missing; then nothing is deleted. On equal times
        // the first file listed goes.
        File[] files = new File(AndroidUtils.dataPath, "pages").listFiles();
        File oldest = null;
        for (int i = 0; files != null && i < files.length; i++) {
            if (oldest == null || files[i].lastModified() < oldest.lastModified()) {
                oldest = files[i];
            }
        }
        if (oldest != null) {
            oldest.delete();
        }
    }

    // Platform (the application) ------------------------------------------------

    public LogicalDocument getImageDecoder() {
        return this;
    }

    /** A command from the server for the platform: a URL for Android to open. */
    public void handleCommand(String command) {
        // With no app to open the URI, startActivity throws ActivityNotFoundException.
        Browser.instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(command)));
    }

    /** Decodes an image; scale is in 256ths, and target[0] gets the unscaled image. */
    public ImageAdapter decodeImage(byte[] data, int offset, int length, int scale,
                                    ImageAdapter[] target, boolean async) throws IOException {
        Bitmap bitmap = decodeBitmap(data, offset, length);
        // Scale 0 or less, or 256 (1:1), returns the unscaled image itself, which also goes to
        // target[0].
        if (scale <= 0 || scale == 256) {
            return keepFull(toImage(bitmap), target);
        }
        keepFull(toImage(bitmap), target);
        // >> 8 divides by 256: 200 x 100 at scale 128 becomes 100 x 50. Each side is at least 1
        // pixel.
        return toImage(Bitmap.createScaledBitmap(bitmap, Math.max(1, bitmap.getWidth() * scale >> 8),
                Math.max(1, bitmap.getHeight() * scale >> 8), true));
    }

    public ImageAdapter decodeImageScaled(byte[] data, int offset, int length, int w, int h,
                                          ImageAdapter[] target) throws IOException {
        Bitmap bitmap = decodeBitmap(data, offset, length);
        keepFull(toImage(bitmap), target);
        return toImage(Bitmap.createScaledBitmap(bitmap, w, h, true));
    }

    private static Bitmap decodeBitmap(byte[] data, int offset, int length) throws IOException {
        // BitmapFactory gives null for data it can't read; turned into an IOException so callers
        // have one failure path.
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null) {
            throw new IOException("Undecodable image");
        }
        return bitmap;
    }

    private static ImageAdapter keepFull(ImageAdapter image, ImageAdapter[] target) {
        if (target != null) {
            target[0] = image;
        }
        return image;
    }

    private static AndroidImage toImage(Bitmap bitmap) {
        AndroidImage image = new AndroidImage(bitmap.getWidth(), bitmap.getHeight());
        // The pixels are copied row by row; the Bitmap itself is not kept.
        bitmap.getPixels(image.pixels, 0, image.width, 0, 0, image.width, image.height);
        return image;
    }

    // Page -------------------------------------------------------------------

    public Document doc;
    public LogicalDocument memory;
    public Connection loader;
    public int requestMode;
    /**
     * Empty, not null, when there are no options.
     */
    public String requestOptions = "";
    public String postData;
    public int dataSize;
    public int expectedSize;
    public int state;
    public short limit;
    public boolean restored;
    public int objectRef;
    public int screenWidth;
    public int generation;
    public Hashtable formValues = new Hashtable();
    public Hashtable attachments;
    public Vector changedBlocks = new Vector();
    public String searchText;
    /**
     * -1 while no match is chosen.
     */
    public int currentMatch = -1;
    public LogicalDocument selection;
    public LogicalDocument focus;
    /** Set by the back key. */
    public boolean backPressed;
    private int pageId;
    private String url;

    /** A page of the application, loading url. */
    public LogicalDocument(LogicalDocument application, String url) {
        memory = application;
        this.url = url;
        pageId = nextId++;
        // Needs the VM, so initialize must have run.
        objectRef = vm.newObject();
        doc = new Document(this, null, true);
        // start and end stay null until a selection is made; containsNode needs both.
        selection = new LogicalDocument(0, 0, 0, 0);
        // ptr -1: no element is read and the piece has no text.
        focus = new LogicalDocument(doc, -1, 0, 0);
    }

    public int getId() {
        return pageId;
    }

    public String getKey() {
        return url;
    }

    public String getUrl() {
        return url;
    }

    public String getRequest() {
        return url;
    }

    /** Loads url instead, as a redirect asks. */
    public void setUrl(String url) {
        this.url = url;
    }

    public String getPostData() {
        return postData;
    }

    public int getGeneration() {
        return generation;
    }

    /** 3 loading, 5 loaded, 7 failed; a page that has ended is shown again. */
    public void setState(int state) {
        this.state = state;
        // Only a state other than loading repaints, and only once MiniView exists.
        if (state != 3 && MiniView.instance != null) {
            MiniView.instance.repaintAll();
        }
    }

    public boolean isReady() {
        return state == 5;
    }

    public boolean isRestored() {
        return restored;
    }

    public void setExpectedSize(int size) {
        expectedSize = size;
    }

    public void setLimit(short limit) {
        this.limit = limit;
    }

    /** Images are decoded again for the resources that the server sent. */
    public void reloadResources() {
        doc.setUpdating(true);
    }

    /** Begins a call to the page's script. */
    public void prepareCall() {
        vm.beginEvent();
    }

    public void setFieldValue(String value, int type, String name) {
        // A later value for the same name replaces the earlier one.
        formValues.put(name, value);
    }

    public int getLoadedFont() {
        return 0;
    }

    /** Paints again, with no time limit, a page whose paint ran out of time. */
    public void continueRendering() {
        // beginPaint reads and clears this, so only the next paint runs unlimited.
        paintUnlimited = true;
        MiniView.instance.repaintAll();
    }

    // Selection and focus (of a page) ---------------------------------------------

    public boolean active;
    public TextPosition start, end;

    /** Whether the text element at ptr lies within the selection. */
    public boolean containsNode(int ptr) {
        // Elements are ordered by offset, so the selection covers every id from start's to end's.
        return start.document.id <= ptr && ptr <= end.document.id;
    }

    /** Highlights the selected characters of the text element at ptr, line by line. */
    public void paint(GraphicsAdapter g, int px, int ly, int nx, int ny, int nw, int baseX, int baseY,
                      int ptr, char[] buf, int len, int font, int h, boolean leftToRight) {
        // Only the first and last elements are cut at the offsets; those between are selected
        // whole.
        int from = start.document.id == ptr ? start.offset : 0;
        int to = end.document.id == ptr ? Math.min(end.offset, len) : len;
        int lineHeight = AndroidNativeImage.fontHeight(font);
        int lineStart = 0;
        // lineStart <= len also visits the part after a final newline: "a\nbc" gives rows 0..1 and
        // 2..4. Empty text still gets one pass.
        for (int line = 0; lineStart <= len; line++) {
            int lineEnd = lineStart;
            while (lineEnd < len && buf[lineEnd] != '\n') {
                lineEnd++;
            }
            // Rows without selected chars draw nothing; the newline itself is never highlighted.
            int selStart = Math.max(from, lineStart), selEnd = Math.min(to, lineEnd);
            if (selStart < selEnd) {
                // Right-to-left text is drawn from the right: x is the width of the line after the selection.
                int x = nx + (leftToRight ? AndroidNativeImage.charsWidth(font, buf, lineStart, selStart - lineStart)
                        : AndroidNativeImage.charsWidth(font, buf, selEnd, lineEnd - selEnd));
                g.fillRect(x, ny + line * lineHeight, AndroidNativeImage.charsWidth(font, buf, selStart, selEnd - selStart),
                        lineHeight, 0xB4D5FE);
            }
            lineStart = lineEnd + 1;
        }
    }

    public boolean isFocused(int ptr) {
        return id == ptr;
    }

    /** Frames the focused element. */
    public void paint(GraphicsAdapter g, int px, int ly, int rgb) {
        g.drawRect(px + left, ly + top, width - 1, height - 1, rgb);
    }

    // Image cache (of a Document) -------------------------------------------------

    public int slotCount;
    /** Six ints a slot: key, data offset, x (bit 31: decode when painted), y, w<<16|h, imgW<<16|imgH. */
    public int[] slots = new int[0];
    public ImageAdapter[] fullImages = new ImageAdapter[0];
    public ImageAdapter[] scaledImages = new ImageAdapter[0];
    public int cacheLimit;
    public int parentCacheSize;
    public int scale;

    public LogicalDocument(int a, int b, int c, int d, int e, int f, int g, int h) {
    }

    /** The slot that holds key, else a free one. */
    public int findSlot(int key) {
        for (int i = 0; i < slotCount; i++) {
            // Linear scan over the taken slots.
            if (slots[i * 6] == key) {
                return i;
            }
        }
        if (slotCount == fullImages.length) {
            // Grows to twice plus four: 0, 4, 12, 28 slots. The free slot returned is slotCount
            // and is taken only through assignSlot.
            int n = slotCount * 2 + 4;
            int[] s = new int[n * 6];
            System.arraycopy(slots, 0, s, 0, slots.length);
            slots = s;
            ImageAdapter[] full = new ImageAdapter[n], scaled = new ImageAdapter[n];
            System.arraycopy(fullImages, 0, full, 0, slotCount);
            System.arraycopy(scaledImages, 0, scaled, 0, slotCount);
            fullImages = full;
            scaledImages = scaled;
        }
        return slotCount;
    }

    public boolean slotHasKey(int slot, int key) {
        return slot < slotCount && slots[slot * 6] == key;
    }

    public void assignSlot(int slot, int key, int offset) {
        // Assigning slotCount takes a new slot; a lower slot is reused and its images released.
        if (slot == slotCount) {
            slotCount++;
        }
        for (int i = 0; i < 6; i++) {
            // Clears the decode flag and bounds of any earlier key.
            slots[slot * 6 + i] = 0;
        }
        slots[slot * 6] = key;
        slots[slot * 6 + 1] = offset;
        releaseImage(slot, true, true);
    }

    public void setSlotBounds(int slot, int x, int y, int w, int h, int imgW, int imgH) {
        // Bit 31, decode when painted, is kept; x is cut to 30 bits, so -1 becomes 0x3FFFFFFF.
        slots[slot * 6 + 2] = (slots[slot * 6 + 2] & 0x80000000) | (x & 0x3fffffff);
        slots[slot * 6 + 3] = y;
        // w high, h low: 300 x 200 gives 0x012C00C8.
        slots[slot * 6 + 4] = w << 16 | (h & 0xffff);
        slots[slot * 6 + 5] = imgW << 16 | (imgH & 0xffff);
    }

    /** Keeps a decoded image; false when the cache is then past its limit. */
    public boolean storeImage(int slot, boolean full, ImageAdapter image, ImageAdapter unscaled) {
        if (full) {
            fullImages[slot] = image;
        } else {
            scaledImages[slot] = image;
            // The full image changes only when one is given.
            if (unscaled != null) {
                fullImages[slot] = unscaled;
            }
        }
        // The image is kept either way; false only tells the caller to free room.
        return canAllocate(0);
    }

    public void releaseImage(int slot, boolean scaled, boolean full) {
        if (scaled) {
            scaledImages[slot] = null;
        }
        if (full) {
            fullImages[slot] = null;
        }
    }

    /** No limit while cacheLimit is 0. */
    public boolean canAllocate(int bytes) {
        // A negative limit also means none. With limit 40000 and 30000 held, up to 10000 more
        // bytes fit.
        return cacheLimit <= 0 || getCacheSize(this) + bytes <= cacheLimit;
    }

    public void setCacheLimit(int limit, int parentSize) {
        cacheLimit = limit;
        parentCacheSize = parentSize;
    }

    /** A child page takes the image with key from this, its parent's cache. */
    public boolean shareImage(int key, int scale, LogicalDocument child, int childSlot) {
        for (int i = 0; i < slotCount; i++) {
            // 256 is 1:1 and takes the full image.
            ImageAdapter image = scale == 256 ? fullImages[i] : scaledImages[i];
            if (slots[i * 6] == key && image != null) {
                // Only the reference is shared; the child's cache counts the bytes again.
                child.storeImage(childSlot, scale == 256, image, null);
                return true;
            }
        }
        return false;
    }

    // Paint and decode queue ------------------------------------------------------

    private Document attached;

    public LogicalDocument(int a, int b, int c, int d, int e, int f) {
    }

    public void attach(Document document) {
        attached = document;
    }

    public void beginPaint() {
        // paintUnlimited holds for one paint only: the next one after continueRendering.
        paintDeadline = paintUnlimited ? Long.MAX_VALUE : System.currentTimeMillis() + paintTimeLimit;
        paintUnlimited = false;
    }

    /** A paint that ran out of time is continued by a worker. */
    public void endPaint() {
        // Checked before the deadline is reset, which would hide the overrun.
        if (passedPaintTimeLimit() && attached != null) {
            new DocumentWorker(attached.logical, 0).start();
        }
        paintDeadline = Long.MAX_VALUE;
    }

    /** Background decodes run one after another: they share Document.imageCacheAsync. */
    private static final ExecutorService decodeQueue = Executors.newSingleThreadExecutor();

    public void queueImageDecode(final int key, final int offset, final int scale, final int x, final int y,
                                 final int w, final int h, boolean background) {
        // Taken now, so a later attach doesn't redirect decodes already queued.
        final Document document = attached;
        if (background) {
            decodeQueue.execute(new Runnable() {
                public void run() {
                    // decodePendingImage takes w and h before x and y.
                    document.decodePendingImage(key, offset, scale, w, h, x, y, true);
                }
            });
        } else {
            // Foreground decodes run at once on the caller's thread.
            document.decodePendingImage(key, offset, scale, w, h, x, y, false);
        }
    }

    // Search result ------------------------------------------------------------------

    /** Each match: element, first char, char count, x, y, w, h in the element, element x, y, match index. */
    private Vector matches;

    public LogicalDocument(int a, int b, int c, int d) {
        // Not tied to any element; matches stays null until search runs.
        id = -1;
    }

    /** Finds text in the text elements of document from start on; a match lies within one line. */
    public void search(Document document, int start, String text) {
        matches = new Vector();
        // matches is reset first, so an empty text leaves no matches.
        if (text.length() == 0) {
            return;
        }
        int[] offsets = new int[4];
        // offsets[0] and offsets[1] carry the element's x and y.
        for (int ptr = document.findNextTag(start, offsets); ptr != -1;) {
            LogicalDocument piece = new LogicalDocument(document, ptr, offsets[0], offsets[1]);
            String s = piece.getText();
            char[] chars = piece.getTextChars();
            int lineHeight = AndroidNativeImage.fontHeight(piece.font);
            // Matches don't overlap: "aa" is found once in "aaa".
            for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + text.length())) {
                int lineStart = s.lastIndexOf('\n', i) + 1;
                int line = 0;
                // Newlines before the match's line give its row.
                for (int k = 0; k < lineStart; k++) {
                    line += chars[k] == '\n' ? 1 : 0;
                }
                int lineEnd = s.indexOf('\n', i) < 0 ? s.length() : s.indexOf('\n', i);
                // A match that runs over a newline is skipped.
                if (lineEnd < i + text.length()) {
                    continue;
                }
                // Right-to-left text is drawn from the right: x is the width of the line after the match.
                int x = piece.isRightToLeft()
                        ? AndroidNativeImage.charsWidth(piece.font, chars, i + text.length(), lineEnd - i - text.length())
                        : AndroidNativeImage.charsWidth(piece.font, chars, lineStart, i - lineStart);
                matches.addElement(new int[] {ptr, i, text.length(), x,
                        line * lineHeight, AndroidNativeImage.charsWidth(piece.font, chars, i, text.length()),
                        lineHeight, piece.left, piece.top, matches.size()});
            }
            LogicalDocument next = document.findDocumentFrom(ptr, offsets[0], offsets[1]);
            // The walk ends when no element follows.
            if (next == null) {
                break;
            }
            ptr = next.id;
            offsets[0] = next.left;
            offsets[1] = next.top;
        }
    }

    public boolean hasMatches() {
        return !matches.isEmpty();
    }

    public int getMatchCount() {
        return matches.size();
    }

    public int[][] getMatchRects(int match) {
        // One rectangle per match, since a match never spans lines.
        return new int[][] {(int[]) matches.elementAt(match)};
    }

    /** The matches in the text element at ptr, or null. */
    public Vector getMatches(int ptr) {
        // Null, not empty, when there are none.
        Vector found = null;
        for (int i = 0; i < matches.size(); i++) {
            if (((int[]) matches.elementAt(i))[0] == ptr) {
                if (found == null) {
                    found = new Vector();
                }
                found.addElement(matches.elementAt(i));
            }
        }
        return found;
    }

    // Link result -----------------------------------------------------------------

    public String href, imageUrl, altText;
    public int imagePos;

    public LogicalDocument(Document document, int x, int y, String href, String imageUrl, String altText,
                           int imagePos) {
        this.source = document;
        this.left = x;
        this.top = y;
        this.href = href;
        this.imageUrl = imageUrl;
        this.altText = altText;
        this.imagePos = imagePos;
    }

    // Text piece ------------------------------------------------------------------

    /** Offset of the text element in its document. */
    public int id;
    public int left, top, width, height;
    private Document source;
    private int font;
    private String text;

    /** The text element at ptr, at absolute position x, y. */
    public LogicalDocument(Document document, int ptr, int x, int y) {
        source = document;
        id = ptr;
        left = x;
        top = y;
        if (ptr >= 0) {
            // Element at ptr: width u16 at +6, height u24 at +8, font u16 at +15, a count byte at
            // +17, then that many entries of a byte and a u16 length with that many bytes, then
            // the text.
            width = document.readUint16At(ptr + 6);
            height = document.readUint24At(ptr + 8);
            font = document.readUint16At(ptr + 15);
            int p = ptr + 18;
            for (int n = document.readUnsignedByteAt(ptr + 17); n > 0; n--) {
                p += 3 + document.readUint16At(p + 1);
            }
            text = document.readStringAtOffset(p);
        }
    }

    public String getText() {
        return text;
    }

    public char[] getTextChars() {
        // A new array on each call.
        return text.toCharArray();
    }

    public int getFont() {
        return font;
    }

    public boolean isRightToLeft() {
        // The first char alone decides; empty text counts as left-to-right.
        return text.length() > 0 && AndroidNativeImage.isRightToLeft(text.charAt(0));
    }

    public boolean contains(int x, int y) {
        // A one-pixel test: the right and bottom edges lie outside.
        return AndroidNativeImage.intersects(x, y, 1, 1, left, top, width, height);
    }

    public int compareTo(LogicalDocument other) {
        // Orders pieces by their offset in the document.
        return id - other.id;
    }

    /** The next text piece in the document, or null. */
    public LogicalDocument nextDocument() {
        return source.findDocumentFrom(id, left, top);
    }

    public LogicalDocument nextDown() {
        return nextDocument();
    }

    /** The text piece before this one, or null. */
    public LogicalDocument nextUp() {
        return source.subDocumentBefore(id);
    }

    /** Along the row, then on to the next row. */
    public LogicalDocument nextDownInRow() {
        return nextDown();
    }

    public LogicalDocument nextUpInRow() {
        return nextUp();
    }

    /** The first piece of the next row. */
    public LogicalDocument nextLine() {
        LogicalDocument next = nextDown();
        // Rows are told apart by equal top only.
        while (next != null && isSameRow(next)) {
            next = next.nextDown();
        }
        return next;
    }

    /** The first piece of the row before. */
    public LogicalDocument previousLine() {
        LogicalDocument prev = nextUp();
        while (prev != null && isSameRow(prev)) {
            prev = prev.nextUp();
        }
        // Walks back to the first piece of that row.
        for (LogicalDocument p = prev == null ? null : prev.nextUp(); p != null && p.isSameRow(prev); p = p.nextUp()) {
            prev = p;
        }
        return prev;
    }

    /** The next piece of the same row, or null. */
    public LogicalDocument nextInLine() {
        LogicalDocument next = nextDown();
        return next != null && isSameRow(next) ? next : null;
    }

    public boolean isInRow() {
        return nextInLine() != null;
    }

    public boolean isSameRow(LogicalDocument other) {
        // A null piece is never on the same row.
        return other != null && other.top == top;
    }

    /** Pieces of one content block keep one offset between source and content y. */
    public boolean isSameBlock(LogicalDocument other) {
        // Both pieces must come from the same document.
        return source == other.source
                && source.toContentY(top) - top == source.toContentY(other.top) - other.top;
    }

    public boolean isSpaceSeparated(LogicalDocument next) {
        return isSameRow(next);
    }

    /** Where the caret enters this piece when it moves forward: its start in reading order. */
    public int entryOffsetDown(boolean fromOtherRow) {
        return isRightToLeft() ? text.length() : 0;
    }

    /** Where the caret enters this piece when it moves back: its end in reading order. */
    public int entryOffsetUp(boolean fromOtherRow) {
        return isRightToLeft() ? 0 : text.length();
    }
}
