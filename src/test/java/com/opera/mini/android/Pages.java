package com.opera.mini.android;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

/** Builds page data as FORMAT.md describes it, and serves responses made of it in place of the proxy. */
final class Pages extends DataOutputStream {
    private final ByteArrayOutputStream bytes;

    Pages() {
        this(new ByteArrayOutputStream());
    }

    private Pages(ByteArrayOutputStream bytes) {
        super(bytes);
        this.bytes = bytes;
    }

    /**
     * This is big-endian and keeps only the low 24 bits: 0x123456 gives 12 34 56, and -1 gives FF
     * FF FF.
     */
    Pages u24(int v) throws IOException {
        writeByte(v >> 16);
        writeShort(v);
        return this;
    }

    /**
     * The length is two bytes and counts the UTF-8 bytes, unlike writeUTF's modified UTF-8.
     * writeShort keeps only the low 16 bits of it, so strings must stay under 65536 bytes.
     */
    Pages str(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeShort(b.length);
        write(b);
        return this;
    }

    /**
     * This is the offset of the next byte, and the tests use it as the id of the element written
     * next.
     */
    int pos() {
        return bytes.size();
    }

    byte[] bytes() {
        return bytes.toByteArray();
    }

    /** Header (width 240) and one visible content block of the given height with one range slot. */
    static Pages page(String prefix, String base, int flags, int height) throws IOException {
        Pages p = new Pages();
        p.writeByte(16);
        p.writeShort(240);
        p.u24(height).writeShort(0);
        p.str("Title").writeShort(0);
        p.str(prefix).str(base).writeByte(flags);
        p.writeShort(0);
        p.u24(0);
        p.writeByte(77);
        p.writeByte(67);
        p.u24(14).writeShort(1);
        p.writeByte(0);
        p.writeShort(0);
        // The block's range ends at the same height the header gives.
        p.u24(0).u24(height).writeByte(3);
        p.writeShort(1);
        return p;
    }

    /** A bounded element's tag, bounds (dx, dy relative to the previous one) and colour. */
    Pages bounded(int tag, int dx, int dy, int w, int h, int colour) throws IOException {
        writeByte(tag);
        writeShort(dx);
        // dx and w are shorts, while dy and h take 24 bits. Negative deltas are written in two's
        // complement, so dx -50 becomes FF CE.
        u24(dy & 0xffffff).writeShort(w);
        u24(h).writeInt(colour);
        return this;
    }

    Pages text(int dx, int dy, int w, int h, String text) throws IOException {
        bounded(84, dx, dy, w, h, 0).writeShort(0);
        writeByte(0);
        return str(text);
    }

    /** Response to a page request: status, payload size, records and the document. */
    static byte[] response(byte[] records, byte[] doc) throws IOException {
        Pages p = new Pages();
        // For example, 4 record bytes and 100 document bytes give 112. The value is written as a
        // byte plus a short, so it must stay below 2^24.
        int rest = 2 + 3 + records.length + 3 + doc.length;
        p.writeByte(0);
        p.writeByte(rest >> 16);
        p.writeShort(rest);
        p.u24(records.length).write(records);
        p.u24(doc.length).write(doc);
        return p.bytes();
    }

    /** A record: type, length and payload. */
    Pages record(int type, byte[] payload) throws IOException {
        writeByte(type);
        // The length is a short, so payloads must stay under 65536 bytes.
        writeShort(payload.length);
        write(payload);
        return this;
    }

    /** A server on a localhost port answering each request with the next queued response. */
    static final class Server implements AutoCloseable {
        final LinkedBlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
        /** URL and ValueCache value of each request. */
        final List<String> requests = new CopyOnWriteArrayList<>();
        private final ServerSocket socket;

        Server() throws IOException {
            // Port 0 picks a free port, which port() reads back.
            socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Thread t = new Thread(() -> {
                while (!socket.isClosed()) {
                    // Connections are served one at a time. take blocks until a response is
                    // queued, so a request with nothing queued holds up the loop.
                    try (Socket s = socket.accept()) {
                        DataInputStream in = new DataInputStream(s.getInputStream());
                        String url = in.readUTF();
                        in.readInt();
                        in.readUTF();
                        requests.add(url + " " + in.readInt());
                        s.getOutputStream().write(responses.take());
                    } catch (IOException | InterruptedException e) {
                        // closed
                    }
                }
            });
            // The thread is a daemon, so it does not keep the JVM alive.
            t.setDaemon(true);
            t.start();
        }

        int port() {
            return socket.getLocalPort();
        }

        @Override
        public void close() throws IOException {
            // Closing the socket makes accept throw, which ends the loop.
            socket.close();
        }
    }
}
