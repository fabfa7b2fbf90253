/*
 * Serves bytes in one of several modes fixed by the constructor. Mode 2 wraps a stream and reads
 * DataInput integers as base-128 varints. Mode -1 refills a 1024-byte buffer from source. Streams
 * from openResource keep mode 0 and read a bounded slice of embedded resource data through dataIn.
 * Mode 1 hands the caller's array to the image loader and blocks until notifyResult, finish or
 * markFailed answers. Fields such as pos and limit mean different things in each mode. In mode 1
 * the reading thread and the loader share buffer, offset, length, done and failed, and coordinate
 * through wakeUp and sleepOn.
 */
package unnamed;

import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.generic.LogicalDocument;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class ResourceInputStream extends InputStream implements DataInput {
    public InputStream source;
    public byte[] buffer;
    public int offset;
    public int length;
    public boolean done;
    public boolean failed;
    public int result;
    public int skipped;

    /**
     * In resource mode limit is the slice length and pos counts bytes consumed. In buffered mode
     * pos is the number of bytes in buffer and limit is the next index to hand out.
     */
    public int limit;

    public DataInputStream dataIn;
    public long startTime;
    public int retries;

    public int mode;
    public InputStream input;

    public AndroidNativeImage image;
    public ResourceInputStream parent;

    public Object slots[];
    public int flags[];
    public int count;

    public Hashtable cache;

    public byte oneByte[];
    public int pos;

    public ResourceInputStream(InputStream inputStream, int len) {
        mode = 2;
        input = inputStream;
    }

    /**
     * Takes the Hashtable out of slot 9 and nulls that slot, so this stream holds the table until
     * takeCache hands it back.
     */
    public ResourceInputStream(Object slots[], int flags[], int count) {
        mode = 1;
        oneByte = new byte[1];
        this.slots = slots;
        this.flags = flags;
        this.count = count;
        flags[46] = 0;
        cache = (Hashtable) slots[9];
        slots[9] = null;
    }

    public ResourceInputStream() {}

    public ResourceInputStream(InputStream source) {
        mode = -1;
        this.source = source;
        buffer = new byte[1024];
    }

    // Opens the embedded resource with the given id, positioned at its data.
    public static ResourceInputStream openResource(int id) throws IOException {
        ResourceInputStream stream = new ResourceInputStream();
        // Only the low 15 bits of id select the resource.
        int index = id & 0x7fff;
        stream.dataIn = new DataInputStream(new ByteArrayInputStream(LogicalDocument.resourceData()));
        LogicalDocument table = LogicalDocument.resourceTable();
        short headerLength = stream.dataIn.readShort();
        AndroidNativeImage.skipFully(stream.dataIn, headerLength);
        stream.dataIn.readShort();
        int resourceOffset = table.resourceOffset(index);
        stream.limit = table.resourceLength(index);
        // The skip count is the table offset plus six bytes per index plus six; index 2 at offset
        // 100 skips 118 bytes. pos starts at 0, so bounded reads stop after limit bytes.
        AndroidNativeImage.skipFully(stream.dataIn, resourceOffset + (index * 6 + 6));
        return stream;
    }

    public void addOffset(int value) {
        skipped += value;
    }

    public boolean isReleased() {
        // release nulls slots and flags, so hasFlag and markFlagged must be called before it.
        return slots == null;
    }

    public boolean hasFlag() {
        return flags[46] != 0;
    }

    /**
     * Removes target from the parent chain and returns the new head: the parent when this is the
     * one removed, otherwise this.
     */
    public ResourceInputStream unlink(ResourceInputStream target) {
        // Removing the head returns its parent as the new head and cuts the link; a target that is
        // not in the chain leaves it unchanged.
        if (target == this) {
            ResourceInputStream res = parent;
            parent = null;
            return res;
        } else {
            ResourceInputStream iter = this;
            while (iter.parent != null) {
                if (iter.parent == target) {
                    // Splices target out and clears its parent, so it no longer holds the rest of
                    // the chain.
                    iter.parent = target.parent;
                    target.parent = null;
                    return this;
                }
                iter = iter.parent;
            }
        }
        return this;
    }

    public Hashtable takeCache(boolean clear) {
        Hashtable result = cache;
        if (clear) {
            cache = null;
        }
        return result;
    }

    public void attach(AndroidNativeImage img, int len) {
        image = img;
        limit = len;
    }

    public boolean start(String url) {
        // Allows at most three tries; each try looks up the url again and drops the attached
        // image.
        if (retries >= 3) {
            return false;
        }
        ++retries;
        count = AndroidNativeImage.lookupIndex(url, null);
        clearImage();
        // Only the first try copies the slot 53 value into slot 90, so later retries keep the
        // value from before the first try.
        if (retries == 1) {
            slots[90] = slots[53];
        }
        slots[53] = url;
        flags[46] = 0;
        return true;
    }

    private int readByteRaw() throws IOException {
        int c = input.read();
        if (c == -1) {
            throw new EOFException();
        }
        return c;
    }

    /**
     * Reads big-endian 7-bit groups while the high bit is set; bytes 0x81 0x05 give 1 << 7 | 5 =
     * 133.
     */
    private int readVarInt() throws IOException {
        int i = readByteRaw();
        int value = i & 0x7f;
        while ((i & 0x80) != 0) {
            i = readByteRaw();
            value = value << 7;
            value = value | (i & 0x7f);
        }
        return value;
    }

    public int skipChunk(int len) throws IOException {
        // Clamps to the bytes left in the slice; with limit 10 and pos 8, asking for 5 skips 2.
        int actualLen = Math.min(len, limit - pos);
        AndroidNativeImage.skipFully(dataIn, actualLen);
        pos += actualLen;
        return actualLen;
    }

    public int readBounded() throws IOException {
        // Returns -1 once limit is reached, else the byte as 0 to 255.
        if (pos == limit) return -1;
        pos++;
        return dataIn.readUnsignedByte();
    }

    public int readShortChecked() throws IOException {
        // Returns -1 when fewer than two bytes remain in the slice.
        if (pos + 2 > limit) {
            return -1;
        }
        pos += 2;
        return dataIn.readShort();
    }
    
    public void release() {
        slots = null;
        flags = null;
    }

    public void finish(int len) {
        done = true;
        result = len;
        // Setting done ends the wait loop in read, which then returns -1 unless failed is set.
        AndroidNativeImage.wakeUp(this);
    }

    public void clearImage() {
        image = null;
    }

    public synchronized void notifyResult(int value) {
        // Nulling buffer tells the waiting read that the request was answered with length bytes.
        length = value;
        buffer = null;
        notifyAll();
    }

    public void markFlagged() {
        flags[46] = 1;
    }

    public void markFailed() {
        failed = true;
        AndroidNativeImage.wakeUp(this);
    }

    public boolean hasAlphaChannel() {
        if (image == null) {
            return false;
        }
        return image.hasAlpha;
    }

    public void close() {
        try {
            // Modes 2 and -1 use InputStream.close, mode 1 hands closing to the image class, and
            // other modes close dataIn and drop it.
            if (mode == 2) {
                super.close();
                return;
            }
            if (mode == 1) {
                AndroidNativeImage.closeStream(this, false);
                return;
            }
            if (mode != -1) {
                dataIn.close();
                dataIn = null;
            } else {
                super.close();
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public void startTimer() {
        startTime = System.currentTimeMillis();
    }

    public int elapsedMillis() {
        // The difference is cast to int, so it is meant for intervals shorter than about 24 days.
        return (int) (System.currentTimeMillis() - startTime);
    }

    public boolean isReady() {
        return image.isLoaded();
    }

    public LogicalDocument getDocument() {
        return image.document;
    }

    public int read() throws IOException {
        if (mode == 2) {
            return input.read();
        }
        if (mode == 1) {
            if (read(oneByte, 0, 1) < 0) {
                return -1;
            }
            return oneByte[0] & 0xff;
        }
        if (mode != -1) {
            int c = dataIn.read();
            if (c < 0) {
                return -1;
            }
            ++pos;
            return c;
        }
        // When every buffered byte has been handed out, refills from source and restarts at index
        // 0; the fill count goes into pos.
        if (limit == pos) {
            pos = source.read(buffer);
            if (pos < 0) {
                return -1;
            }
            limit = 0;
        }
        return buffer[limit++] & 0xff;
    }

    public int read(byte buf[], int off, int len) throws IOException {
        if (mode == 2) {
            return super.read(buf, off, len);
        }
        if (mode == 1) {
            // Publishes the caller's array for the loader, then wakes it.
            offset = off;
            length = len;
            buffer = buf;
            AndroidNativeImage.wakeUp(this);
            while (!done) {
                AndroidNativeImage current = image;
                if (current != null) {
                    // Lets the attached image work on this request; image can change between
                    // checks, so it is read into a local first.
                    current.service(this);
                }
                if (buffer == null) {
                    // A reply of zero bytes issues the request again.
                    return length != 0 ? length : read(buf, off, len);
                }
                // Waits up to a second before checking again.
                AndroidNativeImage.sleepOn(this, 1000);
            }
            // Once done, a failed load is an error and a finished one is end of stream.
            if (failed) {
                throw new IOException();
            }
            return -1;
        }
        if (mode != -1) {
            // A zero-length read at the end of the slice still reaches dataIn instead of returning
            // -1.
            if (pos == limit && len > 0) {
                return -1;
            }
            int readCount = dataIn.read(buf, off, Math.min(len, limit - pos));
            pos += readCount;
            return readCount;
        }
        if (buf == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || (off + len) > buf.length) {
            throw new IndexOutOfBoundsException();
        }
        if (len == 0) {
            return 0;
        }
        int c = 0, total = 0;
        // When the buffer is used up, read refills it and gives the first byte; the rest is copied
        // from it. After a 1024-byte refill a request for 10 gets 1 plus 9 copied bytes.
        if (limit == pos) {
            if ((c = read()) < 0) {
                return -1;
            }
            buf[off++] = (byte) c;
            --len;
            ++total;
        }
        if ((c = Math.min(pos - limit, len)) > 0) {
            System.arraycopy(buffer, limit, buf, off, c);
            limit += c;
            c += total;
        } else {
            c = total;
        }
        return c;
    }

    public int readUnsignedByte() throws IOException {
        return readByteRaw();
    }

    public int readInt() throws IOException {
        if (mode == 2) {
            return (readVarInt());
        }
        // Returns -1 when fewer than four bytes remain in the slice.
        if (pos + 4 > limit) {
            return -1;
        }
        pos += 4;
        return dataIn.readInt();
    }

    public int readUnsignedShort() throws IOException {
        return readVarInt();
    }

    public char readChar() throws IOException {
        return (char) readVarInt();
    }

    public short readShort() throws IOException {
        return (short) readVarInt();
    }

    public byte readByte() throws IOException {
        return (byte) readByteRaw();
    }

    public boolean readBoolean() throws IOException {
        return readByteRaw() != 0;
    }

    public void readFully(byte buf[]) throws IOException {
        readFully(buf, 0, buf.length);
    }

    public void readFully(byte buf[], int off, int len) throws IOException {
        // A stream may give fewer bytes than asked for; only its end is an error.
        for (int n; len > 0; off += n, len -= n) {
            if ((n = input.read(buf, off, len)) < 0) {
                throw new EOFException();
            }
        }
    }

    public String readUTF() {
        return null;
    }

    public int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    public float readFloat() {
        return 0;
    }

    public long readLong() {
        try {
            // Returns -1 in mode 2 or when fewer than eight bytes remain in the slice.
            if (mode == 2 || pos + 8 > limit) {
                return -1;
            }
            pos += 8;
            return dataIn.readLong();
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public double readDouble() {
        return 0;
    }

    public String readLine() {
        return null;
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets the original throwable leave unchanged; the return type only
        // lets callers write throw, since this method always throws.
        throw (T) thrown;
    }
}
